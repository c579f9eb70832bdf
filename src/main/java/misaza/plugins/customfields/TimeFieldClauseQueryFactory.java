/*
 * Answers JQL clauses on a numeric time field by delegating to a GenericClauseQueryFactory that is
 * built once, in the constructor, for the given field id. The delegate handles equality and
 * relational operators and converts operand values with the supplied DoubleConverter.
 */
package misaza.plugins.customfields;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.GenericClauseQueryFactory;
import com.atlassian.jira.jql.query.NumberEqualityQueryFactory;
import com.atlassian.jira.jql.query.NumberRelationalQueryFactory;
import com.atlassian.jira.jql.query.OperatorSpecificQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;

public class TimeFieldClauseQueryFactory implements ClauseQueryFactory {
    private final ClauseQueryFactory delegateClauseQueryFactory;

    public TimeFieldClauseQueryFactory(String fieldId,
                                       JqlOperandResolver operandResolver,
                                       DoubleConverter doubleConverter) {
        // The generic factory passes each clause to an operator factory that handles its operator,
        // so this list sets which JQL operators the field supports.
        List<OperatorSpecificQueryFactory> operatorFactories = new ArrayList<>();
        // Both operator factories share the same converter and the same Double.MAX_VALUE argument,
        // so operand values are read the same way for every operator.
        operatorFactories.add(new NumberEqualityQueryFactory(doubleConverter, Double.MAX_VALUE));
        operatorFactories.add(new NumberRelationalQueryFactory(doubleConverter, Double.MAX_VALUE));

        this.delegateClauseQueryFactory = createGenericClauseQueryFactory(
                fieldId,
                operandResolver,
                operatorFactories
        );
    }

    @Override
    public QueryFactoryResult getQuery(QueryCreationContext queryCreationContext,
                                       TerminalClause terminalClause) {
        // Each clause goes unchanged to the delegate built in the constructor.
        return delegateClauseQueryFactory.getQuery(queryCreationContext, terminalClause);
    }

    /**
     * Package-private and not final, so a subclass in the same package can supply another
     * delegate; the field id is passed on as the index field name.
     */
    GenericClauseQueryFactory createGenericClauseQueryFactory(
            String indexField,
            JqlOperandResolver operandResolver,
            List<OperatorSpecificQueryFactory> operatorFactories) {
        return new GenericClauseQueryFactory(indexField, operatorFactories, operandResolver);
    }
}
