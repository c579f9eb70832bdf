/*
 * Checks the upgrade tasks by starting a new host for each test on sample data changed for that
 * case, then reading what the tasks left behind. Results are read from entity properties, custom
 * fields and configuration managers built on the host's ActiveObjects. Legacy plugin settings
 * become issue type, project and issue properties, and old issue type properties move into the
 * global configuration. A missing container link field is created and locked. The task helper
 * returns the instance the host ran at start, while upgrade builds a new one from the components
 * registered at that moment, so a test can swap in a failing or empty service first.
 */
package misaza.plugins.upgradeTask;

import misaza.plugins.configuration.DetailViewLayoutManager;
import misaza.plugins.configuration.GlobalConfigurationManager;
import misaza.plugins.customfields.ContainerLinkSearcher;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.ofbiz.core.entity.GenericEntityException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import standin.Host;
import standin.PluginLoader;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The upgrade tasks, each run by the host at start on data made for it. */
public class UpgradeTasksTest {
    /**
     * Key prefix of the legacy plugin settings written into the sample data.
     */
    private static final String PREFIX = "misaza.plugins.epicSumUp.";

    private static String property(Host host, EntityPropertyService<?> service, long entityId, String key) {
        // Reads a property with no user given; an absent property gives null.
        EntityPropertyService.PropertyResult result = service.getProperty(null, entityId, key);
        return result.getEntityProperty().isEmpty() ? null : result.getEntityProperty().get().getValue();
    }

    private static PluginUpgradeTask task(Host host, Class<?> type) {
        // Finds the task of the given type among those the host's plugin holds. Without one, the
        // test fails with an AssertionError naming the type.
        for (PluginUpgradeTask task : host.plugin.upgradeTasks) {
            if (type.isInstance(task)) {
                return task;
            }
        }
        throw new AssertionError(type);
    }

    /** A task created by the host's injection from the components registered now, and run. */
    private static Collection<Message> upgrade(Host host, Class<?> type) throws Exception {
        return ((PluginUpgradeTask) PluginLoader.create(host.jira, type)).doUpgrade();
    }

    private static JSONObject dataWith(JSONObject pluginSettings, JSONArray entityProperties) throws Exception {
        // Replaces the sample data's legacy plugin settings and entity properties, so each test
        // starts from exactly the state it needs.
        JSONObject data = TestJira.sampleData();
        data.put("pluginSettings", pluginSettings);
        data.put("entityProperties", entityProperties);
        return data;
    }

