// Stand-in for Jira's com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {
    private final ClauseValidator validator;
    private final ClauseQueryFactory clauseQueryFactory;

    /**
     * The operator set and data type are ignored here, while Jira's class keeps and returns them.
     */
    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator validator, ClauseQueryFactory clauseQueryFactory,
                                                  Set<Operator> supportedOperators, JiraDataType supportedType) {
        this.validator = validator;
        this.clauseQueryFactory = clauseQueryFactory;
    }

    public ClauseValidator getClauseValidator() {
        return validator;
    }

    public ClauseQueryFactory getClauseQueryFactory() {
        return clauseQueryFactory;
    }
}
