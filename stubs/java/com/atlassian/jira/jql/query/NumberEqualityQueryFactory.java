// Stand-in for Jira's com.atlassian.jira.jql.query.NumberEqualityQueryFactory.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;

public class NumberEqualityQueryFactory extends AbstractEqualityQueryFactory {
    private final NumberIndexValueConverter indexValueConverter;

    /**
     * This stub ignores emptyIndexValue, which Jira's factory uses to match issues whose number is
     * empty.
     */
    public NumberEqualityQueryFactory(DoubleConverter doubleConverter, Double emptyIndexValue) {
        this.indexValueConverter = new NumberIndexValueConverter(doubleConverter);
    }

    protected String getIndexValue(QueryLiteral literal) {
        return indexValueConverter.convertToIndexValue(literal);
    }
}
