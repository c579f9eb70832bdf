// Stand-in for Jira's com.atlassian.jira.jql.builder.ConditionBuilder: the operator part of a built clause.
package com.atlassian.jira.jql.builder;

import java.util.Collection;

public interface ConditionBuilder {
    JqlClauseBuilder eq(String value);

    JqlClauseBuilder eq(Long value);

    JqlClauseBuilder inStrings(Collection<String> values);

    JqlClauseBuilder notInStrings(Collection<String> values);
}
