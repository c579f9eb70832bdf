/*
 * Holds the settings of one panel field: its id, whether epic and sub-task issues are included,
 * how remaining time on closed issues is treated, a budget field, a time unit and format, and
 * workday sizing. ConfigurationModel builds instances mostly through the JSON constructor, which
 * starts from the field defaults and overwrites only the keys it can read. The getters return the
 * stored values unchanged.
 */
package misaza.plugins.configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFieldModel {
    String fieldId = null;
    /**
     * These are the defaults whenever a constructor or JSON key leaves a field unset: flags false,
     * no budget field, unit "hours", format "logged_total", 8 hours per day and 5 days per week.
     */
    Boolean includeEpic = false;
    Boolean includeSubTasks = false;
    Boolean ignoreRemainingTimeForClosedIssues = false;
    String budgetField = null;
    String timeUnit = "hours";
    String timeFormat = "logged_total";
    Integer hoursPerDay =8;
    Integer daysPerWeek =5;

    protected ConfigurationFieldModel(String fieldId, Boolean includeEpic, Boolean includeSubTasks, Boolean ignoreRemainingTimeForClosedIssues, String budgetField, String timeUnit, String timeFormat, Integer hoursPerDay, Integer daysPerWeek) {
        this.fieldId = fieldId;
        this.includeEpic = includeEpic;
        this.includeSubTasks = includeSubTasks;
        this.ignoreRemainingTimeForClosedIssues = ignoreRemainingTimeForClosedIssues;
        this.budgetField = budgetField;
        this.timeUnit = timeUnit;
        this.timeFormat = timeFormat;
        this.hoursPerDay =hoursPerDay;
        this.daysPerWeek = daysPerWeek;
    }

    /**
     * Sets only the id and the two include flags, so the other fields keep their declared
     * defaults; for example timeUnit stays "hours".
     */
    protected ConfigurationFieldModel(String fieldId, Boolean includeEpic, Boolean includeSubTasks) {
        this.fieldId = fieldId;
        this.includeEpic = includeEpic;
        this.includeSubTasks = includeSubTasks;
    }

    /**
     * Each key sits in its own try, so a missing or wrong-typed key keeps that field's default
     * without affecting the others.
     */
    protected ConfigurationFieldModel(JSONObject jsonConfiguration) {
         try {
            fieldId = jsonConfiguration.getString("fieldId");
        } catch (JSONException ignored) {
        }
        try {
            includeEpic = jsonConfiguration.getBoolean("includeEpic");
        } catch (JSONException ignored) {
        }

        try {
            includeSubTasks = jsonConfiguration.getBoolean("includeSubTasks");
        } catch (JSONException ignored) {
        }

         try {
             ignoreRemainingTimeForClosedIssues = jsonConfiguration.getBoolean("ignoreRemainingTimeForClosedIssues");
         } catch (JSONException ignored) {
         }

         try {
             budgetField = jsonConfiguration.getString("timeBudgetField");
         } catch (JSONException ignored) {
         }

         // This is read after timeBudgetField, so budgetField wins when both keys exist. With only
         // timeBudgetField present, this lookup throws, the exception is ignored, and the earlier
         // value is kept.
         try {
             budgetField = jsonConfiguration.getString("budgetField");
         } catch (JSONException ignored) {
         }

         try {
             timeUnit = jsonConfiguration.getString("timeUnit");
         } catch (JSONException ignored) {
         }

         try {
             timeFormat = jsonConfiguration.getString("timeFormat");
         } catch (JSONException ignored) {
         }

         // When these keys are absent the values stay 8 and 5.
         try {
             hoursPerDay = jsonConfiguration.getInt("hoursPerDay");
         } catch (JSONException ignored) {
         }

         try {
             daysPerWeek = jsonConfiguration.getInt("daysPerWeek");
         } catch (JSONException ignored) {
         }
    }

    public String getFieldId() {
        return fieldId;
    }

    public Boolean getIncludeEpic() {
        return includeEpic;
    }

    public Boolean getIncludeSubTasks() {
        return includeSubTasks;
    }

    public Boolean getIgnoreRemainingTimeForClosedIssues() {
        return ignoreRemainingTimeForClosedIssues;
    }

    public String getBudgetField() {
        return budgetField;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public Integer getHoursPerDay() {
        return hoursPerDay;
    }

    public Integer getDaysPerWeek() {
        return daysPerWeek;
    }
}
