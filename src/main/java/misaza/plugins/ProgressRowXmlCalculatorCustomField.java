/*
 * Sums a numeric custom field over a list of issues, once over all of them as the total and once
 * over resolved ones as the current value. It emits three values: a combined "current / total"
 * display string, and the two aggregates, each with a raw string and a formatted form. Issues
 * without a value count as zero.
 */
package misaza.plugins;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.List;

public class ProgressRowXmlCalculatorCustomField implements ProgressRowXmlCalculator {
    private FormatterAbstract formatter;
    private CustomField customField;

    /**
     * Constructor
     */
    public ProgressRowXmlCalculatorCustomField(
            FormatterAbstract formatter,
            CustomField customField
    ) {
        this.formatter = formatter;
        this.customField = customField;
    }

    @Override
    public List<ProgressRowXmlValue> getXmlValues(List<Issue> issues) throws Exception {

        // Example: values 3 (open), 5 (resolved) and empty give a current of 5.0 and a total of
        // 8.0, so the raw aggregate strings are "5.0" and "8.0".
        Double current = summateValuesFromCustomFieldValuesWithResolution(issues, customField);
        Double total = summateValuesFromCustomFieldValues(issues, customField);

        List<ProgressRowXmlValue> xmlValues = new ArrayList<>();

        // The combined row carries only a display value; its raw value is left empty.
        xmlValues.add(new ProgressRowXmlValue(
                "customfieldvalue",
                "",
                getCustomFieldValue(current, total)
        ));

        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_current",
                String.valueOf(current),
                formatter.format(current.doubleValue())
        ));
        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_total",
                String.valueOf(total),
                formatter.format(total.doubleValue())
        ));

        return xmlValues;
    }

    private String getCustomFieldValue(Double current, Double total) {
        return formatter.format(current.doubleValue()) + " / " + formatter.format(total.doubleValue());
    }

    /**
     * Summate values from custom field value to a single number
     */
    public double summateValuesFromCustomFieldValues(List<Issue> issues, CustomField customField) {

        double totalValues = 0.0;
        for(Issue issue: issues) {
            totalValues += getDoubleFromFieldValue(issue, customField);
        }

        return totalValues;
    }

    /**
     * Summate values from custom field value to a single number where issue where resolution is set
     */
    public double summateValuesFromCustomFieldValuesWithResolution(List<Issue> issues, CustomField customField) {

        double totalValues = 0.0;
        for(Issue issue: issues) {
            // An issue counts as done whenever a resolution is set, regardless of its status.
            if (issue.getResolutionObject() != null) {
                totalValues += getDoubleFromFieldValue(issue, customField);
            }
        }

        return totalValues;
    }

    private double getDoubleFromFieldValue(Issue issue, CustomField customField) {
        // For a field that is not a number type, every issue contributes 0.0, so both sums come
        // out as 0.0.
        if (!(customField.getCustomFieldType() instanceof NumberCFType)) {
            return 0.0;
        }
        NumberCFType customFieldType = (NumberCFType) customField.getCustomFieldType();
        Double value = customFieldType.getValueFromIssue(customField, issue);
        if (value == null) {
            return 0.0;
        }
        return value.doubleValue();
    }
}
