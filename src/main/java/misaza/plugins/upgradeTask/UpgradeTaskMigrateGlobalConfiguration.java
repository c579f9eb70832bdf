package misaza.plugins.upgradeTask;

import misaza.plugins.configuration.DetailViewLayoutManager;
import misaza.plugins.configuration.GlobalConfigurationManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyHelper;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This upgrade taks migrates the old global settings to the new global settings.
 */

public class UpgradeTaskMigrateGlobalConfiguration implements PluginUpgradeTask {
    private PluginLicenseManager                    pluginLicenseManager;
    private GlobalConfigurationManager              globalConfigurationManager;
    private DetailViewLayoutManager                 detailViewLayoutManager;
    private JsonEntityPropertyManager               jsonEntityPropertyManager;
    private EntityPropertyHelper<Project>           projectPropertyHelper;
    private final ManagedIssueTypesService          managedIssueTypesService;

    public UpgradeTaskMigrateGlobalConfiguration(PluginLicenseManager pluginLicenseManager, ActiveObjects activeObjects, JsonEntityPropertyManager jsonEntityPropertyManager, ManagedIssueTypesService managedIssueTypesService) throws ClassNotFoundException {
        this.pluginLicenseManager = pluginLicenseManager;
        this.jsonEntityPropertyManager = jsonEntityPropertyManager;
        // The helper is looked up by class name at runtime. If that class cannot be loaded,
        // ClassNotFoundException comes out of the constructor.
        projectPropertyHelper = (EntityPropertyHelper)ComponentAccessor.getComponent(Class.forName("com.atlassian.jira.bc.project.property.ProjectPropertyHelper"));

        globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
        detailViewLayoutManager = new DetailViewLayoutManager(activeObjects);

        this.managedIssueTypesService = managedIssueTypesService;
    }

    @Override
    public int getBuildNumber() {
        // SAL runs this task only when the stored build number of the plugin is lower than this
        // value, so it must stay above the numbers of earlier tasks.
        return 15;
    }

    @Override
    public String getPluginKey()
    {
        return pluginLicenseManager.getPluginKey();
    }

    @Override
    public String getShortDescription()
    {
        return "This upgrade task takes the global settings that are stored as issuetype properties and converts it to a single config object which is stored as an Active Object.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Get currently logged in User
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // The user only goes with the corrected project properties that are written back; at
        // server start there is none, and they are written without one.

        // Get the issuetype that was chosen to store the global settings
        Long globalIssueTypeId = getGlobalSettingIssueTypeId();

        // Get existing global settings on the globalIssue. If the global settings could not be loaded, break here.
        String settings = getGlobalConfig(globalIssueTypeId);
        // Without global settings, nothing is saved and the project properties are not corrected
        // either.
        if (settings == null) {
            return Collections.emptySet();
        }

        // The key correction is applied before the permission schema is merged in, so the saved
        // global config always uses the new key name where the old one was present.
        settings = correctJQLFilterProperty(settings);

        // Get Issuetype that had the property with the value "true" to them.
        JSONArray summaryPanelIssueTypeIds = getSummaryPanelIssueTypes();

        // Get Issuetype that had the property with the value "true" to them.
        JSONArray containerTypeIds = getContainerIssueTypes();

        // This may be null when the global issue type has no layout property, and it is passed on
        // unchanged.
        String globalDetailViewLayouts = getGlobalDetailViewLayouts(globalIssueTypeId);

        String defaultPermissionSchemas = getDefaultPermissionSchema(globalIssueTypeId);
        if (defaultPermissionSchemas != null) {
            // Unlike the JQL correction, invalid JSON in the settings or in the permission schema
            // value throws JSONException here, and doUpgrade fails before anything is saved.
            JSONObject settingsAsJSON = new JSONObject(settings);
            settingsAsJSON.put("permissionSchema", new JSONObject(defaultPermissionSchemas));
            settings = settingsAsJSON.toString();
        }

        // Save new global config
        globalConfigurationManager.saveConfiguration(summaryPanelIssueTypeIds, containerTypeIds, settings);

        // Save new detailViewLayout
        detailViewLayoutManager.saveDetailViewLayout(globalDetailViewLayouts);

        // Fix existing project settings.
        List<EntityProperty> projectProperties = getProjectProperties();
        // This runs after the global config and layout have been saved. If a write fails partway,
        // those saves stay in place and some projects stay unconverted.
        migrateProjectPropertiesJQLFilter(projectProperties, loggedInUser);

        return Collections.emptySet();
    }

    private Long getGlobalSettingIssueTypeId() {
        List<EntityProperty> issueTypesWithProperty = getIssueTypesPropertiesWithTrueValue("misazaEsuUsedForGlobalConfiguration");

        // If several issue types carry the flag, the first one returned by the query is used.
        if (issueTypesWithProperty.size() >= 1) {
            return issueTypesWithProperty.get(0).getEntityId();
        }

        // If there is no issuetype with the property equal to "true". We just choose the Epic issuetype as global settings
        ServiceOutcome<IssueType> epicIssueType = managedIssueTypesService.getEpicIssueType();

        // If the Epic issue type cannot be found, null is returned and passed on as the issue type
        // id for the later queries.
        if (epicIssueType != null && epicIssueType.getReturnedValue() != null) {
            IssueType epicIssueTypeValue = epicIssueType.getReturnedValue();
            return Long.valueOf(epicIssueTypeValue.getId());
        }

        return null;
    }

