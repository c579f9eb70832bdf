// Stand-in for Jira's com.atlassian.jira.jql.query.QueryCreationContext.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public interface QueryCreationContext {
    ApplicationUser getApplicationUser();
}
