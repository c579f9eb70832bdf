// Stand-in for Jira's com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler:
// how JQL on a custom field is checked and turned into a Lucene query.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;

public interface CustomFieldSearcherClauseHandler {
    ClauseValidator getClauseValidator();

    ClauseQueryFactory getClauseQueryFactory();
}
