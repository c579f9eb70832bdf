// Stand-in for Jira's com.atlassian.jira.jql.query.QueryCreationContextImpl.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContextImpl implements QueryCreationContext {
    private final ApplicationUser user;

    public QueryCreationContextImpl(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }
}
