// Stand-in for Jira's com.atlassian.jira.plugin.jql.function.AbstractJqlFunction.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

public abstract class AbstractJqlFunction {
    private JqlFunctionModuleDescriptor moduleDescriptor;

    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    public String getFunctionName() {
        return moduleDescriptor.getFunctionName();
    }

    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected) {
        MessageSet messages = new MessageSetImpl();
        if (operand.getArgs().size() != expected) {
            // The message is fixed English here, whereas Jira's AbstractJqlFunction takes it from
            // translated text.
            messages.addErrorMessage("Function '" + getFunctionName() + "' expected '" + expected
                    + "' arguments but received '" + operand.getArgs().size() + "'.");
        }
        return messages;
    }

    public abstract MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause);

    public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause);

    public abstract int getMinimumNumberOfExpectedArguments();

    public abstract JiraDataType getDataType();
}
