/*
 * Moves the plugin's stored configuration from flat PluginSettings key-value pairs into Jira
 * entity properties when SAL runs the upgrade task for build 11. doUpgrade needs a logged-in user
 * and the epic issue type. It then migrates in three passes in a fixed order: global settings onto
 * the epic issue type, per-project settings onto projects, and per-epic settings onto each epic
 * found by a JQL search. Each pass reads its own settings namespace through
 * convertSettingsToNewConfig. That method turns the legacy keys into a JSON object with top-level
 * flags and a panelFields array. The story points custom field is fetched lazily and cached once
 * found, then shared by the converters across all passes.
 */
package misaza.plugins.upgradeTask;

import misaza.plugins.ExceptionHelper;
import misaza.plugins.tools.Profiler;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.i18n.DefaultMessage;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONException;

/**
 * SAL upgrade task that copies the plugin's legacy PluginSettings values into entity properties
 * named "misaza-esu-settings". The global settings go on the epic issue type, project settings go
 * on each project and epic settings go on each epic issue.
 */
public class UpgradeTaskEpicIssueType implements PluginUpgradeTask {
    private final ManagedIssueTypesService managedIssueTypesService;
    private final IssueTypePropertyService issueTypePropertyService;
    private final ProjectPropertyService projectPropertyService;
    private final IssuePropertyService issuePropertyService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ProjectService projectService;
    private final SearchService searchService;
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Set by getStoryPointsCustomField once the managed field service returns a field. It stays
     * null while the service returns nothing, so later calls query the service again.
     */
    private CustomField cachedStoryPointsCustomField = null;
    private final ManagedCustomFieldsService managedCustomFieldsService;
    private final I18nResolver i18nResolver;

    /**
     * Taken from the profiler at construction; getLogger falls back to a class logger only if this
     * field is null.
     */
    private Logger logger = Profiler.getLogger();

