// Stand-in for Jira's com.atlassian.jira.issue.issuetype.IssueType.
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

    String getDescription();

    String getCompleteIconUrl();

    boolean isSubTask();
}
