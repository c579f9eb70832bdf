// Stand-in for Jira's com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {
    private final ClauseValidator validator;
    private final ClauseQueryFactory factory;

    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator validator, ClauseQueryFactory factory) {
        this.validator = validator;
        this.factory = factory;
    }

    public ClauseValidator getValidator() {
        return validator;
    }

    public ClauseQueryFactory getFactory() {
        return factory;
    }
}
