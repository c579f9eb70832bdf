// Stand-in for Jira's com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType: one value
// per issue, kept by the CustomFieldValuePersister.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSingleFieldType<T> implements CustomFieldType<T, T> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;
    private CustomFieldTypeModuleDescriptor descriptor;

    protected AbstractSingleFieldType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    public void init(CustomFieldTypeModuleDescriptor customFieldTypeModuleDescriptor) {
        this.descriptor = customFieldTypeModuleDescriptor;
    }

    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return descriptor;
    }

    public String getKey() {
        return descriptor.getCompleteKey();
    }

    protected I18nHelper getI18nBean() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    protected abstract PersistenceFieldType getDatabaseType();

    public T getValueFromIssue(CustomField field, Issue issue) {
        if (issue == null || issue.getId() == null) {
            return null;
        }
        List<Object> values = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
        // The stored value is cast straight to T, whereas Jira's AbstractSingleFieldType passes it
        // through its getObjectFromDbValue method, which this stub does not declare.
        return values.isEmpty() ? null : (T) values.get(0);
    }

    public T getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException {
        Object value = parameters.getFirstValueForNullKey();
        return value == null || value.toString().isEmpty() ? null : getSingularObjectFromString(value.toString());
    }

    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        try {
            getValueFromCustomFieldParams(relevantParams);
        } catch (FieldValidationException exception) {
            errorCollectionToAddTo.addError(config.getCustomField().getId(), exception.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    public void updateValue(CustomField field, Issue issue, T value) {
        // The value reaches the persister unchanged, whereas Jira's class first converts it with
        // getDbValueFromObject.
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(),
                value == null ? Collections.emptyList() : Collections.singletonList(value));
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<String, Object>();
    }
}
