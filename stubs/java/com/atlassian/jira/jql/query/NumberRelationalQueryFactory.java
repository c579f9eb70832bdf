// Stand-in for Jira's com.atlassian.jira.jql.query.NumberRelationalQueryFactory: >, >=, <, <= as
// ranges over the sortable index form of the numbers.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.query.operator.Operator;

import org.apache.lucene.search.TermRangeQuery;

import java.util.List;

public class NumberRelationalQueryFactory implements OperatorSpecificQueryFactory {
    private final NumberIndexValueConverter indexValueConverter;

    /**
     * emptyIndexValue is ignored here, while Jira's factory uses it to keep empty numbers out of
     * the ranges.
     */
    public NumberRelationalQueryFactory(DoubleConverter doubleConverter, Double emptyIndexValue) {
        this.indexValueConverter = new NumberIndexValueConverter(doubleConverter);
    }

    public QueryFactoryResult createQueryForSingleValue(String fieldName, Operator operator, List<QueryLiteral> rawValues) {
        String value = rawValues.size() == 1 ? indexValueConverter.convertToIndexValue(rawValues.get(0)) : null;
        if (value == null) {
            return QueryFactoryResult.createFalseResult();
        }
        boolean lower = operator == Operator.GREATER_THAN || operator == Operator.GREATER_THAN_EQUALS;
        boolean inclusive = operator == Operator.GREATER_THAN_EQUALS || operator == Operator.LESS_THAN_EQUALS;
        return new QueryFactoryResult(lower
                ? TermRangeQuery.newStringRange(fieldName, value, null, inclusive, true)
                : TermRangeQuery.newStringRange(fieldName, null, value, true, inclusive));
    }

    public QueryFactoryResult createQueryForMultipleValues(String fieldName, Operator operator, List<QueryLiteral> rawValues) {
        return QueryFactoryResult.createFalseResult();
    }

    public QueryFactoryResult createQueryForEmptyOperand(String fieldName, Operator operator) {
        return QueryFactoryResult.createFalseResult();
    }

    public boolean handlesOperator(Operator operator) {
        return operator == Operator.GREATER_THAN || operator == Operator.GREATER_THAN_EQUALS
                || operator == Operator.LESS_THAN || operator == Operator.LESS_THAN_EQUALS;
    }
}
