package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the stand-in Jira with the plugin for a test: the sample data, or the sample data changed
 * by the test. Only here may a test hand in a licensed PluginLicenseManager.
 */
public final class TestJira {
    private TestJira() {
    }

    public static JSONObject sampleData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/sample.json")), StandardCharsets.UTF_8));
    }

    public static Host start(boolean licensed) throws Exception {
        return start(sampleData(), licensed);
    }

    public static Host start(JSONObject data, boolean licensed) throws Exception {
        Host host = new Host();
        if (licensed) {
            host.jira.register(PluginLicenseManager.class, new PluginLicenseManager() {
                public Option<PluginLicense> getLicense() {
                    return Option.<PluginLicense>some(new PluginLicense() {
                        public boolean isValid() {
                            return true;
                        }

                        public Option<String> getSupportEntitlementNumber() {
                            return Option.some("SEN-4711");
                        }
                    });
                }

                public String getPluginKey() {
                    return PluginLoader.pluginKey;
                }
            });
        }
        return host.start(data);
    }

    /** The plugin's REST resource at the path, as the host created it. */
    public static <T> T resource(Host host, String path, Class<T> type) {
        return type.cast(host.plugin.restResources.get(path));
    }

    /** A request body bound to its class, as the host binds it. */
    public static <T> T body(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /** The class created by the host's injection, but over empty ActiveObjects storage. */
    public static <T> T withEmptyStorage(Host host, Class<T> type) {
        Jira jira = host.jira;
        Object storage = jira.components.get(com.atlassian.activeobjects.external.ActiveObjects.class);
        jira.register(com.atlassian.activeobjects.external.ActiveObjects.class, new ActiveObjectsImpl());
        try {
            return type.cast(PluginLoader.create(jira, type));
        } finally {
            jira.components.put(com.atlassian.activeobjects.external.ActiveObjects.class, storage);
        }
    }

    /** Removes an issue from the stand-in Jira, as a deletion would. */
    public static void delete(Host host, String key) {
        host.jira.issues.remove(host.jira.getIssue(key).getId());
    }

    /** The keys of the issues Jira's search finds for the JQL, as the signed-in user. */
    public static java.util.List<String> search(Host host, String jql) throws Exception {
        java.util.List<String> keys = new java.util.ArrayList<String>();
        for (com.atlassian.jira.issue.Issue issue : host.jira.getComponent(com.atlassian.jira.bc.issue.search.SearchService.class).search(
                host.jira.getLoggedInUser(), host.jira.getComponent(com.atlassian.jira.jql.parser.JqlQueryParser.class).parseQuery(jql),
                com.atlassian.jira.web.bean.PagerFilter.getUnlimitedFilter()).getResults()) {
            keys.add(issue.getKey());
        }
        return keys;
    }

    /** Puts an equal new instance of the epic issue type in Jira's place, as a reload of its issue type cache would. */
    public static void reloadEpicIssueType(Host host) {
        Model.IssueTypeImpl epic = host.jira.issueTypes.get(host.jira.epicIssueTypeId);
        host.jira.issueTypes.put(epic.id, new Model.IssueTypeImpl(epic.id, epic.name, epic.subTask, epic.iconUrl));
    }

    public static void signIn(Host host, String userName) {
        host.jira.setLoggedInUser(userName);
    }
}
