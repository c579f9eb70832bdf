/*
 * Clears a custom field on an issue through the issue service, acting as the logged-in user: the
 * change is validated first and applied only if validation passes.
 */
package misaza.plugins.tools;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * CustomFieldWriter; utility class to handle writes to custom fields more easily.
 *
 */
public class CustomFieldWriter {

    public boolean clearCustomField (Issue issue, CustomField customField) {

        // A null value counts as already cleared, so no validation or update runs and true is
        // returned.
        if (issue.getCustomFieldValue(customField) == null) {
            // Field is already clear
            return true;
        }

        IssueService issueService = ComponentAccessor.getIssueService();
        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        // Clear field
        issueInputParameters.addCustomFieldValue(customField.getId(), null);

        // Validate update
        IssueService.UpdateValidationResult updateValidationResult = issueService.validateUpdate(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issue.getId(), issueInputParameters);

        // The outcome of update itself is not checked, so true here only means validation passed.
        if (updateValidationResult.isValid()) {

            // Update field
            issueService.update(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), updateValidationResult);
            return true;
        }

        // Not able to update
        return false;

    }

}
