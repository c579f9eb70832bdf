/*
 * Formats a count of seconds in JIRA's short duration style through JiraDurationUtils. It also
 * accepts text that is either a plain digit string or a JIRA duration expression.
 */
package misaza.plugins;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraDurationUtils;

import org.apache.commons.lang.math.NumberUtils;

public class FormatterTimeJira extends FormatterAbstract {

    private final JiraDurationUtils jiraDurationUtils;

    public FormatterTimeJira(JiraDurationUtils jiraDurationUtils) {
        this.jiraDurationUtils = jiraDurationUtils;
    }

    public String format(double dValue) {
        // Values under sixty seconds, negatives included, collapse to zero; the cast to long then
        // drops any fraction.
        if (dValue < 60) {
            dValue = 0;
        }
        return this.jiraDurationUtils.getShortFormattedDuration((long)dValue);
    }

    public String formatFromDoubleString(String value) {
        if (value != null && !value.equals("")) {
            return format(Double.parseDouble(value));
        }
        return "";
    }

    public String formatAsTime(String value) {
        if (value != null && !value.equals("")) {
            // A digits-only string is taken as seconds. Anything else, such as "2h 30m" or "1.5",
            // goes through duration parsing in the current user's locale.
            return !NumberUtils.isDigits(value) ? format(parseDuration(value)) : format(Double.parseDouble(value));
        }
        return "";
    }

    private long parseDuration(String time) {
        long result;
        try {
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            result = this.jiraDurationUtils.parseDuration(time, jiraAuthenticationContext.getLocale());
        } catch (InvalidDurationException e) {
            // Unparseable input yields zero rather than an error.
            result = 0;
        }

        return result;
    }
}
