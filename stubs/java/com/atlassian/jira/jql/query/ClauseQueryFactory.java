// Stand-in for Jira's com.atlassian.jira.jql.query.ClauseQueryFactory.
package com.atlassian.jira.jql.query;

import com.atlassian.query.clause.TerminalClause;

public interface ClauseQueryFactory {
    QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause);
}
