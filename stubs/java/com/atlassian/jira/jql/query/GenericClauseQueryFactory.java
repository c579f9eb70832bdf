// Stand-in for Jira's com.atlassian.jira.jql.query.GenericClauseQueryFactory: resolves the operand
// and hands it to the factory for the clause's operator.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.clause.TerminalClause;

import java.util.List;

public class GenericClauseQueryFactory implements ClauseQueryFactory {
    private final String documentConstant;
    private final List<OperatorSpecificQueryFactory> operatorQueryFactories;
    private final JqlOperandResolver operandResolver;

    public GenericClauseQueryFactory(String documentConstant, List<OperatorSpecificQueryFactory> operatorQueryFactories,
                                     JqlOperandResolver operandResolver) {
        this.documentConstant = documentConstant;
        this.operatorQueryFactories = operatorQueryFactories;
        this.operandResolver = operandResolver;
    }

    public QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause) {
        for (OperatorSpecificQueryFactory factory : operatorQueryFactories) {
            if (!factory.handlesOperator(terminalClause.getOperator())) {
                continue;
            }
            if (operandResolver.isEmptyOperand(terminalClause.getOperand())) {
                return factory.createQueryForEmptyOperand(documentConstant, terminalClause.getOperator());
            }
            List<QueryLiteral> literals = operandResolver.getValues(queryCreationContext, terminalClause.getOperand(), terminalClause);
            if (literals == null) {
                return QueryFactoryResult.createFalseResult();
            }
            return operandResolver.isListOperand(terminalClause.getOperand())
                    ? factory.createQueryForMultipleValues(documentConstant, terminalClause.getOperator(), literals)
                    : factory.createQueryForSingleValue(documentConstant, terminalClause.getOperator(), literals);
        }
        return QueryFactoryResult.createFalseResult();
    }
}
