// Stand-in for Jira's com.atlassian.jira.jql.query.ActualValueEqualityQueryFactory: equality on the
// values an IndexValueConverter makes.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.IndexValueConverter;

public class ActualValueEqualityQueryFactory extends AbstractEqualityQueryFactory {
    private final IndexValueConverter indexValueConverter;

    public ActualValueEqualityQueryFactory(IndexValueConverter indexValueConverter) {
        this.indexValueConverter = indexValueConverter;
    }

    protected String getIndexValue(QueryLiteral literal) {
        return indexValueConverter.convertToIndexValue(literal);
    }
}