    private JSONArray getSummaryPanelIssueTypes() {
        // Get Issuetype that had the property with the value "true" to them.
        List<EntityProperty> issueTypesWithProperty = getIssueTypesPropertiesWithTrueValue("misazaEsuShowIssuePanel");

        // Get List of issuetype ids.
        JSONArray summaryPanelIssueTypes = new JSONArray();
        for (EntityProperty property : issueTypesWithProperty) {
            // Issue type ids are added as numbers, in the order the query returns them.
            summaryPanelIssueTypes.put(property.getEntityId());
        }

        return summaryPanelIssueTypes;
    }

    private JSONArray getContainerIssueTypes() {
        // Get Issuetype that had the property with the value "true" to them.
        List<EntityProperty> issueTypesWithProperty = getIssueTypesPropertiesWithTrueValue("misaza-esu-issuetype-is-container");

        // Get List of issuetype ids.
        JSONArray containerIssueTypes = new JSONArray();
        for (EntityProperty property : issueTypesWithProperty) {
            containerIssueTypes.put(property.getEntityId());
        }

        return containerIssueTypes;
    }

    private List<EntityProperty> getIssueTypesProperties(String key) {
        return jsonEntityPropertyManager.query()
                .key(key)
                .entityName("IssueTypeProperty")
                .find();
    }

    private List<EntityProperty> getIssueTypesPropertiesWithTrueValue(String key) {
        List<EntityProperty> issueTypesWithProperty = getIssueTypesProperties(key);

        List<EntityProperty> result = new ArrayList<>();
        for (EntityProperty property : issueTypesWithProperty) {
            // Only a stored value that is exactly the text true counts. A quoted string or added
            // whitespace is not matched.
            if (property.getValue().equals("true")) {
                result.add(property);
            }
        }

        return result;
    }

    private String getGlobalConfig(Long globalIssueTypeId) {
        // Query for global settings
        List<EntityProperty> properties = jsonEntityPropertyManager.query()
                .key("misaza-esu-settings")
                .entityId(globalIssueTypeId)
                .entityName("IssueTypeProperty")
                .find();

        if (properties.size() >= 1) {
            return properties.get(0).getValue();
        }

        return null;
    }

    private String getGlobalDetailViewLayouts(Long globalIssueTypeId) {
        // Query for global detail layouts
        List<EntityProperty> properties = jsonEntityPropertyManager.query()
                .key("misaza-esu-custom-column-layouts")
                .entityId(globalIssueTypeId)
                .entityName("IssueTypeProperty")
                .find();

        if (properties.size() >= 1) {
            return properties.get(0).getValue();
        }

        return null;
    }

    private String getDefaultPermissionSchema(Long globalIssueTypeId) {
        // Query for global default permission schema
        List<EntityProperty> properties = jsonEntityPropertyManager.query()
                .key("misaza-esu-permission-schema-default")
                .entityId(globalIssueTypeId)
                .entityName("IssueTypeProperty")
                .find();

        if (properties.size() >= 1) {
            return properties.get(0).getValue();
        }

        return null;
    }

    /*
     * There are slight changes to filter in the old project settings.
     * So we have to manually migrate the project settings to fix the inconsistency.
     */
    private List<EntityProperty> getProjectProperties() {
        return jsonEntityPropertyManager.query()
                .key("misaza-esu-settings")
                .entityName("ProjectProperty")
                .find();
    }

    private void migrateProjectPropertiesJQLFilter(List<EntityProperty> projectProperties, ApplicationUser user) {
        for (EntityProperty property : projectProperties) {
            String newProperty = correctJQLFilterProperty(property.getValue());
            // Only changed values are written back. Null comes back only for null input, and
            // properties without the old key compare equal and are skipped.
            if (newProperty != null && !newProperty.equals(property.getValue())) {
                jsonEntityPropertyManager.put(
                    user,
                    property.getEntityName(),
                    property.getEntityId(),
                    property.getKey(),
                    newProperty,
                    projectPropertyHelper.createSetPropertyEventBiFunction(), true
                );
            }
        }
    }

    private String correctJQLFilterProperty(String settings) {
        if (settings == null) {
            return null;
        }

        try {
            JSONObject settingsAsJSON = new JSONObject(settings);

            // Correct JQL selector property
            if (!settingsAsJSON.has("containerSelctorJQLFilter")) {
                return settings;
            }
            // The value is copied to the new key before the old key is removed, since removing
            // first would lose it. getString throws JSONException when the old value is not a
            // string, and the catch below then returns the input unchanged.
            settingsAsJSON.put("containerSelectorJQLFilter", settingsAsJSON.getString("containerSelctorJQLFilter"));
            settingsAsJSON.remove("containerSelctorJQLFilter");

            return settingsAsJSON.toString();
        } catch (JSONException exception) {
            // Settings that are not valid JSON are returned as they were, so a project property
            // like that is never rewritten and is left with the old key.
            return settings;
        }
    }
}
