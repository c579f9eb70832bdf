// Stand-in for Jira's com.atlassian.jira.issue.MutableIssue: changes are stored by IssueManager.updateIssue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface MutableIssue extends Issue {
    void setCustomFieldValue(CustomField customField, Object value);
}
