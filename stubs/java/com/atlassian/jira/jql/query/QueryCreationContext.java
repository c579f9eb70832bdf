// Stand-in for Jira's com.atlassian.jira.jql.query.QueryCreationContext.
package com.atlassian.jira.jql.query;

public interface QueryCreationContext {
}
