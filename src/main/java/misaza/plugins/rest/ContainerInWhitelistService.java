/*
 * A REST endpoint that reports whether one issue lies inside the container whitelist. It loads the
 * issue and builds the whitelist JQL from the epic issue type id, the globally configured
 * container type ids and the configuration chosen for the issue and current user. It then limits
 * that JQL to the single issue and runs it as the current user. The reply is a JSON object with
 * the single boolean "issueInWhiteList". An unknown issue gives false and a null whitelist gives
 * true. Search failures and every other throwable become a server error whose body is the
 * localized message.
 */
package misaza.plugins.rest;

import misaza.plugins.IssueCollector;
import misaza.plugins.configuration.ConfigurationModel;
import misaza.plugins.configuration.ConfigurationProvider;
import misaza.plugins.configuration.GlobalConfigurationManager;
import misaza.plugins.configuration.JQLStringProvider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/validateContainerInWhitelist")
public class ContainerInWhitelistService {
    private final String epicIssueTypeId;
    private IssueCollector issueCollector;
    private GlobalConfigurationManager globalConfigurationManager;
    private ConfigurationProvider configurationProvider;

    public ContainerInWhitelistService(ManagedIssueTypesService managedIssueTypesService, ManagedCustomFieldsService managedCustomFieldsService, IssueTypePropertyService issueTypePropertyService, IssuePropertyService issuePropertyService, ProjectPropertyService projectPropertyService, ActiveObjects activeObjects){
        // The epic issue type id is fetched once when the service is built and reused for every
        // request.
        epicIssueTypeId = managedIssueTypesService.getEpicIssueType().get().getId();
        issueCollector = new IssueCollector(managedCustomFieldsService);
        globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
        configurationProvider = new ConfigurationProvider(issueTypePropertyService, projectPropertyService, issuePropertyService, null, activeObjects);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response post(ContainerInWhitelistRequest requestParameters) {
        try
        {
            // The id is parsed with Long.parseLong, so a null or non-numeric id throws and ends in
            // the outer server-error reply.
            MutableIssue issueObject = ComponentAccessor.getIssueManager().getIssueObject(Long.parseLong(requestParameters.getIssueId()));
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            // An id with no matching issue is answered as a normal false result, not as an error.
            if (issueObject == null) {
                return Response.ok(new JSONObject().put("issueInWhiteList", false).toString()).build();
            }

            String whitelistJQL = getWhitelistJQL(issueObject);
            List<Issue> whitelistedIssues = null;
            try
            {
                // if the whitelist jql is null then EVERYTHING is allowed
                if (whitelistJQL == null)
                {
                    return Response.ok(new JSONObject().put("issueInWhiteList", true).toString()).build();
                }
                // Adding the issue clause limits the search to the requested issue; for example,
                // the whitelist JQL "X" with id 12345 becomes "X AND issue = 12345", so the result
                // is either empty or just that issue.
                whitelistJQL = whitelistJQL.concat(" AND issue = " + requestParameters.getIssueId());
                // The search runs with the current user's permissions, so an issue that this user
                // cannot see is reported as not whitelisted.
                whitelistedIssues = issueCollector.getIssuesByJql(currentUser,  whitelistJQL);
            }
            catch (SearchException e)
            {
                return Response.serverError().entity(e.getLocalizedMessage()).build();
            }

            // indexOf depends on the Issue equality of the search result with the loaded issue
            // object; an empty or null result gives false.
            Boolean issueIsInWhitelist = whitelistedIssues != null && whitelistedIssues.indexOf(issueObject)>-1;
            return Response.ok(new JSONObject().put("issueInWhiteList", issueIsInWhitelist).toString()).build();

        }
        catch (final Throwable throwable)
        {
            // Catching Throwable turns any failure, including parse errors and JSON errors, into a
            // server error instead of letting it escape the resource.
            return Response.serverError().entity(throwable.getLocalizedMessage()).build();
        }
    }

    /**
     * Returns the whitelist JQL for the issue, with null meaning that no restriction applies, as
     * post reads it. The configuration is the one that ConfigurationProvider chooses for the
     * current user and the issue.
     */
    private String getWhitelistJQL(Issue issue){
        JQLStringProvider jqlStringProvider = new JQLStringProvider();
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String[] containerIssueTypes = globalConfigurationManager.getContainerIssueTypeIds();
        ConfigurationModel projectOrGlobalConfiguration = configurationProvider.getProjectOrGlobalConfiguration(currentUser, issue);
        return jqlStringProvider.getContainerWhitelistJql(epicIssueTypeId, containerIssueTypes, projectOrGlobalConfiguration);
    }
}
