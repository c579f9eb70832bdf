// Stand-in for Jira's com.atlassian.jira.issue.priority.Priority.
package com.atlassian.jira.issue.priority;

public interface Priority {
    String getId();

    String getName();

    String getDescription();

    String getIconUrl();
}
