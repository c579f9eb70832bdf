// Stand-in for Jira's com.atlassian.jira.issue.context.GlobalIssueContext: the all-projects context.
package com.atlassian.jira.issue.context;

public final class GlobalIssueContext implements JiraContextNode {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }

    public Long getProjectId() {
        return null;
    }
}
