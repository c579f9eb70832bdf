/*
 * A JQL function that takes no arguments and expands to the ids of the issue types that
 * IssueTypeProvider returns as container types. Its data type is issue type, so it fits clauses on
 * that field. The provider is built once from ActiveObjects and asked again on each getValues
 * call.
 */
package misaza.plugins.jql;

import misaza.plugins.tools.IssueTypeProvider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

public class IssueTypeInCategory extends AbstractJqlFunction {

    private IssueTypeProvider issueTypeProvider;

    public IssueTypeInCategory(ActiveObjects activeObjects) {
        // The provider is shared by every evaluation of this function instance.
        issueTypeProvider = new IssueTypeProvider(activeObjects);
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {

        // The function takes no arguments.
        return validateNumberOfArgs(functionOperand, 0);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {

        // Returns the ids of all container issue types.
        List<QueryLiteral> literals = new LinkedList<>();

        List<IssueType> issueTypeList = issueTypeProvider.getContainerIssueTypes();

        // A null list from the provider is handled like an empty one, and an empty literal list is
        // returned.
        if (issueTypeList == null)
        {
            return literals;
        }

        for (IssueType issuetype : issueTypeList)
        {
            // Issue type ids come back as strings and are parsed to Long so the literals are
            // numeric; an id that is not a number throws NumberFormatException out of getValues.
            literals.add(new QueryLiteral(functionOperand, Long.parseLong(issuetype.getId())));
        }

        return literals;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // A minimum of zero matches the zero-argument check in validate.
        return 0;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        // Declaring ISSUE_TYPE ties the returned literals to issue-type fields.
        return JiraDataTypes.ISSUE_TYPE;
    }
}
