/*
 * Builds the Velocity context for an issue panel: the current issue's id when one is present, the
 * result of the license check, and a BaseDataProvider that renders the time-tracking settings tag.
 */
package misaza.plugins;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

public class IssuePanel extends AbstractJiraContextProvider {

    private final LicenseValidator licenseValidator;

    public IssuePanel(PluginLicenseManager pluginLicenseManager) {

        this.licenseValidator = new LicenseValidator(pluginLicenseManager);
    }

    @Override
    public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        Issue issue = (Issue)jiraHelper.getContextParams().get("issue");
        // The issue comes from the helper's context parameters and may be absent, in which case
        // issueId is left unset.
        if (issue != null) {
            context.put("issueId", issue.getId());
        }

        context.put("validLicense", this.licenseValidator.hasValidLicense());
        context.put("baseDataProvider", new BaseDataProvider());

        return context;
    }
}