    @Test
    public void legacySettingsBecomeEntityProperties() throws Exception {
        // Legacy global keys, which the task maps onto the issue type settings checked below. For
        // example, useNextHighestConfig false becomes customizeSettings true, and
        // fieldIdForProgress issueCount becomes progressDefiningField completedIssues.
        JSONObject global = new JSONObject().put(PREFIX + "useNextHighestConfig", "false").put(PREFIX + "showDefaultTimeBox", "true")
                .put(PREFIX + "fieldIdForProgress", "issueCount").put(PREFIX + "showTimeRow", "true")
                .put(PREFIX + "includeEpicForTime", "false").put(PREFIX + "includeSubTasksForTime", "true")
                .put(PREFIX + "ignoreRemainingTimeForClosedIssues", "true").put(PREFIX + "timeBudgetField", "customfield_10005")
                .put(PREFIX + "displayTimeFormat", "days").put(PREFIX + "displayTimeIssuePanelComponents", "logged_time_estimated_remaining")
                .put(PREFIX + "showIssueCount", "true").put(PREFIX + "includeEpicForIssueCount", "true")
                .put(PREFIX + "showStoryPoints", "true").put(PREFIX + "additionalDisplayingFields", new JSONArray().put("customfield_10006"))
                .put(PREFIX + "showAttachments", "true");
        // Project 10000 and epic 10100 carry their own overrides, while project 10001 has none.
        JSONObject settings = new JSONObject().put("global", global)
                .put("project_10000", new JSONObject().put(PREFIX + "useNextHighestConfig", "true").put(PREFIX + "showIssueCount", "true"))
                .put("epic_10100", new JSONObject().put(PREFIX + "fieldIdForProgress", "storyPoints").put(PREFIX + "showTimeRow", "false"));
        Host host = TestJira.start(dataWith(settings, new JSONArray()), false);

        // Both sides are parsed and printed again, so the comparison ignores the key order of the
        // stored text.
        assertEquals(new JSONObject("{\"customizeSettings\":true,\"showJiraTimetracking\":true,\"progressDefiningField\":\"completedIssues\","
                + "\"panelFields\":[{\"fieldId\":\"time\",\"includeEpic\":false,\"includeSubTasks\":true,\"ignoreRemainingTimeForClosedIssues\":true,"
                + "\"timeBudgetField\":\"customfield_10005\",\"timeUnit\":\"days\",\"timeFormat\":\"logged_estimated_remaining\"},"
                + "{\"fieldId\":\"completedIssues\",\"includeEpic\":true},{\"fieldId\":\"customfield_10002\"},"
                + "{\"fieldId\":\"customfield_10006\",\"includeEpic\":true,\"includeSubTasks\":true},"
                + "{\"fieldId\":\"attachments\",\"includeEpic\":true,\"includeSubTasks\":true}]}").toString(),
                new JSONObject(property(host, host.jira.getComponent(IssueTypePropertyService.class), 10000, "misaza-esu-settings")).toString());
        // The issue panel flag is stored apart from the settings, as the text "true".
        assertEquals("true", property(host, host.jira.getComponent(IssueTypePropertyService.class), 10000, "misazaEsuShowIssuePanel"));
        // useNextHighestConfig true becomes customizeSettings false, and showIssueCount adds the
        // completedIssues panel field. This is compared as raw text, so the stored key order
        // matters.
        assertEquals("{\"customizeSettings\":false,\"panelFields\":[{\"fieldId\":\"completedIssues\"}]}",
                property(host, host.jira.getComponent(ProjectPropertyService.class), 10000, "misaza-esu-settings"));
        // A project with no legacy settings gets no property at all.
        assertNull(property(host, host.jira.getComponent(ProjectPropertyService.class), 10001, "misaza-esu-settings"));
        // storyPoints maps to customfield_10002, and showTimeRow false adds no panel field,
        // leaving only the progress field.
        assertEquals("{\"progressDefiningField\":\"customfield_10002\"}",
                property(host, host.jira.getComponent(IssuePropertyService.class), 10100, "misaza-esu-settings"));
    }

    @Test
    public void withoutLegacyGlobalSettingsTheDefaultsAreStored() throws Exception {
        Host host = TestJira.start(dataWith(new JSONObject(), new JSONArray()), false);
        JSONObject stored = new JSONObject(property(host, host.jira.getComponent(IssueTypePropertyService.class), 10000, "misaza-esu-settings"));

        assertFalse(stored.getBoolean("showJiraTimetracking"));
        List<String> fields = new ArrayList<String>();
        for (Object field : stored.getJSONArray("panelFields")) {
            fields.add(((JSONObject) field).getString("fieldId"));
        }
        // With no legacy global settings, the stored defaults turn time tracking off and list
        // these four panel fields in this order.
        assertEquals("[time, completedIssues, customfield_10002, attachments]", fields.toString());
    }

    @Test
    public void settingsTaskWantsASignedInUser() throws Exception {
        Host host = TestJira.start(dataWith(new JSONObject(), new JSONArray()), false);
        TestJira.signIn(host, null);
        // Reruns the instance made at start after signing out, so the refusal comes from the
        // missing user.
        Collection<Message> messages = task(host, UpgradeTaskEpicIssueType.class).doUpgrade();

        assertEquals("You must be logged in.", messages.iterator().next().getKey());
    }

