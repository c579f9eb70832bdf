/*
 * Formats a count of seconds as hours or days rounded to one decimal, adding an h or d suffix. The
 * unit comes from the constructor, and days use JIRA's hours-per-day setting.
 */
package misaza.plugins;

import com.atlassian.jira.component.ComponentAccessor;

import java.text.NumberFormat;

public class FormatterTimeHourDay extends FormatterAbstract {

    private final NumberFormat decimalFormat;
    private final String displayTimeFormat;

    public FormatterTimeHourDay(NumberFormat decimalFormat, String displayTimeFormat) {
        this.decimalFormat = decimalFormat;
        this.displayTimeFormat = displayTimeFormat;
    }

    public String format(double dValue) {
        // Anything below one minute, negatives included, shows as zero.
        if (dValue < 60) {
            dValue = 0;
        }

        if (this.displayTimeFormat.equals("days")) {
            double hoursPerDay = Double.parseDouble(ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.timetracking.hours.per.day"));
            // For example, 27000 seconds with 8 hours per day gives 7.5 hours, then 0.9375 days,
            // which is rounded to 0.9 before formatting.
            double days = dValue / 3600.0 / hoursPerDay;
            days = Math.round(days * 10.0) / 10.0;
            return this.decimalFormat.format(days) + 'd';
        } else {
            double hours = dValue / 3600.0;
            hours = Math.round(hours * 10.0) / 10.0;
            return this.decimalFormat.format(hours) + 'h';
        }
    }

    public String formatFromDoubleString(String value) {
        if (value != null && !value.equals("")) {
            return format(Double.parseDouble(value));
        }
        return "";
    }
}
