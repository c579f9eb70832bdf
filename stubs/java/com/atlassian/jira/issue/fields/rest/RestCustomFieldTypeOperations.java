// Stand-in for Jira's com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.CustomField;

public interface RestCustomFieldTypeOperations {
    RestFieldOperationsHandler getRestFieldOperation(CustomField field);
}
