// Stand-in for Jira's com.atlassian.jira.jql.query.QueryCreationContextImpl.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContextImpl implements QueryCreationContext {
    /**
     * Drops the user, unlike Jira's class, which keeps it as the searching user.
     */
    public QueryCreationContextImpl(ApplicationUser user) {
    }
}
