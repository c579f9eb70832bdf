// Stand-in for Jira's com.atlassian.jira.JiraDataType.
package com.atlassian.jira;

public interface JiraDataType {
}
