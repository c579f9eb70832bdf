// Stand-in for Jira's com.atlassian.jira.util.JiraDurationUtils: reads and writes "1w 2d 3h 30m"
// durations by Jira's hours-per-day and days-per-week settings.
package com.atlassian.jira.util;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraDurationUtils {
    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm])");
    private final ApplicationProperties applicationProperties;

    public JiraDurationUtils(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Ignores the locale, which Jira's parser uses to read localized unit names; here only the
     * letters w, d, h and m are read.
     */
    public Long parseDuration(String duration, Locale locale) throws InvalidDurationException {
        String text = duration == null ? "" : duration.trim().toLowerCase(Locale.ENGLISH);
        if (text.isEmpty()) {
            throw new InvalidDurationException("Invalid duration: '" + duration + "'");
        }
        if (text.matches("\\d+")) {
            String unit = applicationProperties.getDefaultBackedString(APKeys.JIRA_TIMETRACKING_DEFAULT_UNIT);
            return Long.parseLong(text) * secondsOf(unit == null ? "m" : unit.substring(0, 1));
        }
        Matcher matcher = PART.matcher(text);
        double seconds = 0;
        int end = 0;
        while (matcher.find()) {
            if (!text.substring(end, matcher.start()).trim().isEmpty()) {
                break;
            }
            seconds += Double.parseDouble(matcher.group(1)) * secondsOf(matcher.group(2));
            end = matcher.end();
        }
        if (end == 0 || !text.substring(end).trim().isEmpty()) {
            throw new InvalidDurationException("Invalid duration: '" + duration + "'");
        }
        return Math.round(seconds);
    }

    public String getShortFormattedDuration(Long duration) {
        long minutes = duration / 60;
        long perDay = secondsOf("d") / 60;
        long perWeek = secondsOf("w") / 60;
        StringBuilder text = new StringBuilder();
        long[] amounts = {minutes / perWeek, minutes % perWeek / perDay, minutes % perDay / 60, minutes % 60};
        String[] units = {"w", "d", "h", "m"};
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                text.append(text.length() > 0 ? " " : "").append(amounts[i]).append(units[i]);
            }
        }
        return text.length() > 0 ? text.toString() : "0m";
    }

    private long secondsOf(String unit) {
        double hoursPerDay = Double.parseDouble(applicationProperties.getDefaultBackedString(APKeys.JIRA_TIMETRACKING_HOURS_PER_DAY));
        double daysPerWeek = Double.parseDouble(applicationProperties.getDefaultBackedString(APKeys.JIRA_TIMETRACKING_DAYS_PER_WEEK));
        switch (unit) {
            case "w":
                return Math.round(daysPerWeek * hoursPerDay * 3600);
            case "d":
                return Math.round(hoursPerDay * 3600);
            case "h":
                return 3600;
            default:
                return 60;
        }
    }
}
