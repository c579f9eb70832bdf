/*
 * Builds progress rows for one progress-type custom field on an epic. getXmlValues picks the panel
 * field that this field's type key points to in the configuration relevant to the user and epic.
 * It then picks a calculator by that panel field's id, collects the epic's issues under the panel
 * field's include flags and lets the calculator produce the rows. An unknown type key or panel
 * field id yields an empty list rather than an error.
 */
package misaza.plugins.customfields;

import misaza.plugins.FormatterAbstract;
import misaza.plugins.FormatterDecimal;
import misaza.plugins.FormatterTimeHourDay;
import misaza.plugins.IssueCollector;
import misaza.plugins.ProgressRowXmlCalculator;
import misaza.plugins.ProgressRowXmlCalculatorCustomField;
import misaza.plugins.ProgressRowXmlCalculatorIssueCount;
import misaza.plugins.ProgressRowXmlCalculatorTime;
import misaza.plugins.ProgressRowXmlValue;
import misaza.plugins.configuration.ConfigurationFieldModel;
import misaza.plugins.configuration.ConfigurationModel;
import misaza.plugins.configuration.ConfigurationProvider;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomFieldXmlController {
    private final IssueCollector issueCollector;
    private final ManagedCustomFieldsService managedCustomFieldsService;
    private final ConfigurationProvider configurationProvider;
    /**
     * The field whose type key decides which panel field the rows measure.
     */
    private CustomField field;

    public CustomFieldXmlController(ManagedCustomFieldsService managedCustomFieldsService,
                                    CustomField field,
                                    ConfigurationProvider configurationProvider) {
        this.managedCustomFieldsService = managedCustomFieldsService;
        this.issueCollector = new IssueCollector(this.managedCustomFieldsService);
        this.configurationProvider = configurationProvider;
        this.field = field;
    }

    /**
     * Configuration comes first, because both the include flags and the calculator depend on the
     * panel field chosen from it.
     */
    public List<ProgressRowXmlValue> getXmlValues(ApplicationUser currentUser, Issue epic) throws Exception {    
        ConfigurationModel configurationModel =
                configurationProvider.getReleventConfiguration(currentUser, epic);
        Locale userLocale = ComponentAccessor.getLocaleManager().getLocaleFor(currentUser);
        ConfigurationFieldModel configurationFieldModel = getConfigurationFieldModel(field, configurationModel);
        if (configurationFieldModel == null) {
            return new ArrayList<ProgressRowXmlValue>();
        }
        boolean includeSubTasks = configurationFieldModel.getIncludeSubTasks();
        boolean includeEpic = configurationFieldModel.getIncludeEpic();
        
        // The user's locale shapes the number format that every formatter uses.
        ProgressRowXmlCalculator progressRowXmlCalculator = getProgressRowXmlCalculator(configurationFieldModel, DecimalFormat.getNumberInstance(userLocale));
        if (progressRowXmlCalculator == null) {
            return new ArrayList<ProgressRowXmlValue>();
        }

        // Issues are gathered only once a calculator exists.
        List<Issue> issues = getIssues(currentUser, epic, includeEpic, includeSubTasks);
        return progressRowXmlCalculator.getXmlValues(issues);
    }

    /**
     * The epic itself comes first when included, then every issue collected under it. Any
     * exception from collection yields an empty list, so the calculator gets no issues instead of
     * failing.
     */
    private List<Issue> getIssues(ApplicationUser currentUser, Issue epic, boolean includeEpic, boolean includeSubTasks) {
        try {
            List<Issue> issues = new ArrayList<Issue>();
            if (includeEpic) {
                issues.add(epic);
            }
            issues.addAll(this.issueCollector.collectAllIssuesFromEpic(currentUser, epic, includeSubTasks));
            return issues;
        } catch (Exception exception) {
            return new ArrayList<Issue>();
        }
    }

    /**
     * "time" gets a time calculator in the panel field's time unit, "completedIssues" gets an
     * issue counter, and any id starting with "customfield_" sums that field; any other id returns
     * null, which the caller turns into no rows.
     */
    private ProgressRowXmlCalculator getProgressRowXmlCalculator(ConfigurationFieldModel configurationFieldModel, NumberFormat decimalFormat) {
        String fieldId = configurationFieldModel.getFieldId();

        if (fieldId.equals("time")) {
            String displayTimeFormat = configurationFieldModel.getTimeUnit();
            FormatterAbstract formatter = new FormatterTimeHourDay(decimalFormat, displayTimeFormat);
            return new ProgressRowXmlCalculatorTime(formatter, configurationFieldModel);
        }

        if (fieldId.equals("completedIssues")) {
            FormatterAbstract formatter = new FormatterDecimal(decimalFormat);
            return new ProgressRowXmlCalculatorIssueCount(formatter);
        }

        if (fieldId.startsWith("customfield_")) {
            FormatterAbstract formatter = new FormatterDecimal(decimalFormat);
            CustomField customField =
                    ComponentAccessor.getCustomFieldManager().getCustomFieldObject(fieldId);
            return new ProgressRowXmlCalculatorCustomField(formatter, customField);
        }

        return null;
    }

    /**
     * Maps the field's type key to a panel field. The generic progress type follows the
     * configuration's progress-defining field id, and the story points type resolves the story
     * points field's id through the service. Any other key returns null.
     */
    private ConfigurationFieldModel getConfigurationFieldModel(CustomField field, ConfigurationModel configurationModel) {
        String key = field.getCustomFieldType().getKey();

        if (key.equals("misaza.plugins.epicSumUp:epic-sum-up-custom-field-progress")) {
            String progressDefiningFieldId =
                    configurationModel.getProgressDefiningField();
            return configurationModel.getPanelFieldById(progressDefiningFieldId);
        } else if (key.equals("misaza.plugins.epicSumUp:epic-sum-up-custom-field-time-progress")) {
            return configurationModel.getPanelFieldById("time");
        } else if (key.equals("misaza.plugins.epicSumUp:epic-sum-up-custom-field-issue-count-progress")) {
            return configurationModel.getPanelFieldById("completedIssues");
        } else if (key.equals("misaza.plugins.epicSumUp:epic-sum-up-custom-field-story-points-progress")) {
            ServiceOutcome<CustomField> storyPointsCustomField = managedCustomFieldsService.getStoryPointsCustomField();
            // A failed lookup holds no value, and then there are no rows.
            if (storyPointsCustomField != null && storyPointsCustomField.getReturnedValue() != null) {
                CustomField storyPointsCustomFieldValue = storyPointsCustomField.getReturnedValue();
                return configurationModel.getPanelFieldById(storyPointsCustomFieldValue.getId());
            }
        }

        return null;
    }
}
