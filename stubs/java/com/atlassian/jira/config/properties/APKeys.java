// Stand-in for Jira's com.atlassian.jira.config.properties.APKeys: application property names.
package com.atlassian.jira.config.properties;

public interface APKeys {
    String JIRA_TIMETRACKING_HOURS_PER_DAY = "jira.timetracking.hours.per.day";
    String JIRA_TIMETRACKING_DAYS_PER_WEEK = "jira.timetracking.days.per.week";
    String JIRA_TIMETRACKING_DEFAULT_UNIT = "jira.timetracking.default.unit";
}
