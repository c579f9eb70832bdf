// Stand-in for Jira's com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

public interface CustomFieldValuePersister {
    List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType persistenceFieldType);

    void updateValues(CustomField field, Long issueId, PersistenceFieldType persistenceFieldType, Collection values);
}
