/*
 * Runs a JQL query supplied by the caller for the logged-in user and returns the matching issues
 * as a JSON array of the requested fields. The request first passes license and input checks. The
 * JQL is then parsed with JqlQueryParser and searched through SearchService for a first page of at
 * most MAX_RESULTS issues. Finally IssueJSONBuilder serializes the hits. Parse, search and other
 * failures each end as a 500 response with the exception's localized message.
 */
package misaza.plugins.rest;

import misaza.plugins.IssueJSONBuilder;
import misaza.plugins.LicenseValidator;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;

@Path("/jqlDialogRequest")
public class JqlDialogService {
	private final LicenseValidator licenseValidator;
	private final I18nResolver i18nResolver;
	private final ManagedCustomFieldsService managedCustomFieldsService;
	private final SearchService searchService;
	private Logger logger;
	/**
	 * Caps both the page that is fetched and the total match count that is accepted; larger result
	 * sets are refused rather than truncated.
	 */
	private final int MAX_RESULTS = 150; 
	
	public JqlDialogService( PluginLicenseManager pluginLicenseManager,					
			I18nResolver i18nResolver,
			ManagedCustomFieldsService managedCustomFieldsService) {

		this.licenseValidator = new LicenseValidator(pluginLicenseManager);
		this.i18nResolver = i18nResolver;
		this.managedCustomFieldsService = managedCustomFieldsService;		
		
		this.searchService = ComponentAccessor.getComponentOfType(SearchService.class);
	}		
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response post(JqlDialogRequest requestParameters,
			@Context HttpServletRequest request) {

		try {
			if (!this.licenseValidator.hasValidLicense()) {
				throw new Exception(
						i18nResolver
								.getText("misaza-esu-not-valid-license"));
			}

			// validate requestResource

			if (requestParameters.getFields() == null || requestParameters.getFields().size() == 0 || requestParameters.getJql() == null) {
				// A null JQL, or a null or empty field list, is answered with a 500 carrying a
				// localized message before any parsing happens.
				return Response
						.serverError()
						.entity(i18nResolver.getText("epic-sum-up-jql-dialog-jql-error"))
						.build();				
			}			
			
			JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);

			Query conditionQuery = null;

			try{
				conditionQuery = jqlQueryParser.parseQuery(requestParameters.getJql());
			}
			catch (JqlParseException jqlException){
				return Response
					.serverError()
					.entity(jqlException.getLocalizedMessage())
					.build();		
			}

			SearchResults results = null;
			
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

			try{
				// The page-aligned filter starts at index 0 with MAX_RESULTS per page, so only the
				// first 150 hits are loaded. The search runs as the logged-in user.
				PagerFilter filter = PagerFilter.newPageAlignedFilter(0, MAX_RESULTS);
				results = searchService.search(loggedInUser, conditionQuery, filter);				
			}
			catch(SearchException searchException){
				return Response
					.serverError()
					.entity(searchException.getLocalizedMessage())
					.build();				
			}		

			JSONArray issueJSONArray = null;

			if(results != null && results.getResults().size() > 0){

				// The total counts every match, not just the loaded page. A query matching 151
				// issues therefore gets 400, even though 150 were fetched.
				if(results.getTotal() > MAX_RESULTS){
					return Response
							.status(Response.Status.BAD_REQUEST)
							.entity(i18nResolver.getText("epic-sum-up-jql-request-error"))
							.build();	
				}

				IssueJSONBuilder issueJSONBuilder = new IssueJSONBuilder(managedCustomFieldsService);

				issueJSONArray = issueJSONBuilder.getIssueJSONArrayFromObjects(results.getResults(), requestParameters.getFields());			

			}


			// When nothing matched, the body is an empty string rather than an empty JSON array.
			return Response
					.ok(issueJSONArray != null ? issueJSONArray.toString() : "")
					.build();			
		}		


		catch (Throwable exception) {

			return Response
					.serverError()
					.entity(exception.getLocalizedMessage())
					.build();
		}
	}

}
