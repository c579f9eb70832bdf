// Stand-in for Jira's com.atlassian.jira.issue.IssueInputParameters.
package com.atlassian.jira.issue;

import java.util.Map;

public interface IssueInputParameters {
    IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values);

    Map<String, String[]> getActionParameters();
}
