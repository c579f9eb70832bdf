// Stand-in for Jira's com.atlassian.jira.issue.context.JiraContextNode: a custom field context.
package com.atlassian.jira.issue.context;

public interface JiraContextNode extends IssueContext {
}
