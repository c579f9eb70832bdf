/*
 * Sums time spent, original estimate, remaining estimate and an optional budget custom field over
 * a list of issues into instance fields. It then emits a combined display string, laid out
 * according to the configured time format, and one raw-plus-formatted value per aggregate. The
 * totals live in fields that are only ever added to, so each getXmlValues call on the same
 * instance adds to the sums of earlier calls.
 */
package misaza.plugins;

import misaza.plugins.configuration.ConfigurationFieldModel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.List;

public class ProgressRowXmlCalculatorTime implements ProgressRowXmlCalculator {
    private FormatterAbstract formatter;

    private ConfigurationFieldModel configurationFieldModel = null;

    /**
     * Running totals filled by calculateProgressTime; they are never reset.
     */
    private long timeSpent = 0;
    private long originalEstimate = 0;
    private long remainingEstimate = 0;
    private Double timeBudget = 0.0;

    public ProgressRowXmlCalculatorTime(FormatterAbstract formatter, ConfigurationFieldModel configurationFieldModel) {
        this.formatter = formatter;
        this.configurationFieldModel = configurationFieldModel;
    }

    @Override
    public List<ProgressRowXmlValue> getXmlValues(List<Issue> issues) throws Exception {
        // Must run first, because the values below are read from the fields it fills.
        calculateProgressTime(issues);

        List<ProgressRowXmlValue> xmlValues = new ArrayList<>();

        xmlValues.add(new ProgressRowXmlValue(
                "customfieldvalue",
                "",
                getCustomFieldValue(
                        configurationFieldModel.getTimeFormat(),
                        timeSpent,
                        originalEstimate,
                        remainingEstimate,
                        timeBudget
                )
        ));
        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_timeoriginalestimate",
                String.valueOf(originalEstimate),
                getTimeFormated(originalEstimate)
        ));
        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_timeremainingestimate",
                String.valueOf(remainingEstimate),
                getTimeFormated(remainingEstimate)
        ));
        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_timespent",
                String.valueOf(timeSpent),
                getTimeFormated(timeSpent)
        ));
        if (timeBudget != null) {
            xmlValues.add(new ProgressRowXmlValue(
                    "aggregate_timebudget",
                    String.valueOf(timeBudget),
                    getTimeFormated(timeBudget)
            ));
        }
        return xmlValues;
    }

    private String getCustomFieldValue(
            String timeFormat,
            Long timeSpent,
            Long originalEstimate,
            Long remainingEstimate,
            Double timeBudget
    ) {
        // Unrecognized format names fall through to the two-part "spent / maximum" form.
        if (timeFormat.equals("logged_total_remaining")) {
            return getTimeFormated(timeSpent) + " / " + getTimeFormated(calculateMaximumProgress(timeSpent, originalEstimate, remainingEstimate)) + " / " + getTimeFormated(remainingEstimate);
        } else if (timeFormat.equals("logged_budget_remaining")) {
            return getTimeFormated(timeSpent) + " / " + getTimeFormated(timeBudget) + " / " + getTimeFormated(remainingEstimate);
        } else if (timeFormat.equals("logged_estimated_remaining")) {
            return getTimeFormated(timeSpent) + " / " + getTimeFormated(originalEstimate) + " / " + getTimeFormated(remainingEstimate);
        } else {
            return getTimeFormated(timeSpent) + " / " + getTimeFormated(calculateMaximumProgress(timeSpent, originalEstimate, remainingEstimate));
        }
    }

    /**
     * Uses the larger of spent plus remaining and the original estimate, so an overrun raises the
     * total. For example, spent 5000, remaining 4000 and estimate 7200 give 9000, while spent
     * 3600, remaining 1800 and estimate 7200 give 7200.
     */
    private Long calculateMaximumProgress(Long timeSpent, Long originalEstimate, Long remainingEstimate) {
        return Math.max(timeSpent + remainingEstimate, originalEstimate);
    }

    /**
     * Calculates lengths of the story
     * Sums up:
     *      total time spent
     *      total original estimate
     *      total remaining time
     *      total budget time
     */
    public boolean calculateProgressTime(List<Issue> issues) {
        CustomField timeBudgetField = null;
        String timeBudgetFieldId = configurationFieldModel.getBudgetField();
        // The budget field is looked up only when a non-empty id is configured; otherwise budget
        // is left at its current value.
        if (timeBudgetFieldId != null && !timeBudgetFieldId.equals("")) {
            timeBudgetField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(timeBudgetFieldId);
        }
        for (Issue issue: issues) {
            // Missing time values count as zero.
            timeSpent += issue.getTimeSpent() == null ? 0 : issue.getTimeSpent().longValue();
            originalEstimate += issue.getOriginalEstimate() == null ? 0 : issue.getOriginalEstimate().longValue();

            // Remaining time is skipped only for resolved issues, and only when the configuration
            // asks to ignore it for closed issues.
            if (issue.getResolutionObject() == null || !configurationFieldModel.getIgnoreRemainingTimeForClosedIssues()) {
                remainingEstimate += issue.getEstimate() == null ? 0 : issue.getEstimate().longValue();
            }

            if (timeBudgetField != null) {
                Object value = issue.getCustomFieldValue(timeBudgetField);
                if (value != null) {
                    if (timeBudget == null) {
                        timeBudget = 0.0;
                    }
                    // The cast expects the field to hold a Double; a value of another type throws
                    // ClassCastException.
                    timeBudget += (Double)value;
                }
            }
        }

        // The result is always true, so callers learn nothing from it beyond completion.
        return true;
    }

    private String getTimeFormated(long time) {
        return formatter.format(time);
    }

    private String getTimeFormated(Double time) {
        return formatter.format(time);
    }

    public long getTimeSpent () {
        return this.timeSpent;
    }

    /**
     * Same maximum as calculateMaximumProgress, computed from the accumulated totals.
     */
    public long getSummateTime() {
        return Math.max(timeSpent + remainingEstimate, originalEstimate);
    }
}
