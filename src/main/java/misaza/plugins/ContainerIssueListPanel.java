/*
 * Supplies the Velocity context for an issue panel: the issue and project ids, whether the issue
 * counts as a container, the license state and a BaseDataProvider for the settings tag. The
 * constructor wires a LicenseValidator and a ConfigurationProvider from injected and looked-up
 * services. On each render, getContextMap reads the current issue from the helper's context
 * parameters and fills the map.
 */
package misaza.plugins;

import misaza.plugins.configuration.ConfigurationProvider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

public class ContainerIssueListPanel extends AbstractJiraContextProvider {

    private final LicenseValidator licenseValidator;
    private ManagedIssueTypesService managedIssueTypesService;
    private ConfigurationProvider configurationProvider;

    public ContainerIssueListPanel(PluginLicenseManager pluginLicenseManager,
                                   ManagedCustomFieldsService managedCustomFieldsService,
                                   ManagedIssueTypesService managedIssueTypesService,
                                   ActiveObjects activeObjects) {

        this.licenseValidator = new LicenseValidator(pluginLicenseManager);
        this.managedIssueTypesService = managedIssueTypesService;
        // The property services come from ComponentAccessor, while the Jira Software services and
        // ActiveObjects arrive through the constructor.
        this.configurationProvider = new ConfigurationProvider(ComponentAccessor.getComponent(IssueTypePropertyService.class),
                ComponentAccessor.getComponent(ProjectPropertyService.class),
                ComponentAccessor.getComponent(IssuePropertyService.class),
                managedCustomFieldsService, activeObjects);
    }

    @Override
    public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        Issue issue = (Issue)jiraHelper.getContextParams().get("issue");
        // Without an issue in the context, only the license flag and data provider are set, so
        // templates must cope with missing issueId, projectId and isContainer.
        if (issue != null) {
            context.put("issueId", issue.getId());
            context.put("projectId", issue.getProjectId());

            // Relies on the managed epic issue type being present, since its value is taken
            // directly.
            String epicIssueTypeId = this.managedIssueTypesService.getEpicIssueType().get().getId();
            boolean isEpic = (issue.getIssueTypeId() != null && issue.getIssueTypeId().equals(epicIssueTypeId));
            // Epics never count as containers here, even when their type is configured as one; a
            // type configured as container yields true unless it is the epic type.
            context.put("isContainer", !isEpic && this.configurationProvider.isContainer(issue.getIssueType()));
        }

        context.put("validLicense", this.licenseValidator.hasValidLicense());
        context.put("baseDataProvider", new BaseDataProvider());

        return context;
    }
}
