// Stand-in for Jira's com.atlassian.jira.jql.query.OperatorSpecificQueryFactory.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operator.Operator;

import java.util.List;

public interface OperatorSpecificQueryFactory {
    QueryFactoryResult createQueryForSingleValue(String fieldName, Operator operator, List<QueryLiteral> rawValues);

    QueryFactoryResult createQueryForMultipleValues(String fieldName, Operator operator, List<QueryLiteral> rawValues);

    QueryFactoryResult createQueryForEmptyOperand(String fieldName, Operator operator);

    boolean handlesOperator(Operator operator);
}
