// Stand-in for Jira's com.atlassian.jira.issue.security.IssueSecurityLevel.
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevel {
    Long getId();

    String getName();
}
