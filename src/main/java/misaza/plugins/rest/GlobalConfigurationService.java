/*
 * Exposes the plugin's global configuration over REST: a POST lets a system administrator replace
 * the stored settings, and a GET lets any logged-in user read them. Both go through a
 * GlobalConfigurationManager built on ActiveObjects. On save it receives the two issue-type id
 * lists and the settings string, and on load it returns them as a JSON object. The GET response
 * also carries Jira's time-tracking properties, so a client gets the configuration and the time
 * conversion factors in one call.
 */
package misaza.plugins.rest;

import misaza.plugins.configuration.GlobalConfigurationManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/globalConfiguration")
public class GlobalConfigurationService {
	
	private final I18nResolver i18nResolver;
	private GlobalConfigurationManager globalConfigurationManager;
	private JiraAuthenticationContext jiraAuthenticationContext;
	private PermissionManager permissionManager;
	private GlobalPermissionManager globalPermissionManager;
	private ApplicationProperties applicationProperties;
	
	/**
	 * Jira components are looked up through ComponentAccessor once, at construction, while
	 * ActiveObjects and the i18n resolver come in through the constructor. Each service instance
	 * builds its own configuration manager over the injected ActiveObjects.
	 */
	public GlobalConfigurationService(ActiveObjects activeObjects, I18nResolver i18nResolver){
		this.i18nResolver = i18nResolver;
		this.globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
		this.jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		this.permissionManager = ComponentAccessor.getPermissionManager();
		this.globalPermissionManager = ComponentAccessor.getComponent (GlobalPermissionManager.class);
		this.applicationProperties = ComponentAccessor.getApplicationProperties();
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response post(final String globalConfiguration){
		
		ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
		// Only the global system-admin permission passes. Other users get 403 with a localized
		// message, and nothing is parsed or saved.
		boolean hasPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN,loggedInUser);
		if(!hasPermission){
			return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText("epic-sum-up-not-sysadmin-required")).build();
		}
		
		try {			
			// The body must be a JSON object with containerIssueTypeIds and
			// summaryPanelIssueTypeIds arrays and a globalSettings string. A malformed body, or a
			// missing or mistyped key, throws JSONException before anything is saved, and the
			// catch below answers it with 400 and the parser message.
			JSONObject settingsAsJSON =  new JSONObject(globalConfiguration);			
			
			JSONArray containerTypeIds = settingsAsJSON.getJSONArray("containerIssueTypeIds");
			JSONArray summaryPanelIssueTypeIds = settingsAsJSON.getJSONArray("summaryPanelIssueTypeIds");
			String settings = settingsAsJSON.getString("globalSettings");			
			
			this.globalConfigurationManager.saveConfiguration(summaryPanelIssueTypeIds, containerTypeIds, settings);
			
			
		} catch (JSONException exception) {
			exception.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).entity(exception.getMessage()).build();
		}
		
			
		return Response.ok().build();
	}
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(){		
		
		ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
		
		// Anonymous callers are refused with 403; reading needs nothing beyond being logged in.
		if(loggedInUser == null){
			return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText("epic-sum-up-login-required")).build();			
		}		
		
		JSONObject responseJson = null;
		
		try {
			
			responseJson = globalConfigurationManager.loadJSONConfiguration();
			
			// Jira's time-tracking properties are read as strings. When one is absent, the
			// defaults are 8 hours per day, 5 days per week and HOUR as the unit.
			String hoursPerDay = applicationProperties.getDefaultBackedString(APKeys.JIRA_TIMETRACKING_HOURS_PER_DAY);
			if(hoursPerDay == null){
				hoursPerDay = "8";
			}
			
			String daysPerWeek = applicationProperties.getDefaultBackedString(APKeys.JIRA_TIMETRACKING_DAYS_PER_WEEK);
			if(daysPerWeek == null){
				daysPerWeek = "5";
			}
			
			String defaultTimeTrackingUnit = applicationProperties.getDefaultBackedString(APKeys.JIRA_TIMETRACKING_DEFAULT_UNIT);
			if(defaultTimeTrackingUnit == null){
				defaultTimeTrackingUnit = "HOUR";
			}
			
			
			// The numbers are sent as floats so fractional settings survive, e.g. a stored "7.5"
			// hours per day becomes 7.5 in the JSON.
			responseJson.put("hoursPerDay", Float.parseFloat(hoursPerDay));
			responseJson.put("daysPerWeek", Float.parseFloat(daysPerWeek));			
			responseJson.put("defaultTimeTrackingUnit", defaultTimeTrackingUnit);
			
			
		} catch (JSONException exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}		
		
		if(responseJson == null){
			return null;
		}
		else{
			return Response.ok(responseJson.toString()).build();
		}
	}
}
