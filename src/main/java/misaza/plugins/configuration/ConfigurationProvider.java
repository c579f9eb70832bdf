/*
 * Resolves which settings apply to an issue by checking, in order, the issue's own stored
 * property, its project's property, and the global settings held through
 * GlobalConfigurationManager, and takes the first level whose customizeSettings flag is true.
 * Issue, project and issue-type settings are JSON entity properties under the key
 * "misaza-esu-settings" and are parsed into ConfigurationModel. Global settings fall back to a
 * built-in default with time, completedIssues and attachments panel fields. The class also decides
 * whether an issue type is a container, always counting the epic type as one. The epic type is
 * fetched once and cached on the instance.
 */
package misaza.plugins.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationProvider {

  private final IssueTypePropertyService issueTypePropertyService;
  private final ProjectPropertyService projectPropertyService;
  private final IssuePropertyService issuePropertyService;
  private final ManagedCustomFieldsService managedCustomFieldsService;
  private final ManagedIssueTypesService managedIssueTypesService;
  /**
   * Filled on the first getEpicIssueType call and reused afterwards.
   */
  private IssueType epicIssueType = null;
  /**
   * Used by isContainerIssueType and keyed by issue type id; once an answer is stored, later calls
   * return it without rereading the property.
   */
  private Map<String, Boolean> cachedContainerIssueTypes;
  private GlobalConfigurationManager globalConfigurationManager;

  public ConfigurationProvider(IssueTypePropertyService issueTypePropertyService,
                               ProjectPropertyService projectPropertyService,
                               IssuePropertyService issuePropertyService,
                               ManagedCustomFieldsService managedCustomFieldsService,
                               ActiveObjects activeObjects) {
      this.issueTypePropertyService = issueTypePropertyService;
      this.projectPropertyService = projectPropertyService;
      this.issuePropertyService = issuePropertyService;
      this.managedCustomFieldsService = managedCustomFieldsService;
      this.cachedContainerIssueTypes = new HashMap<String, Boolean>();
      this.globalConfigurationManager = new GlobalConfigurationManager(activeObjects);

      // Taken from the OSGi container at construction; getEpicIssueType depends on it.
      managedIssueTypesService =
              ComponentAccessor
                      .getOSGiComponentInstanceOfType(ManagedIssueTypesService.class);

  }

    /**
     * The issue level is used only if its property exists and has customizeSettings true. For
     * example, an issue property with the flag false and a project property with it true yields
     * the project model. If neither is customized, the global model is returned.
     */
    public ConfigurationModel getReleventConfiguration(ApplicationUser user, Issue issue) {
        // check if current issue from panel has customize flag
        ConfigurationModel configurationModel = this.getIssueConfiguration(user, issue);
        if (configurationModel != null && configurationModel.getCustomizeSettings()) return configurationModel;


        // check if project customize flag is set
        configurationModel = this.getProjectConfiguration(user, issue.getProjectObject());
        if (configurationModel != null && configurationModel.getCustomizeSettings()) return configurationModel;

        // take the global settings
        return this.getGlobalConfiguration();
    }

    /**
     * Follows the same rule as getReleventConfiguration but skips the issue level, so properties
     * stored on the issue are not consulted.
     */
    public ConfigurationModel getProjectOrGlobalConfiguration(ApplicationUser user, Issue issue) {
        // check if project customize flag is set
        ConfigurationModel configurationModel = this.getProjectConfiguration(user, issue.getProjectObject());
        if (configurationModel != null && configurationModel.getCustomizeSettings()) return configurationModel;

        // take the global settings
        return this.getGlobalConfiguration();
    }

    /**
     * Loads the project by id, then applies the same project-or-global rule.
     */
    public ConfigurationModel getProjectOrGlobalConfiguration(ApplicationUser user, Long issueId, Long projectId) {
        // check if project customize flag is set
        Project project = ComponentAccessor.getProjectManager().getProjectObj(projectId);
        ConfigurationModel configurationModel = this.getProjectConfiguration(user, project);
        if (configurationModel != null && configurationModel.getCustomizeSettings()) return configurationModel;

        // take the global settings
        return this.getGlobalConfiguration();
    }

    /**
     * Returns null when the issue has no "misaza-esu-settings" property. Unparsable JSON gives an
     * all-default model, which the callers above skip because customizeSettings is false.
     */
    public ConfigurationModel getIssueConfiguration(ApplicationUser user, Issue issue) {
        // An empty result means nothing is stored under this key for the issue.
        EntityPropertyService.PropertyResult propertyResult = issuePropertyService.getProperty(user, issue.getId(), "misaza-esu-settings");
        if (propertyResult.getEntityProperty().isEmpty()) return null;

        JSONObject jsonObject = parseProperty(propertyResult.getEntityProperty().iterator().next());

        return new ConfigurationModel(jsonObject);
    }

    /**
     * Project version of getIssueConfiguration: returns null with no property, otherwise the
     * parsed model, which has all defaults if the stored value is not valid JSON.
     */
    public ConfigurationModel getProjectConfiguration(ApplicationUser user, Project project) {
        EntityPropertyService.PropertyResult propertyResult = projectPropertyService.getProperty(user, project.getId(), "misaza-esu-settings");
        if (propertyResult.getEntityProperty().isEmpty()) return null;

        JSONObject jsonObject = parseProperty(propertyResult.getEntityProperty().iterator().next());

        return new ConfigurationModel(jsonObject);
    }

    /**
     * Issue type ids are strings, so this parses them to long; a non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    @Deprecated
    public ConfigurationModel getIssueTypeConfiguration(ApplicationUser user, IssueType issueType) {
        return getIssueTypeConfiguration(user, Long.parseLong(issueType.getId()));
    }

    /**
     * Reads the same settings key from an issue type; returns null if it is absent.
     */
    public ConfigurationModel getIssueTypeConfiguration(ApplicationUser user, Long issueTypeId) {
        EntityPropertyService.PropertyResult propertyResult = issueTypePropertyService.getProperty(user, issueTypeId, "misaza-esu-settings");

        if (propertyResult.getEntityProperty().isEmpty()) return null;

        JSONObject jsonObject = parseProperty(propertyResult.getEntityProperty().iterator().next());

        return new ConfigurationModel(jsonObject);
    }

    /**
     * Stored global JSON is used when present, and the built-in default from
     * getGlobalDefaultConfig when nothing is stored. If the stored string is not valid JSON, the
     * JSONObject constructor throws and the method returns null.
     */
    public ConfigurationModel getGlobalConfiguration() {
        String globalSettings = this.globalConfigurationManager.getGlobalSettings();
        JSONObject jsonObject = null;
        try {
            if (globalSettings != null) {
                jsonObject = new JSONObject(globalSettings);
                return new ConfigurationModel(jsonObject);
            }

            return new ConfigurationModel(getGlobalDefaultConfig());
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * True only when the property exists and its raw stored value equals the text true.
     */
    @Deprecated
    public boolean issueTypeContainsProperty(ApplicationUser user, Long issueTypeId, String propertyKey) {
        EntityPropertyService.PropertyResult propertyResult = issueTypePropertyService.getProperty(user, issueTypeId, propertyKey);

        return !propertyResult.getEntityProperty().isEmpty() && propertyResult.getEntityProperty().get().getValue().equals("true");
    }

    /**
     * Follows the misaza-esu-reference-to-config property. Its value has its surrounding double
     * quotes removed and is parsed as an issue type id, whose settings are returned; for example
     * the stored text "10002" in quotes becomes 10002. An absent property, a non-numeric value, or
     * an id of zero or less gives null.
     */
    @Deprecated
    public ConfigurationModel getReferenceIssueTypeConfiguration(ApplicationUser user, IssueType issueType) {
        EntityPropertyService.PropertyResult propertyResult = issueTypePropertyService.getProperty(user, Long.parseLong(issueType.getId()), "misaza-esu-reference-to-config");

        if (propertyResult.getEntityProperty().isEmpty()) return null;

        try {
            String configValue = parseStringProperty(propertyResult.getEntityProperty().iterator().next());
            Long referenceIssueTypeId = Long.parseLong(configValue);

            if (referenceIssueTypeId <= 0) return null;

            return getIssueTypeConfiguration(user, referenceIssueTypeId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Answers from the cache when it can. Otherwise the epic type yields true, and any other type
     * yields true only when its container property reads true; that answer is then cached.
     */
    @Deprecated
    public boolean isContainerIssueType(IssueType issueType, ApplicationUser loggedInUser, ManagedIssueTypesService managedIssueTypesService) {
        String issueTypeId = issueType.getId();
        if (!this.cachedContainerIssueTypes.containsKey(issueTypeId)) {

            if (issueTypeId.equals(getEpicIssueType().getId())) {
                this.cachedContainerIssueTypes.put(issueType.getId(), true);
            } else {
                this.cachedContainerIssueTypes.put(issueType.getId(), issueTypeContainsProperty(loggedInUser, Long.valueOf(issueType.getId()), "misaza-esu-issuetype-is-container"));
            }
        }

        return this.cachedContainerIssueTypes.get(issueType.getId());
    }

    /**
     * The epic type is a container, with or without a stored container list.
     */
    public boolean isContainer(IssueType issueType) {
        String epicIssueTypeId = getEpicIssueType().getId();

        // With no stored list only the epic type counts; with a list, the epic type or any listed
        // id counts. For example, a list ["10100"] and a type with id 10100 gives true.
        String[] containerIssueTypeIds = this.globalConfigurationManager.getContainerIssueTypeIds();
        if (containerIssueTypeIds == null) return epicIssueTypeId.equals(issueType.getId());

        List<String> containerIssueTypeList = Arrays.asList(containerIssueTypeIds);

        if (epicIssueTypeId.equals(issueType.getId())) {
            return true;
        }

        return containerIssueTypeList.indexOf(issueType.getId()) > -1;
    }




    /**
     * Any exception while parsing produces an empty JSONObject, which ConfigurationModel turns
     * into all defaults.
     */
    private JSONObject parseProperty(EntityProperty entityProperty) {
      JSONObject jsonConfig = null;

      try {
          jsonConfig = new JSONObject(entityProperty.getValue());
      } catch (Exception e) {
          jsonConfig = new JSONObject();
      }

     return jsonConfig;
    }

    /**
     * Removes leading and trailing double quotes, because a JSON string value is stored with its
     * quotes.
     */
    private String parseStringProperty(EntityProperty entityProperty) {
        return StringUtils.strip(entityProperty.getValue(), "\"");
    }

    /**
     * Lazy: the first call asks ManagedIssueTypesService and caches the result, and the code
     * relies on that service returning an epic type.
     */
    private IssueType getEpicIssueType() {
        if (this.epicIssueType == null) {
            this.epicIssueType = this.managedIssueTypesService.getEpicIssueType().get();
        }

        return this.epicIssueType;
    }

    /**
     * Only the time field sets a unit and format; the completedIssues and attachments fields rely
     * on the ConfigurationFieldModel defaults for everything except the id and the include flags.
     */
    private JSONObject getGlobalDefaultConfig() throws JSONException {
        JSONObject jsonConfig = new JSONObject();
        jsonConfig.put("showJiraTimetracking", false);
        JSONArray panelFields = new JSONArray();
        JSONObject timeField = new JSONObject();
        timeField.put("fieldId", "time");
        timeField.put("includeEpic", true);
        timeField.put("includeSubTasks", true);
        timeField.put("ignoreRemainingTimeForClosedIssues", false);
        timeField.put("timeUnit", "hours");
        timeField.put("timeFormat", "logged_total");
        panelFields.put(timeField);

        JSONObject completedIssuesField = new JSONObject();
        completedIssuesField.put("fieldId", "completedIssues");
        completedIssuesField.put("includeEpic", true);
        completedIssuesField.put("includeSubTasks", true);
        panelFields.put(completedIssuesField);

        JSONObject attachmentsField = new JSONObject();
        attachmentsField.put("fieldId", "attachments");
        attachmentsField.put("includeEpic", true);
        attachmentsField.put("includeSubTasks", true);
        panelFields.put(attachmentsField);

        if (panelFields.length() > 0) {
            jsonConfig.put("panelFields", panelFields);
        }
        return jsonConfig;
    }
}
