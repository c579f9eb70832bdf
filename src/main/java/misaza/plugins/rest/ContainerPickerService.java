/*
 * A REST endpoint behind the container picker. After a license check, it builds the whitelist JQL
 * from the epic issue type id, the configured container type ids and a configuration. That
 * configuration is the project-or-global one for the current issue, or the global one when no
 * issue is found. The JQL is parsed first so that syntax errors are caught, and then an issue
 * picker search for the user's text is run with it and the results come back as a JSON array. A
 * license failure, a JQL parse error and any other throwable all produce a server error carrying
 * the localized message.
 */
package misaza.plugins.rest;

import misaza.plugins.ContainerPickerSearchController;
import misaza.plugins.LicenseValidator;
import misaza.plugins.configuration.ConfigurationModel;
import misaza.plugins.configuration.ConfigurationProvider;
import misaza.plugins.configuration.GlobalConfigurationManager;
import misaza.plugins.configuration.JQLStringProvider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;

@Path("/containerPicker")
public class ContainerPickerService {

    private final LicenseValidator licenseValidator;
    private final I18nResolver i18nResolver;
    private JQLStringProvider jqlStringProvider;
    private ContainerPickerSearchController containerPickerSearchController;
    private final String epicIssueTypeId;
    private GlobalConfigurationManager globalConfigurationManager;
    private ConfigurationProvider configurationProvider;

    public ContainerPickerService(PluginLicenseManager pluginLicenseManager, I18nResolver i18nResolver, IssuePickerSearchService issuePickerSearchService, ManagedIssueTypesService managedIssueTypesService, ManagedCustomFieldsService managedCustomFieldsService, IssueTypePropertyService issueTypePropertyService, IssuePropertyService issuePropertyService, ProjectPropertyService projectPropertyService, ActiveObjects activeObjects){
        // Every collaborator is created once here and shared by all requests to this resource.
        configurationProvider = new ConfigurationProvider(issueTypePropertyService, projectPropertyService, issuePropertyService, managedCustomFieldsService, activeObjects);
        globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
        licenseValidator = new LicenseValidator(pluginLicenseManager);
        this.i18nResolver = i18nResolver;
        epicIssueTypeId = managedIssueTypesService.getEpicIssueType().get().getId();
        containerPickerSearchController = new ContainerPickerSearchController(issuePickerSearchService, activeObjects);
        jqlStringProvider = new JQLStringProvider();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response post(ContainerPickerRequest requestParameters, @Context HttpServletRequest request) {
        try
        {
            // An invalid license is raised as an Exception with localized text; the outer catch
            // turns it into a server error carrying that text.
            if(!licenseValidator.hasValidLicense()) {
                throw new Exception(i18nResolver.getText("misaza-esu-not-valid-license"));
            }
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            Issue issueObject = ComponentAccessor.getIssueManager().getIssueObject(requestParameters.getCurrentIssueId());
            String jql = "";
            ConfigurationModel configuration = null;
            String[] containerIssueTypesIds = globalConfigurationManager.getContainerIssueTypeIds();
            // When the issue is found, its project-or-global configuration is used; otherwise, for
            // example when picking on an issue not yet created, only the global configuration
            // applies.
            if (issueObject != null) {
                configuration = configurationProvider.getProjectOrGlobalConfiguration(loggedInUser, issueObject);
            }
            else{
                configuration = configurationProvider.getGlobalConfiguration();
            }
            // The same whitelist JQL builder as the whitelist check is used, so the picker offers
            // the same kind of issues that the check accepts.
            jql = jqlStringProvider.getContainerWhitelistJql(epicIssueTypeId, containerIssueTypesIds, configuration);

            try
            {
                // Parse only to validate the JQL
                final JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
                // The parsed query is discarded; only the JqlParseException matters, and it is
                // returned as the error body before any search runs.
                jqlQueryParser.parseQuery(jql);
            }
            catch (JqlParseException jqlException)
            {
                return Response.serverError().entity(jqlException.getLocalizedMessage()).build();
            }

            // The search uses the user's query text and the whitelist JQL, and the result limit is
            // fixed at 50.
            IssuePickerSearchService.IssuePickerParameters issuePickerParameters = new IssuePickerSearchService.IssuePickerParameters(requestParameters.getQuery(), jql, null,null,false,false, 50);
            // The search runs as the logged-in user, so only issues visible to that user are
            // offered.
            final JSONArray issueQueryJSONResult = containerPickerSearchController.getIssuesByQuery(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issuePickerParameters);
            // A null search result gives a 200 reply with an empty body, not an empty JSON array.
            return Response.ok(issueQueryJSONResult != null ? issueQueryJSONResult.toString() : "").build();

        }
        catch (final Throwable throwable)
        {
            return Response.serverError().entity(throwable.getLocalizedMessage()).build();
        }
    }
}
