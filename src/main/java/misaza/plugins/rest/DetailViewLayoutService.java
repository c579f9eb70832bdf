/*
 * A REST resource that saves and serves detail view layouts. POST is allowed only for system
 * administrators: the wrapper's layout list is turned by Gson into one JSON string and handed to
 * DetailViewLayoutManager. GET reads the layouts back as a JSONArray and wraps them under a fixed
 * key, returning an empty array when none are stored.
 */
package misaza.plugins.rest;

import misaza.plugins.DetailViewLayoutWrapper;
import misaza.plugins.configuration.DetailViewLayoutManager;
import misaza.plugins.models.DetailViewLayout;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/detailViewLayouts")
public class DetailViewLayoutService
{
    private I18nResolver i18nResolver;
    private DetailViewLayoutManager columnLayoutManager;
    private JiraAuthenticationContext jiraAuthenticationContext;

    public DetailViewLayoutService(ActiveObjects activeObjects, I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        columnLayoutManager = new DetailViewLayoutManager(activeObjects);
        // The authentication context is kept, but getLoggedInUser is still called per request, so
        // each POST checks the user making it.
        jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response post(DetailViewLayoutWrapper wrapper)
    {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        com.atlassian.jira.security.GlobalPermissionManager permissionManager = ComponentAccessor.getComponent(com.atlassian.jira.security.GlobalPermissionManager.class);
        // Only the system admin global permission is accepted; other users get a forbidden reply
        // before anything is saved.
        boolean hasPermission = permissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, loggedInUser);
        if (!hasPermission) {
            // The 403 body is the localized text for the key, not JSON.
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText("epic-sum-up-not-allowed")).build();
        }
        List<DetailViewLayout> layoutData = wrapper.getLayouts();
        Gson gson = new Gson();
        // The whole list is stored as one JSON array string; two layouts become "[{...},{...}]".
        String layoutsJSONString = gson.toJson(layoutData);

        columnLayoutManager.saveDetailViewLayout(layoutsJSONString);
        return Response.ok().build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response get(@QueryParam("param") String urlParameter) {
        JSONObject responseJson = null;
        try
        {
            JSONArray layoutsAsJSON = columnLayoutManager.getColumnLayoutsAsJSON();
            if (layoutsAsJSON == null) {
                // A null from the manager becomes an empty array, so clients always get a "value"
                // array.
                layoutsAsJSON = new JSONArray();
            }
            // The response shape is {"key":"misaza-esu-custom-column-layouts","value":[...]}.
            responseJson = new JSONObject().put("key", "misaza-esu-custom-column-layouts");
            responseJson.put("value",layoutsAsJSON);
        }
        catch (JSONException jsonException)
        {
            // A failure while building the reply object becomes a server error with the
            // exception's message.
            return Response.serverError().entity(jsonException.getLocalizedMessage()).build();
        }
        return Response.ok(responseJson.toString()).build();
    }
}