    @Test
    public void withoutAnEpicIssueTypeTheSettingsTasksStop() throws Exception {
        Host host = TestJira.start(dataWith(new JSONObject(), new JSONArray()), false);
        TestJira.signIn(host, "admin");
        // The replacement service answers success with no value, which the tasks read as having no
        // epic issue type.
        host.jira.register(ManagedIssueTypesService.class, () -> ServiceOutcomeImpl.ok(null));

        // upgrade builds new task instances, so both pick up the replacement registered just
        // above.
        assertEquals("The settings could not be migrated: Jira Software is not installed.",
                upgrade(host, UpgradeTaskEpicIssueType.class).iterator().next().getKey());
        // The global configuration task stops without any messages when there is no epic issue
        // type.
        assertTrue(upgrade(host, UpgradeTaskMigrateGlobalConfiguration.class).isEmpty());
    }

    private static List<CustomField> containerLinkFields(Host host) {
        List<CustomField> fields = new ArrayList<CustomField>();
        for (CustomField field : host.jira.getComponent(CustomFieldManager.class).getCustomFieldObjects()) {
            // Matches by custom field type key, so a field of any name or id counts.
            if (field.getCustomFieldType().getKey().equals("misaza.plugins.epicSumUp:epic-sum-up-container-link")) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean locked(Host host, CustomField field) {
        return host.jira.getComponent(ManagedConfigurationItemService.class).getManagedCustomField(field)
                .getConfigurationItemAccessLevel() == ConfigurationItemAccessLevel.LOCKED;
    }

    @Test
    public void containerLinkFieldIsCreatedAndLockedWhenMissing() throws Exception {
        JSONObject data = TestJira.sampleData();
        // Drops entry 3 of the sample custom fields and every issue's customfield_10004 value, so
        // the host starts with no container link field.
        data.getJSONArray("customFields").remove(3);
        for (Object issue : data.getJSONArray("issues")) {
            JSONObject fields = ((JSONObject) issue).optJSONObject("fields");
            if (fields != null) {
                fields.remove("customfield_10004");
            }
        }
        Host host = TestJira.start(data, false);
        CustomField created = containerLinkFields(host).get(0);

        assertEquals(1, containerLinkFields(host).size());
        assertEquals("Container Link", created.getName());
        assertTrue(created.getCustomFieldSearcher() instanceof ContainerLinkSearcher);
        // The created field also gets a German name translation.
        assertEquals("Container Verknüpfung", host.jira.getComponent(TranslationManager.class).getCustomFieldNameTranslation(created, new Locale("de", "DE")));
        assertTrue(locked(host, created));

        final CustomFieldManager fields = host.jira.getComponent(CustomFieldManager.class);
        // The proxy makes createCustomField fail and getCustomFieldObjects answer no fields, so
        // the task believes the field is missing and tries to create it. Every other call goes to
        // the original manager captured above, not back into the proxy.
        host.jira.register(CustomFieldManager.class, (CustomFieldManager) Proxy.newProxyInstance(CustomFieldManager.class.getClassLoader(),
                new Class<?>[]{CustomFieldManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createCustomField")) {
                        throw new GenericEntityException();
                    }
                    return method.getName().equals("getCustomFieldObjects") ? new ArrayList<CustomField>() : method.invoke(fields, args);
                }));
        // The failed creation is reported as a message rather than thrown.
        assertEquals("The Container Link field could not be created. See the log for details.",
                upgrade(host, UpgradeTaskCreateContainerLinkCustomfield.class).iterator().next().getKey());
    }

    @Test
    public void existingContainerLinkFieldsAreLockedAndNoneIsCreated() throws Exception {
        Host host = TestJira.start(false);

        assertEquals(1, containerLinkFields(host).size());
        // The sample data's own field 10004 is kept and locked, and no second one is created.
        assertEquals(Long.valueOf(10004), containerLinkFields(host).get(0).getIdAsLong());
        assertTrue(locked(host, containerLinkFields(host).get(0)));
    }

    private static JSONObject typeProperty(long id, String key, Object value) {
        // Builds one entity property record in the form used by the sample data's entityProperties
        // array.
        return new JSONObject().put("entity", "IssueTypeProperty").put("entityId", id).put("key", key).put("value", value);
    }

    @Test
    public void issueTypeSettingsMoveIntoTheStoredGlobalSettings() throws Exception {
        // Issue type 10001 is marked as holding the global configuration, so its settings, default
        // permission schema and layouts are migrated. Issue type 10004 is marked as a container
        // type.
        JSONArray properties = new JSONArray()
                .put(typeProperty(10001, "misazaEsuUsedForGlobalConfiguration", true))
                .put(typeProperty(10001, "misaza-esu-settings", new JSONObject("{\"containerSelctorJQLFilter\":\"project = ESU\",\"allowContainerInContainer\":true}")))
                .put(typeProperty(10001, "misaza-esu-permission-schema-default", new JSONObject("{\"read\":\"all\"}")))
                .put(typeProperty(10001, "misaza-esu-custom-column-layouts", new JSONArray("[{\"name\":\"Mine\",\"columns\":[\"summary\"]}]")))
                .put(typeProperty(10004, "misaza-esu-issuetype-is-container", true))
                .put(new JSONObject("{\"entity\":\"ProjectProperty\",\"entityId\":10001,\"key\":\"misaza-esu-settings\",\"value\":{\"containerSelctorJQLFilter\":\"project = OTH\"}}"))
                .put(new JSONObject("{\"entity\":\"ProjectProperty\",\"entityId\":10000,\"key\":\"misaza-esu-settings\",\"value\":{\"customizeSettings\":false}}"));
        Host host = TestJira.start(dataWith(new JSONObject(), properties), false);
        ActiveObjects activeObjects = host.jira.getComponent(ActiveObjects.class);
        // A manager built directly on the host's ActiveObjects reads what the migration stored.
        GlobalConfigurationManager global = new GlobalConfigurationManager(activeObjects);

        // The key containerSelctorJQLFilter is stored as containerSelectorJQLFilter, and the
        // default permission schema is folded into the global settings as permissionSchema.
        assertEquals(new JSONObject("{\"allowContainerInContainer\":true,\"containerSelectorJQLFilter\":\"project = ESU\",\"permissionSchema\":{\"read\":\"all\"}}").toString(),
                new JSONObject(global.getGlobalSettings()).toString());
        // The container mark on issue type 10004 becomes the stored container type list.
        assertEquals("10004", global.getContainerIssueTypeIds()[0]);
        assertEquals("10000", global.getSummaryPanelIssueTypeIds()[0]);
        assertEquals(new JSONArray("[{\"name\":\"Mine\",\"columns\":[\"summary\"]}]").toString(), new DetailViewLayoutManager(activeObjects).getColumnLayoutsAsJSON().toString());
        // Project settings are rewritten in place under the renamed key, while project 10000,
        // which has no old key, stays as it was.
        assertEquals("{\"containerSelectorJQLFilter\":\"project = OTH\"}", property(host, host.jira.getComponent(ProjectPropertyService.class), 10001, "misaza-esu-settings"));
        assertEquals("{\"customizeSettings\":false}", property(host, host.jira.getComponent(ProjectPropertyService.class), 10000, "misaza-esu-settings"));

        // At server start no user is signed in; the task still runs through.
        host.jira.getComponent(JsonEntityPropertyManager.class).put(null, "ProjectProperty", 10000, "misaza-esu-settings", "{\"containerSelctorJQLFilter\":\"type = Epic\"}", null, false);
        TestJira.signIn(host, null);
        // Reruns the instance made at start; it must answer no messages and still rename the key
        // written just above.
        assertTrue(task(host, UpgradeTaskMigrateGlobalConfiguration.class).doUpgrade().isEmpty());
        assertEquals("{\"containerSelectorJQLFilter\":\"type = Epic\"}", property(host, host.jira.getComponent(ProjectPropertyService.class), 10000, "misaza-esu-settings"));
    }

    @Test
    public void withoutGlobalSettingsNothingIsSaved() throws Exception {
        // The marker alone, with no misaza-esu-settings property on issue type 10001, leaves no
        // global settings stored, so getGlobalSettings answers null.
        Host host = TestJira.start(dataWith(new JSONObject(), new JSONArray().put(typeProperty(10001, "misazaEsuUsedForGlobalConfiguration", true))), false);

        assertNull(new GlobalConfigurationManager(host.jira.getComponent(ActiveObjects.class)).getGlobalSettings());
    }
}
