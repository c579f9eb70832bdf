// Stand-in Jira host: the in-memory Jira. It holds the data loaded from the JSON data file and the
// registered components, and is the ComponentAccessor's worker, so the plugin and ComponentAccessor
// get the same instances.
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Jira implements ComponentAccessor.Worker {
    final Map<Class<?>, Object> components = new LinkedHashMap<Class<?>, Object>();
    final Map<String, String> applicationProperties = new HashMap<String, String>();
    final Map<String, Model.User> users = new LinkedHashMap<String, Model.User>();
    final Map<Long, Model.ProjectImpl> projects = new LinkedHashMap<Long, Model.ProjectImpl>();
    final Map<String, Model.IssueTypeImpl> issueTypes = new LinkedHashMap<String, Model.IssueTypeImpl>();
    final Map<String, Status> statuses = new LinkedHashMap<String, Status>();
    final Map<String, Model.Named> resolutions = new LinkedHashMap<String, Model.Named>();
    final Map<String, Model.Named> priorities = new LinkedHashMap<String, Model.Named>();
    final Map<Long, Model.LongNamed> projectComponents = new LinkedHashMap<Long, Model.LongNamed>();
    final Map<Long, Model.LongNamed> securityLevels = new LinkedHashMap<Long, Model.LongNamed>();
    final Map<Long, Version> versions = new LinkedHashMap<Long, Version>();
    final Map<Long, IssueImpl> issues = new LinkedHashMap<Long, IssueImpl>();
    final Map<String, CustomField> customFields = new LinkedHashMap<String, CustomField>();
    final Map<String, CustomFieldType> customFieldTypes = new LinkedHashMap<String, CustomFieldType>();
    final Map<String, Class<?>> customFieldSearchers = new LinkedHashMap<String, Class<?>>();
    final Map<Long, List<Model.CommentImpl>> comments = new HashMap<Long, List<Model.CommentImpl>>();
    final Map<Long, List<com.atlassian.jira.issue.attachment.Attachment>> attachments = new HashMap<Long, List<com.atlassian.jira.issue.attachment.Attachment>>();
    final List<Model.Property> properties = new ArrayList<Model.Property>();
    final Map<String, Map<String, Object>> pluginSettings = new HashMap<String, Map<String, Object>>();
    final Map<String, Map<Long, List<Object>>> customFieldValues = new HashMap<String, Map<Long, List<Object>>>();
    String epicIssueTypeId;
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<ApplicationUser>();
    private long nextId = 90000;

    public Jira() {
        applicationProperties.put("jira.baseurl", "http://localhost:8080");
        applicationProperties.put("jira.timetracking.hours.per.day", "8");
        applicationProperties.put("jira.timetracking.days.per.week", "5");
        applicationProperties.put("jira.timetracking.default.unit", "minute");
        Services.register(this);
        ComponentAccessor.initialiseWorker(this);
    }

    public <T> T getComponent(Class<T> componentClass) {
        Object component = components.get(componentClass);
        if (component == null) {
            for (Object candidate : components.values()) {
                if (componentClass.isInstance(candidate)) {
                    return componentClass.cast(candidate);
                }
            }
        }
        return componentClass.cast(component);
    }

    public <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public <T> void register(Class<T> type, T component) {
        components.put(type, component);
    }

    long nextId() {
        return nextId++;
    }

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    /** Signs the user in for the current thread; null signs out. */
    public void setLoggedInUser(String userName) {
        loggedInUser.set(userName == null ? null : users.get(userName));
    }

    void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    public Model.User getUser(String name) {
        // User names are matched exactly, case included, where Jira looks users up by name
        // ignoring case. An unknown name gives null.
        return name == null ? null : users.get(name);
    }

    public IssueImpl getIssue(String keyOrId) {
        for (IssueImpl issue : issues.values()) {
            if (issue.key.equalsIgnoreCase(keyOrId) || issue.id.toString().equals(keyOrId)) {
                return issue;
            }
        }
        return null;
    }

    public CustomField getCustomField(String idOrName) {
        for (CustomField field : customFields.values()) {
            if (field.getId().equalsIgnoreCase(idOrName) || field.getName().equalsIgnoreCase(idOrName)
                    || ("cf[" + field.getIdAsLong() + "]").equalsIgnoreCase(idOrName.replace(" ", ""))) {
                return field;
            }
        }
        return null;
    }

    public IssueType getEpicIssueType() {
        return issueTypes.get(epicIssueTypeId);
    }

    /** Users, projects, issue types, statuses and the other things custom fields and plugins rely on. */
    public void loadBaseData(JSONObject data) {
        JSONObject appProperties = data.optJSONObject("applicationProperties");
        if (appProperties != null) {
            for (String key : appProperties.keySet()) {
                applicationProperties.put(key, appProperties.get(key).toString());
            }
        }
        for (JSONObject user : objects(data, "users")) {
            users.put(user.getString("name"), new Model.User(user.getString("name"),
                    user.optString("displayName", user.getString("name")), user.optBoolean("systemAdmin")));
        }
        for (JSONObject project : objects(data, "projects")) {
            Model.ProjectImpl impl = new Model.ProjectImpl(project.getLong("id"), project.getString("key"), project.getString("name"));
            for (Object admin : project.optJSONArray("admins") == null ? new JSONArray() : project.getJSONArray("admins")) {
                impl.admins.add(admin.toString());
            }
            for (Object member : project.optJSONArray("members") == null ? new JSONArray() : project.getJSONArray("members")) {
                impl.members.add(member.toString());
            }
            projects.put(impl.id, impl);
        }
        for (JSONObject type : objects(data, "issueTypes")) {
            String id = type.get("id").toString();
            issueTypes.put(id, new Model.IssueTypeImpl(id, type.getString("name"), type.optBoolean("subtask"),
                    applicationProperties.get("jira.baseurl") + "/images/icons/issuetypes/" + type.getString("name").toLowerCase() + ".svg"));
            if (type.optBoolean("epic")) {
                epicIssueTypeId = id;
            }
        }
        Map<String, Model.StatusCategoryImpl> categories = new HashMap<String, Model.StatusCategoryImpl>();
        categories.put("new", new Model.StatusCategoryImpl(2L, "new", "blue-gray", "To Do"));
        categories.put("indeterminate", new Model.StatusCategoryImpl(4L, "indeterminate", "yellow", "In Progress"));
        categories.put("done", new Model.StatusCategoryImpl(3L, "done", "green", "Done"));
        for (JSONObject status : objects(data, "statuses")) {
            String id = status.get("id").toString();
            statuses.put(id, new Model.Named(id, status.getString("name"), null, categories.get(status.optString("category", "new"))));
        }
        named(data, "resolutions", resolutions, null);
        named(data, "priorities", priorities, "/images/icons/priorities/");
        for (JSONObject component : objects(data, "components")) {
            projectComponents.put(component.getLong("id"), new Model.LongNamed(component.getLong("id"), component.getString("name")));
        }
        for (JSONObject level : objects(data, "securityLevels")) {
            securityLevels.put(level.getLong("id"), new Model.LongNamed(level.getLong("id"), level.getString("name")));
        }
        for (JSONObject version : objects(data, "versions")) {
            versions.put(version.getLong("id"), new Model.VersionImpl(version.getLong("id"), version.getString("name"),
                    version.optBoolean("archived"), version.optBoolean("released"), date(version.optString("releaseDate", null))));
        }
        for (JSONObject issue : objects(data, "issues")) {
            IssueImpl impl = new IssueImpl(this);
            impl.id = issue.getLong("id");
            impl.key = issue.getString("key");
            issues.put(impl.id, impl);
        }
        for (JSONObject issue : objects(data, "issues")) {
            readIssue(issues.get(issue.getLong("id")), issue);
        }
    }

    private void readIssue(IssueImpl impl, JSONObject issue) {
        impl.summary = issue.optString("summary", impl.key);
        impl.project = projects.get(issue.getLong("project"));
        impl.issueType = issueTypes.get(issue.get("type").toString());
        impl.status = statuses.get(issue.optString("status", statuses.keySet().iterator().next()));
        impl.resolution = resolutions.get(issue.optString("resolution", ""));
        impl.resolutionDate = date(issue.optString("resolutionDate", null));
        impl.created = date(issue.optString("created", "2026-01-01T09:00:00"));
        impl.updated = date(issue.optString("updated", issue.optString("created", "2026-01-01T09:00:00")));
        impl.dueDate = date(issue.optString("dueDate", null));
        IssueImpl parent = issue.has("parent") ? getIssue(issue.getString("parent")) : null;
        impl.parentId = parent == null ? null : parent.id;
        impl.assignee = getUser(issue.optString("assignee", null));
        impl.reporter = getUser(issue.optString("reporter", null));
        impl.creator = getUser(issue.optString("creator", issue.optString("reporter", null)));
        impl.timeSpent = issue.has("timeSpent") ? issue.getLong("timeSpent") : null;
        impl.originalEstimate = issue.has("originalEstimate") ? issue.getLong("originalEstimate") : null;
        impl.estimate = issue.has("estimate") ? issue.getLong("estimate") : null;
        impl.priority = priorities.get(issue.optString("priority", ""));
        impl.securityLevelId = issue.has("securityLevel") ? issue.getLong("securityLevel") : null;
        for (Object label : array(issue, "labels")) {
            impl.labels.add(new Label(nextId(), impl.id, label.toString()));
        }
        for (Object version : array(issue, "fixVersions")) {
            impl.fixVersions.add(versions.get(Long.valueOf(version.toString())));
        }
        for (Object version : array(issue, "versions")) {
            impl.affectedVersions.add(versions.get(Long.valueOf(version.toString())));
        }
        for (Object component : array(issue, "components")) {
            impl.components.add(projectComponents.get(Long.valueOf(component.toString())));
        }
        List<Model.CommentImpl> issueComments = new ArrayList<Model.CommentImpl>();
        for (Object comment : array(issue, "comments")) {
            JSONObject json = (JSONObject) comment;
            issueComments.add(new Model.CommentImpl(getUser(json.optString("author", null)),
                    date(json.optString("created", "2026-01-02T09:00:00")), json.getString("body"), json.optString("roleLevel", null)));
        }
        comments.put(impl.id, issueComments);
        List<com.atlassian.jira.issue.attachment.Attachment> issueAttachments = new ArrayList<com.atlassian.jira.issue.attachment.Attachment>();
        for (Object attachment : array(issue, "attachments")) {
            JSONObject json = (JSONObject) attachment;
            issueAttachments.add(new com.atlassian.jira.issue.attachment.Attachment(json.getLong("id"), json.getString("filename"),
                    json.optString("mimeType", "application/octet-stream"), date(json.optString("created", "2026-01-02T09:00:00")),
                    json.optLong("size")));
        }
        attachments.put(impl.id, issueAttachments);
    }

    /** Custom fields with their values, entity properties and legacy plugin settings; after the plugin is loaded. */
    public void loadFieldsAndSettings(JSONObject data) {
        for (JSONObject field : objects(data, "customFields")) {
            CustomFieldType type = customFieldTypes.get(field.getString("type"));
            if (type == null) {
                type = Services.builtInType(this, field.getString("type"));
            }
            String searcherKey = field.optString("searcher", null);
            addCustomField(field.getLong("id"), field.getString("name"), type, searcherKey == null ? null : newSearcher(searcherKey));
        }
        for (JSONObject issue : objects(data, "issues")) {
            JSONObject values = issue.optJSONObject("fields");
            if (values == null) {
                continue;
            }
            for (String fieldId : values.keySet()) {
                Object value = values.get(fieldId);
                // Each field holds at most one value per issue: a JSON array is kept as its JSON
                // text rather than as separate values. Numbers become Double, as Jira's number
                // fields hold them.
                storeValue(getCustomField(fieldId), issue.getLong("id"), value instanceof Number ? (Object) ((Number) value).doubleValue() : value.toString());
            }
        }
        for (JSONObject property : objects(data, "entityProperties")) {
            properties.add(new Model.Property(nextId(), property.getString("entity"), property.getLong("entityId"),
                    property.getString("key"), property.get("value").toString()));
        }
        JSONObject settings = data.optJSONObject("pluginSettings");
        if (settings != null) {
            for (String settingsKey : settings.keySet()) {
                Map<String, Object> values = new HashMap<String, Object>();
                JSONObject json = settings.getJSONObject(settingsKey);
                for (String key : json.keySet()) {
                    Object value = json.get(key);
                    if (value instanceof JSONArray) {
                        List<String> list = new ArrayList<String>();
                        for (Object item : (JSONArray) value) {
                            list.add(item.toString());
                        }
                        value = new ArrayList<String>(list);
                    }
                    // Every setting ends up a String or a list of strings: numbers and booleans
                    // are stored as text and a nested JSON object as its JSON text. SAL's
                    // PluginSettings would also hold a Map or Properties.
                    values.put(key, value instanceof String || value instanceof ArrayList ? value : value.toString());
                }
                pluginSettings.put(settingsKey, values);
            }
        }
    }

    CustomFieldSearcher newSearcher(String key) {
        Class<?> searcherClass = customFieldSearchers.get(key);
        if (searcherClass == null) {
            return null;
        }
        CustomFieldSearcher searcher = (CustomFieldSearcher) PluginLoader.create(this, searcherClass);
        // The searcher is initialised with a newly made descriptor rather than the module's own
        // descriptor from the plugin, which is what Jira passes to init.
        searcher.init(new com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor());
        return searcher;
    }

    CustomField addCustomField(Long id, String name, CustomFieldType type, CustomFieldSearcher searcher) {
        String key = type.getKey();
        // Only user pickers get schema type user and number fields get number. Every other type is
        // described as string, where Jira gives types such as option, date or array.
        String schema = key.endsWith(":userpicker") ? "user" : type instanceof com.atlassian.jira.issue.customfields.impl.NumberCFType ? "number" : "string";
        CustomField field = new Model.CustomFieldImpl(id, name, type, searcher, new JsonType(schema, null));
        if (searcher != null) {
            searcher.init(field);
        }
        customFields.put(field.getId(), field);
        return field;
    }

    void storeValue(CustomField field, Long issueId, Object value) {
        Map<Long, List<Object>> values = customFieldValues.get(field.getId());
        if (values == null) {
            values = new HashMap<Long, List<Object>>();
            customFieldValues.put(field.getId(), values);
        }
        List<Object> list = new ArrayList<Object>();
        if (value != null) {
            list.add(value);
        }
        values.put(issueId, list);
    }

    List<Object> storedValues(CustomField field, Long issueId) {
        Map<Long, List<Object>> values = customFieldValues.get(field.getId());
        List<Object> list = values == null ? null : values.get(issueId);
        return list == null ? new ArrayList<Object>() : list;
    }

    static Timestamp date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text.replace('T', ' '));
    }

    static List<JSONObject> objects(JSONObject data, String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Object item : array(data, key)) {
            list.add((JSONObject) item);
        }
        return list;
    }

    static JSONArray array(JSONObject data, String key) {
        JSONArray array = data.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private void named(JSONObject data, String key, Map<String, Model.Named> target, String iconPath) {
        for (JSONObject item : objects(data, key)) {
            String id = item.get("id").toString();
            target.put(id, new Model.Named(id, item.getString("name"), iconPath == null ? null : iconPath + item.getString("name").toLowerCase() + ".svg", null));
        }
    }
}
