// Stand-in for Jira's com.atlassian.jira.jql.validator.SupportedOperatorsValidator.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SupportedOperatorsValidator implements ClauseValidator {
    private final Set<Operator> supportedOperators = new HashSet<Operator>();

    public SupportedOperatorsValidator(Collection<Operator>... supportedOperatorSets) {
        for (Collection<Operator> operators : supportedOperatorSets) {
            supportedOperators.addAll(operators);
        }
    }

    public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        if (!supportedOperators.contains(terminalClause.getOperator())) {
            // Builds a fixed English message, whereas Jira's validator takes this text from the
            // searcher's translations.
            messages.addErrorMessage("The operator '" + terminalClause.getOperator().getDisplayString()
                    + "' is not supported by the '" + terminalClause.getName() + "' field.");
        }
        return messages;
    }
}
