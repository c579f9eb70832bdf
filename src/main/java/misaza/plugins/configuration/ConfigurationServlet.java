/*
 * Serves the settings page. Requests without a logged-in user are redirected to login with a
 * return URI. A projectId parameter selects project settings, which require project admin
 * permission; without it the page shows global settings, which require system admin and a web sudo
 * session. The page is rendered from the configurationView template, with projectId, projectKey
 * and a BaseDataProvider in the context.
 */
package misaza.plugins.configuration;

import misaza.plugins.BaseDataProvider;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationServlet extends HttpServlet {
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final WebSudoManager webSudoManager;

    public ConfigurationServlet( UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, I18nResolver i18nResolver, WebSudoManager webSudoManager)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.webSudoManager = webSudoManager;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

        // Null means no logged-in user; the redirect keeps the full request URL so that login
        // returns here.
        String username = userManager.getRemoteUsername(request);
        if (username == null)
        {
            redirectToLogin(request, response);
            return;
        }

        try {
            Map<String, Object> context = Maps.newHashMap();

            if (request.getParameter("projectId") != null) {
                // project configuration requires project admin rights
                Project project = ComponentAccessor.getProjectManager().getProjectObj(Long.parseLong(request.getParameter("projectId")));
                if (!isProjectAdmin(project, username)) {
                    response.getWriter().write("No permission");
                    return;
                }
                context.put("projectId", project.getId());
                context.put("projectKey", project.getKey());
            } else {
                // global configuration requires system admin rights
                if (!userManager.isSystemAdmin(username)) {
                    response.getWriter().write("No permission");
                    return;
                }
                // Throws WebSudoSessionException when the admin has no current web sudo session;
                // the catch below then hands the response to WebSudoManager instead of rendering.
                webSudoManager.willExecuteWebSudoRequest(request);
                // The global scope is passed as projectId 0 with an empty project key.
                context.put("projectId", 0);
                context.put("projectKey", "");
            }

            context.put("baseDataProvider", new BaseDataProvider());

            templateRenderer.render("/templates/configurationView.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }

    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the requested URL together with its query string; for example a request carrying
     * projectId=5 keeps ?projectId=5, so login returns to the same scope.
     */
    private URI getUri(HttpServletRequest request)
    {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Resolves the user by name and checks PROJECT_ADMIN on the project; returns false when either
     * lookup is null.
     */
    private boolean isProjectAdmin(Project project, String username)
    {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(username);
        if (project != null && user != null)
        {
            return ComponentAccessor.getPermissionManager().hasPermission(Permissions.PROJECT_ADMIN, project, user);
        }
        return false;
    }
}
