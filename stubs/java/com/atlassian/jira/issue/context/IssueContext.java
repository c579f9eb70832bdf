// Stand-in for Jira's com.atlassian.jira.issue.context.IssueContext.
package com.atlassian.jira.issue.context;

public interface IssueContext {
    Long getProjectId();
}
