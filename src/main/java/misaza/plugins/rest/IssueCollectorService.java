/*
 * Answers a POST with a JSON array describing an issue and the issues structured under it. After a
 * license check and id validation, IssueStructureBuilder builds a tree of IssueNode from the
 * requested issue. IssueNodeStructureConverter then flattens the tree into a list, and
 * IssueJSONBuilder renders each entry restricted to the requested field names. Whether containers
 * may nest inside containers comes from the global configuration read through
 * ConfigurationProvider. Failures after the request is bound, license and lookup errors included,
 * end as a 500 response carrying the exception's localized message.
 */
package misaza.plugins.rest;

import misaza.plugins.IssueJSONBuilder;
import misaza.plugins.IssueNode;
import misaza.plugins.IssueNodeStructureConverter;
import misaza.plugins.IssueStructureBuilder;
import misaza.plugins.LicenseValidator;
import misaza.plugins.configuration.ConfigurationModel;
import misaza.plugins.configuration.ConfigurationProvider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;

@Path("/issueCollector")
public class IssueCollectorService {

	private final LicenseValidator licenseValidator;
	private final I18nResolver i18nResolver;
	private final ManagedIssueTypesService managedIssueTypesService;
	private final ManagedCustomFieldsService managedCustomFieldsService;
	private final ActiveObjects activeObjects;

	public IssueCollectorService(
			PluginLicenseManager pluginLicenseManager,
			ManagedIssueTypesService managedIssueTypesService,
			ManagedCustomFieldsService managedCustomFieldsService,
			I18nResolver i18nResolver,
			ActiveObjects activeObjects) {

		this.licenseValidator = new LicenseValidator(pluginLicenseManager);
		this.managedCustomFieldsService = managedCustomFieldsService;
		this.managedIssueTypesService = managedIssueTypesService;
		this.i18nResolver = i18nResolver;
		this.activeObjects = activeObjects;
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response post(IssueCollectorRequest requestParameters,
			@Context HttpServletRequest request) {

		try {
			// An invalid license is raised as an exception, so the catch-all below turns it into a
			// 500 response with the localized text.
			if (!this.licenseValidator.hasValidLicense()) {
				throw new Exception(
						i18nResolver
								.getText("misaza-esu-not-valid-license"));
			}

			// validate requestResource
			Long issueId = requestParameters.getIssueId();

			// The issueId field is a primitive long, so it is 0 when the request omits it; 0 is
			// therefore treated as missing and answered with 400.
			if (issueId == 0L) {
				return Response
						.status(Response.Status.BAD_REQUEST)
						.entity(i18nResolver.getText("epic-sum-up-invalid-issue-id"))
						.build();				
			}	
			
			ConfigurationProvider configurationProvider = new ConfigurationProvider(
					ComponentAccessor.getComponent(IssueTypePropertyService.class),
					ComponentAccessor.getComponent(ProjectPropertyService.class),
					ComponentAccessor.getComponent(IssuePropertyService.class),
					managedCustomFieldsService,
					activeObjects);
			
			// Nesting defaults to false and stays false when the issue does not exist or no global
			// configuration is stored. The structure is still built from the id in either case.
			Boolean containerInContainerAllowed = false;
			Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);	
			
			if(issue != null){
				ConfigurationModel configuration = configurationProvider.getGlobalConfiguration();
				
				containerInContainerAllowed = configuration != null? configuration.getAllowContainerInContainer() : false;
			}
			
			IssueType epicIssueType = managedIssueTypesService.getEpicIssueType().get();
			IssueStructureBuilder issueStructureBuilder = new IssueStructureBuilder(epicIssueType, managedCustomFieldsService, activeObjects);
			
			
			// The resulting tree is flattened so that the JSON builder receives a plain list, in
			// the order the converter produces.
			IssueNode containerStructure = issueStructureBuilder.getStructuredIssueNode(issueId, containerInContainerAllowed, managedIssueTypesService);
			
			IssueNodeStructureConverter issueNodeStructureConverter = new IssueNodeStructureConverter();
			
			List<IssueNode> flatContainerList = issueNodeStructureConverter.toFlatStructure(containerStructure);
			
			IssueJSONBuilder issueJSONBuilder = new IssueJSONBuilder(managedCustomFieldsService);
			
			JSONArray containerJSONArray = issueJSONBuilder.getIssueJSONArray(flatContainerList, requestParameters.getFields());
			
			return Response
					.ok(containerJSONArray.toString())
					.build();

		}
			
		 catch (Throwable exception) {
			 
			// Catching Throwable also covers runtime errors, such as a failed epic issue type
			// lookup. Errors raised anywhere above therefore become a 500 response with the
			// message text.
			return Response
					.serverError()
					.entity(exception.getLocalizedMessage())
					.build();
		}
	}
}
