// Stand-in for Jira's com.atlassian.jira.jql.builder.JqlClauseBuilder.
package com.atlassian.jira.jql.builder;

public interface JqlClauseBuilder {
    ConditionBuilder customField(Long id);

    ConditionBuilder issueParent();

    JqlClauseBuilder issueParent(String issueKey);

    ConditionBuilder issue();

    ConditionBuilder issueType();

    JqlClauseBuilder and();

    JqlClauseBuilder or();

    JqlQueryBuilder endWhere();
}