    /**
     * All collaborators arrive through the constructor and are stored once. Only the cached story
     * points field and the logger change after construction.
     */
    public UpgradeTaskEpicIssueType(ManagedIssueTypesService managedIssueTypesService, IssueTypePropertyService issueTypePropertyService, JiraAuthenticationContext jiraAuthenticationContext, PluginSettingsFactory pluginSettingsFactory, ProjectService projectService, ProjectPropertyService projectPropertyService, SearchService searchService, IssuePropertyService issuePropertyService, ManagedCustomFieldsService managedCustomFieldsService, PluginLicenseManager pluginLicenseManager, I18nResolver i18nResolver) {
        this.managedIssueTypesService = managedIssueTypesService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueTypePropertyService = issueTypePropertyService;
        this.projectPropertyService = projectPropertyService;
        this.issuePropertyService = issuePropertyService;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.projectService = projectService;
        this.searchService = searchService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.managedCustomFieldsService = managedCustomFieldsService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public int getBuildNumber() {
        // SAL compares this build number with the plugin's stored data build number to decide
        // whether doUpgrade has to run.
        return 11;
    }

    @Override
    public String getShortDescription() {
        return "Set the epic issue type property, to enable the panel for epics";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Every property write, the project listing and the epic search run as this user, so
        // without one the task stops before reading or writing any settings.
        if (jiraAuthenticationContext.getLoggedInUser() == null) {
            Collection<Message> result = new ArrayList<>();
            result.add(new DefaultMessage(i18nResolver.getText("epic-sum-up-login-required")));
            return result;
        }

        final ServiceOutcome<IssueType> epicIssueType = managedIssueTypesService.getEpicIssueType();
        // A null outcome from the managed issue type service, or one without a value, means there
        // is no epic type to attach settings to, so the task stops before writing anything.
        if (epicIssueType == null || epicIssueType.getReturnedValue() == null) {
            Collection<Message> result = new ArrayList<>();
            result.add(new DefaultMessage(i18nResolver.getText("epic-sum-up-fail-upgrade-no-jira-software")));
            return result;
        }

        final IssueType epicIssueTypeValue = epicIssueType.getReturnedValue();
        // Issue type ids are strings, while the issue type property service takes a Long entity
        // id, so the id is parsed here.
        final Long epicIssueTypeId = Long.valueOf(epicIssueTypeValue.getId());

        try { // Migrate to new config api
            migrateGlobalConfig(epicIssueTypeId);
            // Projects are listed as seen by the logged-in user, and the returned list is passed
            // straight into the project pass.
            migrateProjectConfig(projectService.getAllProjects(jiraAuthenticationContext.getLoggedInUser()).getReturnedValue());
            // getAllEpicIssues runs its search before migrateEpicConfig starts. A SearchException
            // therefore reaches the catch below after the global and project settings are already
            // saved.
            migrateEpicConfig(getAllEpicIssues(epicIssueTypeValue));
        } catch (Exception e) {
            Collection<Message> result = new ArrayList<>();
            result.add(new DefaultMessage(i18nResolver.getText("epic-sum-up-fail-upgrade-exception")));

            logger.error(e.getMessage());
            logger.error(ExceptionHelper.getStacktraceForException(e));
            return result;
        }
        // An empty set tells SAL the upgrade finished with nothing to report.
        return Collections.emptySet();
    }

    /**
     * Writes two issue type properties on the epic type: the issue panel switch, then the migrated
     * settings. When the global namespace holds none of the recognised keys,
     * convertSettingsToNewConfig returns null and the built-in defaults are stored instead. The
     * global pass therefore writes a settings value even when no legacy data exists.
     */
    private void migrateGlobalConfig(Long epicIssueTypeId) throws JSONException {
        // Entity property values are JSON documents, so the text true is stored as a JSON boolean
        // rather than a quoted string.
        final EntityPropertyService.PropertyInput showIssuePanelProperty = new EntityPropertyService.PropertyInput("true", "misazaEsuShowIssuePanel");
        issueTypePropertyService.setProperty(jiraAuthenticationContext.getLoggedInUser(),
                issueTypePropertyService.validateSetProperty(
                        jiraAuthenticationContext.getLoggedInUser(),
                        epicIssueTypeId,
                        showIssuePanelProperty));

        // Global settings come from SAL's global namespace; keys inside it carry the plugin-key
        // prefix added by buildCompleteConfigKey.
        final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        ObjectNode jsonConfig = convertSettingsToNewConfig(pluginSettings);
        if (jsonConfig == null) {
            jsonConfig = getGlobalDefaultConfig();
        }

        // Save the property
        final EntityPropertyService.PropertyInput property = new EntityPropertyService.PropertyInput(jsonConfig.toString(), "misaza-esu-settings");
        final EntityPropertyService.SetPropertyValidationResult validationResult = issueTypePropertyService.validateSetProperty(jiraAuthenticationContext.getLoggedInUser(), epicIssueTypeId, property);
        issueTypePropertyService.setProperty(jiraAuthenticationContext.getLoggedInUser(), validationResult);
    }

    /**
     * Each project's legacy settings live in a namespace named project_ plus the numeric project
     * id, for example project_10000. A project with no recognised keys gets no property here,
     * because this pass has no default fallback.
     */
    private void migrateProjectConfig(List<Project> projects) throws JSONException {
        for (Project project : projects) {
            PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey("project_" + project.getId());
            ObjectNode jsonConfig = convertSettingsToNewConfig(pluginSettings);
            if (jsonConfig == null) {
                continue;
            }
            // Save the property
            final EntityPropertyService.PropertyInput property = new EntityPropertyService.PropertyInput(jsonConfig.toString(), "misaza-esu-settings");
            final EntityPropertyService.SetPropertyValidationResult validationResult = projectPropertyService.validateSetProperty(jiraAuthenticationContext.getLoggedInUser(), project.getId(), property);
            projectPropertyService.setProperty(jiraAuthenticationContext.getLoggedInUser(), validationResult);
        }
    }

    /**
     * Uses the same namespace scheme as the project pass, with the epic_ prefix and the issue id.
     * Here the validation result is checked: an invalid one is logged with the issue key, the JSON
     * and each error message. The loop then moves on to the next epic, so one rejected issue does
     * not stop the rest.
     */
    private void migrateEpicConfig(List<Issue> epicIssues) throws JSONException {
        for (Issue issue : epicIssues) {
            PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey("epic_" + issue.getId());
            ObjectNode jsonConfig = convertSettingsToNewConfig(pluginSettings);
            if (jsonConfig == null) {
                continue;
            }
            // Save the property
            final EntityPropertyService.PropertyInput property = new EntityPropertyService.PropertyInput(jsonConfig.toString(), "misaza-esu-settings");
            final EntityPropertyService.SetPropertyValidationResult validationResult
                    = issuePropertyService.validateSetProperty(jiraAuthenticationContext.getLoggedInUser(), issue.getId(), property);
            if (validationResult.isValid()) {
                issuePropertyService.setProperty(jiraAuthenticationContext.getLoggedInUser(), validationResult);
            } else {
                getLogger().error("Could not save setting for issue " + issue.getKey());
                getLogger().error("Setting:" + jsonConfig.toString());
                getLogger().error("Reason:");
                for (String s: validationResult.getErrorCollection().getErrorMessages()) {
                    getLogger().error(s);
                }
                getLogger().error("The settings were not migrated.");
            }
        }
    }

    /**
     * Legacy values are read as strings, and a key counts only when it is present and non-empty.
     * An absent key leaves the matching JSON member out instead of writing false. Returns null
     * when no member was added, which callers use to tell an empty namespace from a real config.
     * For example, useNextHighestConfig="true" with showTimeRow="false" yields
     * {"customizeSettings":false} with no panelFields.
     */
    private ObjectNode convertSettingsToNewConfig(PluginSettings settings) throws JSONException {
        ObjectNode jsonConfig = new ObjectNode(JsonNodeFactory.instance);
        // determines if inherited settings are taken into account
        Object useNextHighestConfig = settings.get(buildCompleteConfigKey("useNextHighestConfig"));
        // The stored flag is negated. "false" becomes customizeSettings true and "true" becomes
        // false; any other text parses as false and so yields true.
        if((useNextHighestConfig != null) && (useNextHighestConfig.equals("") == false)) {
            jsonConfig.put("customizeSettings", !Boolean.parseBoolean((String) useNextHighestConfig));
        }
        // determines if the Jira time tracking box is shown
        Object showDefaultTimeBox = settings.get(buildCompleteConfigKey("showDefaultTimeBox"));
        if((showDefaultTimeBox != null) && (showDefaultTimeBox.equals("") == false)) {
            jsonConfig.put("showJiraTimetracking", Boolean.parseBoolean((String) showDefaultTimeBox));
        }
        // determines the progress bar to show
        Object fieldIdForProgress = settings.get(buildCompleteConfigKey("fieldIdForProgress"));
        // A legacy value that maps to nothing leaves progressDefiningField unset. An example is
        // storyPoints when the story points field is missing.
        if((fieldIdForProgress != null) && (fieldIdForProgress.equals("") == false)) {
            String progressDefiningField = convertToProgressDefiningField((String) fieldIdForProgress);
            if (progressDefiningField != null) {
                jsonConfig.put("progressDefiningField", progressDefiningField);
            }
        }

        // The order of the additions below sets the order of panelFields: time, completed issues,
        // story points, each additional field, then attachments.
        ArrayNode panelFields = new ArrayNode(JsonNodeFactory.instance);
        // determines if time set in Jira is shown
        Object showTimeRow = settings.get(buildCompleteConfigKey("showTimeRow"));
        // An entry is created only when its show flag parses to true. Its include flags are then
        // copied only if they are stored, so the time entry can be just {"fieldId":"time"}.
        if((showTimeRow != null) && (showTimeRow.equals("") == false) && Boolean.parseBoolean((String) showTimeRow)) {
            ObjectNode timeField = new ObjectNode(JsonNodeFactory.instance);
            timeField.put("fieldId", "time");
            // determines if the Epic time is shown
            Object includeEpicForTime = settings.get(buildCompleteConfigKey("includeEpicForTime"));
            if ((includeEpicForTime != null) && (includeEpicForTime.equals("") == false)) {
                timeField.put("includeEpic", Boolean.parseBoolean((String) includeEpicForTime));
            }
            // determines if the sub-tasks of the epic are taken into account
            Object includeSubTasksForTime = settings.get(buildCompleteConfigKey("includeSubTasksForTime"));
            if ((includeSubTasksForTime != null) && (includeSubTasksForTime.equals("") == false)) {
                timeField.put("includeSubTasks", Boolean.parseBoolean((String) includeSubTasksForTime));
            }
            // determines if the remaining time for issues with a closed status will be ignored
            Object ignoreRemainingTimeForClosedIssues = settings.get(buildCompleteConfigKey("ignoreRemainingTimeForClosedIssues"));
            if ((ignoreRemainingTimeForClosedIssues != null) && (ignoreRemainingTimeForClosedIssues.equals("") == false)) {
                timeField.put("ignoreRemainingTimeForClosedIssues", Boolean.parseBoolean((String) ignoreRemainingTimeForClosedIssues));
            }
            // determines the field which the budget time is taken from
            Object timeBudgetField = settings.get(buildCompleteConfigKey("timeBudgetField"));
            if ((timeBudgetField != null) && (timeBudgetField.equals("") == false)) {
                // The budget field id and the time unit are copied as stored, without mapping.
                timeField.put("timeBudgetField", (String) timeBudgetField);
            }
            // determines in which format the logged time is shown
            Object displayTimeFormat = settings.get(buildCompleteConfigKey("displayTimeFormat"));
            if ((displayTimeFormat != null) && (displayTimeFormat.equals("") == false)) {
                timeField.put("timeUnit", (String) displayTimeFormat);
            }
            // determines which parts of the logged time are shown
            Object displayTimeIssuePanelComponents = settings.get(buildCompleteConfigKey("displayTimeIssuePanelComponents"));
            if ((displayTimeIssuePanelComponents != null) && (displayTimeIssuePanelComponents.equals("") == false)) {
                // For example, logged_time_estimated_remaining becomes logged_estimated_remaining;
                // any unrecognised value collapses to logged_total.
                timeField.put("timeFormat", convertToTimeFormat((String) displayTimeIssuePanelComponents));
            }
            panelFields.add(timeField);
        }
        Object showIssueCount = settings.get(buildCompleteConfigKey("showIssueCount"));
        if((showIssueCount != null) && (showIssueCount.equals("") == false) && Boolean.parseBoolean((String) showIssueCount)) {
            ObjectNode completedIssuesField = new ObjectNode(JsonNodeFactory.instance);
            completedIssuesField.put("fieldId", "completedIssues");
            // determines if the Epic issue counts are shown
            Object includeEpicForIssueCount = settings.get(buildCompleteConfigKey("includeEpicForIssueCount"));
            if ((includeEpicForIssueCount != null) && (includeEpicForIssueCount.equals("") == false)) {
                completedIssuesField.put("includeEpic", Boolean.parseBoolean((String) includeEpicForIssueCount));
            }
            // determines if the sub-tasks of the epic are taken into account
            Object includeSubTasksForIssueCount = settings.get(buildCompleteConfigKey("includeSubTasksForIssueCount"));
            if ((includeSubTasksForIssueCount != null) && (includeSubTasksForIssueCount.equals("") == false)) {
                completedIssuesField.put("includeSubTasks", Boolean.parseBoolean((String) includeSubTasksForIssueCount));
            }
            panelFields.add(completedIssuesField);
        }
        Object showStoryPoints = settings.get(buildCompleteConfigKey("showStoryPoints"));
        // The entry is keyed by the story points field's id, so without that managed field the
        // entry is dropped even when showStoryPoints is "true".
        if (getStoryPointsCustomField() != null && (showStoryPoints != null) && (showStoryPoints.equals("") == false) && Boolean.parseBoolean((String) showStoryPoints)) {
            ObjectNode storyPointField = new ObjectNode(JsonNodeFactory.instance);
            storyPointField.put("fieldId", getStoryPointsCustomField().getId());
            // determines if the Epic story points are shown
            Object includeEpicForStoryPoints = settings.get(buildCompleteConfigKey("includeEpicForStoryPoints"));
            if ((includeEpicForStoryPoints != null) && (includeEpicForStoryPoints.equals("") == false)) {
                storyPointField.put("includeEpic", Boolean.parseBoolean((String) includeEpicForStoryPoints));
            }
            // determines if the sub-tasks of the epic are taken into account
            Object includeSubTasksForStoryPoints = settings.get(buildCompleteConfigKey("includeSubTasksForStoryPoints"));
            if ((includeSubTasksForStoryPoints != null) && (includeSubTasksForStoryPoints.equals("") == false)) {
                storyPointField.put("includeSubTasks", Boolean.parseBoolean((String) includeSubTasksForStoryPoints));
            }
            panelFields.add(storyPointField);
        }

        // determines which additional fields are shown
        Object additionalDisplayingFields = settings.get(buildCompleteConfigKey("additionalDisplayingFields"));
        // This setting is a stored list rather than a string, and it is read only when it is an
        // ArrayList of field ids. Each id becomes an entry with both include flags set to true,
        // since no per-field flags are read for these fields.
        if((additionalDisplayingFields != null) && (additionalDisplayingFields instanceof ArrayList)) {
            for (String fieldId : (ArrayList<String>) additionalDisplayingFields) {
                ObjectNode customField = new ObjectNode(JsonNodeFactory.instance);
                customField.put("fieldId", fieldId);
                customField.put("includeEpic", true);
                customField.put("includeSubTasks", true);
                panelFields.add(customField);
            }
        }

        // determines if the attachments are shown
        Object showAttachments = settings.get(buildCompleteConfigKey("showAttachments"));
        // Attachments get both include flags set to true unconditionally, like the additional
        // fields.
        if ((showAttachments != null) && (showAttachments.equals("") == false) && Boolean.parseBoolean((String) showAttachments)) {
            ObjectNode attachmentField = new ObjectNode(JsonNodeFactory.instance);
            attachmentField.put("fieldId", "attachments");
            attachmentField.put("includeEpic", true);
            attachmentField.put("includeSubTasks", true);
            panelFields.add(attachmentField);
        }

        // An empty array is not stored, so a namespace holding only false show flags adds no
        // panelFields member. It can then make the whole result null.
        if (panelFields.size() > 0) {
            // save the panel fields
            jsonConfig.put("panelFields", panelFields);
        }

        // A non-empty object here means at least one legacy key was recognised; an empty one is
        // reported as null.
        if (jsonConfig.size() > 0) {
            return jsonConfig;
        }
        return null;
    }

    /**
     * Used only when the global namespace yields nothing. It hides Jira time tracking and builds a
     * panel with time (hours, logged_total), completed issues, story points when that field
     * exists, and attachments. Every entry includes the epic and its sub-tasks.
     */
    private ObjectNode getGlobalDefaultConfig() throws JSONException {
        ObjectNode jsonConfig = new ObjectNode(JsonNodeFactory.instance);
        jsonConfig.put("showJiraTimetracking", false);
        ArrayNode panelFields = new ArrayNode(JsonNodeFactory.instance);
        ObjectNode timeField = new ObjectNode(JsonNodeFactory.instance);
        timeField.put("fieldId", "time");
        timeField.put("includeEpic", true);
        timeField.put("includeSubTasks", true);
        timeField.put("ignoreRemainingTimeForClosedIssues", false);
        timeField.put("timeUnit", "hours");
        timeField.put("timeFormat", "logged_total");
        panelFields.add(timeField);
        ObjectNode completedIssuesField = new ObjectNode(JsonNodeFactory.instance);
        completedIssuesField.put("fieldId", "completedIssues");
        completedIssuesField.put("includeEpic", true);
        completedIssuesField.put("includeSubTasks", true);
        panelFields.add(completedIssuesField);
        if (getStoryPointsCustomField() != null) {
            ObjectNode storyPointsField = new ObjectNode(JsonNodeFactory.instance);
            storyPointsField.put("fieldId", getStoryPointsCustomField().getId());
            storyPointsField.put("includeEpic", true);
            storyPointsField.put("includeSubTasks", true);
            panelFields.add(storyPointsField);
        }
        ObjectNode attachmentsField = new ObjectNode(JsonNodeFactory.instance);
        attachmentsField.put("fieldId", "attachments");
        attachmentsField.put("includeEpic", true);
        attachmentsField.put("includeSubTasks", true);
        panelFields.add(attachmentsField);

        if (panelFields.size() > 0) {
            // save the panel fields
            jsonConfig.put("panelFields", panelFields);
        }
        return jsonConfig;
    }

    // remove the old progress calculation ones and replace then with the new field ids
    @Nullable
    private String convertToProgressDefiningField(String fieldIdForProgress) {
        // storyPoints maps to the story points field id, or to null when that field is absent. Any
        // other value, such as a custom field id, passes through unchanged.
        if (fieldIdForProgress.equals("issueCount")) {
            return "completedIssues";
        } else if (fieldIdForProgress.equals("storyPoints")) {
            if (getStoryPointsCustomField() == null) {
                return null;
            }
            return getStoryPointsCustomField().getId();
        }
        return fieldIdForProgress;
    }

    /**
     * Maps the two legacy three-part formats to their new names; every other value becomes
     * logged_total.
     */
    private String convertToTimeFormat(String displayTimeIssuePanelComponents) {
        if (displayTimeIssuePanelComponents.equals("logged_time_total_remaining")) {
            return "logged_total_remaining";
        } else if (displayTimeIssuePanelComponents.equals("logged_time_estimated_remaining")) {
            return "logged_estimated_remaining";
        }
        return "logged_total";
    }

    /**
     * Legacy keys are prefixed with the plugin key and a dot. For example, plugin key k and config
     * key showTimeRow give k.showTimeRow.
     */
    private String buildCompleteConfigKey(String configKey) {
        return getPluginKey() + "." + configKey;
    }

    /**
     * The unlimited pager loads every matching epic into one list. The search runs with the
     * logged-in user's permissions, so only epics that user can see are returned for migration.
     */
    private List<Issue> getAllEpicIssues(IssueType epicIssueType) throws SearchException {
        final ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        final Query query = buildEpicIssuesJqlQuery(epicIssueType);
        return searchService.search(currentUser, query, PagerFilter.getUnlimitedFilter()).getResults();
    }

    private Query buildEpicIssuesJqlQuery(IssueType epicIssueType) {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder().where();
        // Builds a single issuetype equals clause that matches the epic type by its name, not its
        // id.
        clauseBuilder = clauseBuilder.issueType().eq(epicIssueType.getName());
        return clauseBuilder.endWhere().buildQuery();
    }

    public String getPluginKey() {
        // The license manager supplies the plugin key, which prefixes every legacy settings key
        // read by this task.
        return pluginLicenseManager.getPluginKey();
    }

    /**
     * A null outcome or a null returned value leaves the cache empty, so each later call asks the
     * service again until one returns a field.
     */
    private CustomField getStoryPointsCustomField() {
        if (cachedStoryPointsCustomField == null) {
            ServiceOutcome<CustomField> storyPointsCustomField = managedCustomFieldsService.getStoryPointsCustomField();
            if (storyPointsCustomField != null) {
                cachedStoryPointsCustomField = storyPointsCustomField.getReturnedValue();
            }
        }
        return cachedStoryPointsCustomField;
    }

    /**
     * Returns the logger set at construction and builds a class logger only when that field is
     * null.
     */
    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass());
        }
        return logger;
    }
}
