/*
 * Produces an empty HTML div whose data attributes carry three JIRA time-tracking settings: hours
 * per day, days per week and the default time unit. Page scripts can read the settings from this
 * div. Each setting is looked up through the application properties held in a field and quoted
 * into its own attribute.
 */
package misaza.plugins;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

/**
 *
 * Provide data attributes to the container element in relation to data from JIRA settings
 * Hours per day, days per week and jira timetracking format
 *
 */
public class BaseDataProvider {

    private ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

    /**
     * Appends the attributes in a fixed order; with eight hours per day, for example, the tag
     * gains data-hours-per-day="8".
     */
    public String renderTag() {
        String data = "";
        data += buildDataAttributeForJiraSetting("jira.timetracking.hours.per.day", "hours-per-day");
        data += buildDataAttributeForJiraSetting("jira.timetracking.days.per.week", "days-per-week");
        data += buildDataAttributeForJiraSetting("jira.timetracking.default.unit", "jira-time-format");

        return "<div class=\"misaza-epicSumUp-base-data\"" + data + "></div>";
    }

    private String getJiraTimetrackingHoursPerDay() {
        String settingString = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.timetracking.hours.per.day");
        if (settingString == null) {
            return "";
        }

        return settingString;
    }

    private String buildDataAttributeForJiraSetting(String jiraKey, String misazaKey) {
        return " data-" + misazaKey + "=\"" + applicationProperties.getDefaultBackedString(jiraKey) + "\"";
    }
}
