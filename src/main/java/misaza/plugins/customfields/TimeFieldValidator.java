/*
 * Validates a JQL clause on a time field in two stages. First, the operator must belong to the
 * equality-with-EMPTY set or the relational set. Only if that passes are the operand's values
 * resolved, and each non-empty value is parsed as a duration in the searcher's locale. Each value
 * that does not parse adds its localized message to the same MessageSet, so one validation reports
 * every bad value together.
 */
package misaza.plugins.customfields;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public class TimeFieldValidator implements ClauseValidator {
    private final JqlOperandResolver jqlOperandResolver;
    private final I18nHelper.BeanFactory beanFactory;
    private final JiraDurationUtils jiraDurationUtils;
    private final SupportedOperatorsValidator supportedOperatorsValidator;

    public TimeFieldValidator(JqlOperandResolver jqlOperandResolver, JiraDurationUtils jiraDurationUtils, I18nHelper.BeanFactory beanFactory) {
        this.jqlOperandResolver = jqlOperandResolver;
        this.jiraDurationUtils = jiraDurationUtils;
        this.beanFactory = com.atlassian.jira.util.dbc.Assertions.notNull("beanFactory", beanFactory);
        // The operator validator is built once here and reused by every validate call.
        supportedOperatorsValidator = getSupportedOperatorsValidator();
    }

    @Nonnull
    public MessageSet validate(ApplicationUser searcher, @Nonnull TerminalClause terminalClause) {
        // The MessageSet from the operator check is the one returned, and duration errors are
        // added to it.
        MessageSet errors = supportedOperatorsValidator.validate(searcher, terminalClause);

        // Values are checked only when the operator is accepted, so a clause with a wrong operator
        // reports only the operator error.
        if (!errors.hasAnyErrors())
        {
            final Operand operand = terminalClause.getOperand();
            // The resolver turns the operand, whether a single value, a list or a function, into
            // literals for this searcher; a null result skips the value checks.
            final List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, operand, terminalClause);
            if (literals != null)
            {
                final Iterator<QueryLiteral> queryLiteralIterator = literals.iterator();
                while (queryLiteralIterator.hasNext())
                {
                    QueryLiteral literal = queryLiteralIterator.next();
                    // EMPTY has no duration to check.
                    if (literal.isEmpty())
                    {
                        continue;
                    }

                    try {
                        // The parsed duration is discarded; the call is made only to see whether
                        // it throws.
                        jiraDurationUtils.parseDuration(literal.asString(), getI18n(searcher).getLocale());
                    } catch (InvalidDurationException e) {
                        // The loop goes on after a failure, so with the values "2h", "abc" and
                        // "xyz" two messages are collected.
                        errors.addErrorMessage(e.getLocalizedMessage());
                    }
                }
            }
        }

        return errors;
    }

    SupportedOperatorsValidator getSupportedOperatorsValidator() {
        // Only operators from these two sets pass the first stage of validate.
        return new SupportedOperatorsValidator(OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY,
                OperatorClasses.RELATIONAL_ONLY_OPERATORS);
    }

    I18nHelper getI18n(ApplicationUser user)
    {
        // The I18n helper is built for the searcher passed in, so the locale follows that user.
        return beanFactory.getInstance(user);
    }
}
