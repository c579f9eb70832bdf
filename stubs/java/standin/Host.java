// Stand-in Jira host: the start. Loads a JSON data file into the in-memory Jira, loads the plugin from
// its descriptor, runs its upgrade tasks as a system administrator, and serves it on localhost:
//   /rest/<rest path>/<version>/...      the plugin's REST resources
//   /plugins/servlet/...                 the plugin's servlet
//   /browse/KEY                          an issue view: web panels and custom field views
//   /secure/ConfigureReport.jspa?reportKey=<key>   a report
//   /rest/api/2/search?jql=...           Jira's search, answering the keys found
//   PUT /rest/api/2/issue/KEY            Jira's issue edit of custom fields ("fields" or "update"/"set")
// The current user is the one named by the os_username parameter (anonymous without it); a WebSudo
// session is the os_websudo=true parameter.
package standin;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.plugin.report.impl.AbstractReport;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.template.VelocityParamFactory;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.ProjectActionSupport;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.templaterenderer.TemplateRenderer;

import com.google.gson.Gson;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Host {
    public final Jira jira = new Jira();
    public PluginLoader plugin;
    private Server server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2990;
        String dataFile = args.length > 1 ? args[1] : "stubs/data/sample.json";
        Host host = new Host();
        host.jira.applicationProperties.put("jira.baseurl", "http://localhost:" + port);
        host.start(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        host.serve(port);
        System.out.println("Stand-in Jira with the plugin serves on http://localhost:" + port);
        host.server.join();
    }

    /** Loads the data and the plugin and runs the plugin's upgrade tasks. */
    public Host start(JSONObject data) throws Exception {
        jira.loadBaseData(data);
        plugin = PluginLoader.load(jira);
        jira.loadFieldsAndSettings(data);
        runUpgradeTasks();
        return this;
    }

    public void runUpgradeTasks() {
        for (Model.User user : jira.users.values()) {
            if (user.isSystemAdmin()) {
                jira.setLoggedInUser(user);
                break;
            }
        }
        // Every task runs at each start, in the loader's order, and a failure only prints a line.
        // Jira runs just the tasks whose build number is above the plugin's stored data build
        // number, in ascending order.
        for (PluginUpgradeTask task : plugin.upgradeTasks) {
            try {
                Collection<Message> messages = task.doUpgrade();
                System.out.println("Upgrade task " + task.getBuildNumber() + " (" + task.getShortDescription() + "): "
                        + (messages.isEmpty() ? "done" : messages.stream().map(message -> Services.text(message.getKey()))
                        .collect(Collectors.joining("; "))));
            } catch (Exception exception) {
                System.out.println("Upgrade task " + task.getBuildNumber() + " failed: " + exception.getMessage());
            }
        }
        jira.setLoggedInUser((Model.User) null);
    }

    public Host serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new Router()), "/*");
        server.setHandler(context);
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    private class Router extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String body = body(request);
            // No os_password is checked, unlike Jira, which signs a user in by these parameters
            // only with the matching password. An unknown name leaves the request anonymous.
            jira.setLoggedInUser(request.getParameter("os_username"));
            String path = request.getRequestURI();
            try {
                if (path.startsWith("/rest/" + plugin.restPath.replaceAll("^/", "") + "/")) {
                    rest(path.substring(plugin.restPath.length() + 6 + (plugin.restPath.startsWith("/") ? 0 : 1)), body, request, response);
                } else if (path.startsWith("/plugins/servlet/") && plugin.servlets.containsKey(path.substring(16))) {
                    plugin.servlets.get(path.substring(16)).service(request, response);
                } else if (path.startsWith("/browse/")) {
                    write(response, 200, "text/html", browse(path.substring(8), request));
                } else if (path.equals("/rest/api/2/search")) {
                    search(request, response);
                } else if (path.startsWith("/rest/api/2/issue/") && request.getMethod().equals("PUT")) {
                    edit(path.substring(18), body, response);
                } else if (path.equals("/secure/ConfigureReport.jspa")) {
                    report(request, response);
                } else if (path.equals("/login.jsp") || path.equals("/secure/admin/WebSudoAuthenticate.jspa")) {
                    write(response, 200, "text/plain", "Stand-in sign-in: add os_username=<user> (and os_websudo=true for WebSudo) to the address.");
                } else {
                    write(response, 404, "text/plain", "Not found: " + path);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                write(response, 500, "text/plain", String.valueOf(exception));
            } finally {
                jira.setLoggedInUser((Model.User) null);
            }
        }
    }

    private void rest(String path, String body, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object resource = plugin.restResources.get(path.replaceAll("/$", ""));
        Method method = resource == null ? null : restMethod(resource.getClass(), request.getMethod());
        if (method == null) {
            write(response, 404, "text/plain", "No resource for " + request.getMethod() + " " + path);
            return;
        }
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Annotation[] annotations = method.getParameterAnnotations()[i];
            Class<?> type = method.getParameterTypes()[i];
            // Only a parameter's first annotation counts, and @PathParam, @FormParam and
            // @DefaultValue are not handled as JAX-RS would handle them. A @Context parameter gets
            // the request whatever its declared type.
            if (annotations.length > 0 && annotations[0] instanceof Context) {
                arguments[i] = request;
            } else if (annotations.length > 0 && annotations[0] instanceof QueryParam) {
                arguments[i] = request.getParameter(((QueryParam) annotations[0]).value());
            } else {
                arguments[i] = type == String.class ? body : new Gson().fromJson(body, type);
            }
        }
        Object result;
        try {
            result = method.invoke(resource, arguments);
        } catch (InvocationTargetException exception) {
            throw (Exception) exception.getCause();
        }
        if (result == null) {
            response.setStatus(204);
            return;
        }
        // The method must return a Response, where JAX-RS also accepts a plain entity. The entity
        // is written by toString rather than by a message body writer, so a bean is not turned
        // into JSON.
        Response restResponse = (Response) result;
        Produces produces = method.getAnnotation(Produces.class);
        Object entity = restResponse.getEntity();
        write(response, restResponse.getStatus(), produces != null && entity != null && restResponse.getStatus() < 300 ? produces.value()[0] : "text/plain",
                entity == null ? "" : entity.toString());
    }

    private static Method restMethod(Class<?> resourceClass, String httpMethod) {
        for (Method method : resourceClass.getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation.annotationType().getSimpleName().equals(httpMethod)
                        && annotation.annotationType().getPackage().getName().equals("javax.ws.rs")) {
                    return method;
                }
            }
        }
        return null;
    }

    /** The issue view: each web panel through its context provider and template, then each custom field's view. */
    public String browse(String key, HttpServletRequest request) throws IOException {
        IssueImpl issue = jira.getIssue(key);
        if (issue == null) {
            return "<html><body>Issue " + key + " does not exist.</body></html>";
        }
        TemplateRenderer renderer = jira.getComponent(TemplateRenderer.class);
        StringBuilder page = new StringBuilder("<html><body><h1>" + issue.getKey() + " " + issue.getSummary() + "</h1>\n");
        for (PluginLoader.WebPanel panel : plugin.webPanels) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("issue", issue);
            params.put("project", issue.getProjectObject());
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("user", jira.getLoggedInUser());
            context.put("helper", new JiraHelper(request, issue.getProjectObject(), params));
            StringWriter writer = new StringWriter();
            renderer.render(panel.template, panel.contextProvider.getContextMap(context), writer);
            page.append("<div class=\"web-panel\" data-key=\"").append(panel.key).append("\">").append(writer).append("</div>\n");
        }
        // Every custom field is listed, empty or not, where Jira's view shows only the fields in
        // the issue's context that have a value.
        for (CustomField field : jira.getComponent(CustomFieldManager.class).getCustomFieldObjects()) {
            page.append("<div class=\"field\" id=\"").append(field.getId()).append("\"><b>").append(field.getName()).append("</b>: ")
                    .append(fieldView(field, issue)).append("</div>\n");
        }
        return page.append("</body></html>").toString();
    }

    private String fieldView(CustomField field, Issue issue) throws IOException {
        String template = field.getCustomFieldType().getDescriptor().getViewTemplate();
        Object value = field.getValue(issue);
        if (template == null) {
            return value == null ? "" : value.toString();
        }
        FieldLayoutItem fieldLayoutItem = new FieldLayoutItem() {
        };
        // like Jira, the default velocity parameters first, then the field type's own
        Map<String, Object> params = jira.getComponent(VelocityParamFactory.class).getDefaultVelocityParams();
        params.putAll(field.getCustomFieldType().getVelocityParameters(issue, field, fieldLayoutItem));
        params.put("customField", field);
        params.put("issue", issue);
        params.put("value", value);
        params.put("fieldLayoutItem", fieldLayoutItem);
        StringWriter writer = new StringWriter();
        jira.getComponent(TemplateRenderer.class).render(template, params, writer);
        return writer.toString().trim();
    }

    private void search(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Search search = jira.getComponent(Search.class);
        JSONObject result = new JSONObject();
        try {
            List<Issue> issues = search.search(jira.getLoggedInUser(), search.parseQuery(request.getParameter("jql")), PagerFilter.getUnlimitedFilter()).getResults();
            JSONArray found = new JSONArray();
            for (Issue issue : issues) {
                found.put(new JSONObject().put("id", issue.getId().toString()).put("key", issue.getKey()));
            }
            // Only total and each issue's id and key are answered, with all results at once.
            // Jira's search also gives startAt, maxResults, self and fields, and pages by 50 by
            // default.
            write(response, 200, "application/json", result.put("total", issues.size()).put("issues", found).toString());
        } catch (Exception exception) {
            write(response, 400, "application/json", result.put("errorMessages", new JSONArray().put(exception.getMessage())).toString());
        }
    }

    /** Jira's issue edit of custom fields: through each field type's REST handler or its string form, then IssueService. */
    public JSONObject edit(String key, String body, HttpServletResponse response) throws IOException {
        IssueImpl issue = jira.getIssue(key);
        IssueService issueService = jira.getComponent(IssueService.class);
        IssueInputParameters parameters = issueService.newIssueInputParameters();
        JSONObject request = new JSONObject(body);
        JSONObject fields = request.optJSONObject("fields") == null ? new JSONObject() : request.getJSONObject("fields");
        JSONObject errors = new JSONObject();
        JSONArray errorMessages = new JSONArray();
        for (String fieldId : fields.keySet()) {
            Object value = fields.get(fieldId);
            // A value under fields goes to the input parameters as its string form, not through
            // the field type's REST handler as a set operation as in Jira.
            parameters.addCustomFieldValue(fieldId, value == JSONObject.NULL ? null : value.toString());
        }
        JSONObject update = request.optJSONObject("update") == null ? new JSONObject() : request.getJSONObject("update");
        for (String fieldId : update.keySet()) {
            CustomField field = jira.getCustomField(fieldId);
            RestFieldOperationsHandler handler = field != null && field.getCustomFieldType() instanceof RestCustomFieldTypeOperations
                    ? ((RestCustomFieldTypeOperations) field.getCustomFieldType()).getRestFieldOperation(field) : null;
            List<FieldOperationHolder> operations = new ArrayList<FieldOperationHolder>();
            for (Object operation : update.getJSONArray(fieldId)) {
                String name = ((JSONObject) operation).keys().next();
                Object data = ((JSONObject) operation).get(name);
                operations.add(new FieldOperationHolder(name, new JsonData(data == JSONObject.NULL ? null : data)));
            }
            if (handler == null || !handler.getSupportedOperations().contains(operations.get(0).getOperation())) {
                errors.put(fieldId, "Field '" + fieldId + "' does not support operation '" + operations.get(0).getOperation() + "'");
                continue;
            }
            ErrorCollection handlerErrors = handler.updateIssueInputParameters(issue, issue, fieldId, parameters, operations);
            for (Map.Entry<String, String> error : handlerErrors.getErrors().entrySet()) {
                errors.put(error.getKey(), error.getValue());
            }
        }
        if (errors.isEmpty()) {
            IssueService.UpdateValidationResult result = issueService.validateUpdate(jira.getLoggedInUser(), issue.getId(), parameters);
            for (Map.Entry<String, String> error : result.getErrorCollection().getErrors().entrySet()) {
                errors.put(error.getKey(), error.getValue());
            }
            result.getErrorCollection().getErrorMessages().forEach(errorMessages::put);
            issueService.update(jira.getLoggedInUser(), result);
        }
        JSONObject answer = new JSONObject().put("errorMessages", errorMessages).put("errors", errors);
        boolean failed = !errors.isEmpty() || !errorMessages.isEmpty();
        if (response != null) {
            write(response, failed ? 400 : 204, "application/json", failed ? answer.toString() : "");
        }
        return answer;
    }

    private void report(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String key = request.getParameter("reportKey");
        AbstractReport report = key == null ? null : plugin.reports.get(key.substring(key.indexOf(':') + 1));
        if (report == null) {
            write(response, 404, "text/plain", "No report " + key);
            return;
        }
        write(response, 200, "text/html", report.generateReportHtml(new ProjectActionSupport(), request.getParameterMap()));
    }

    private static String body(HttpServletRequest request) throws IOException {
        return new String(readAll(request.getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void write(HttpServletResponse response, int status, String contentType, String text) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType + ";charset=UTF-8");
        response.getWriter().write(text);
    }
}
