// Stand-in for Jira's com.atlassian.jira.issue.customfields.impl.GenericTextCFType: a String per issue.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;

public class GenericTextCFType extends AbstractSingleFieldType<String> {
    public GenericTextCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
    }

    /**
     * Unlimited text here; Jira's GenericTextCFType returns TYPE_LIMITED_TEXT instead.
     */
    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_UNLIMITED_TEXT;
    }

    public String getSingularObjectFromString(String string) throws FieldValidationException {
        return string;
    }
}
