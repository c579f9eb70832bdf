/*
 * Counts resolved issues against all given issues. For example, 4 issues with 1 resolved give a
 * current of 1 and a total of 4. Only the combined "current / total" string goes through the
 * formatter; the aggregate values use String.valueOf for both their raw and display forms.
 */
package misaza.plugins;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

public class ProgressRowXmlCalculatorIssueCount  implements ProgressRowXmlCalculator {
    private FormatterAbstract formatter;

    public ProgressRowXmlCalculatorIssueCount(
            FormatterAbstract formatter
    ) {
        this.formatter = formatter;
    }

    @Override
    public List<ProgressRowXmlValue> getXmlValues(List<Issue> issues) throws Exception {

        Integer current = summateCompletedIssuesCount(issues);
        Integer total = issues.size();

        List<ProgressRowXmlValue> xmlValues = new ArrayList<>();

        xmlValues.add(new ProgressRowXmlValue(
                "customfieldvalue",
                "",
                getCustomFieldValue(current, total)
        ));

        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_current",
                String.valueOf(current),
                String.valueOf(current)
        ));

        xmlValues.add(new ProgressRowXmlValue(
                "aggregate_total",
                String.valueOf(total),
                String.valueOf(total)
        ));

        return xmlValues;
    }

    private String getCustomFieldValue(Integer current, Integer total) {
        return formatter.format(current.intValue()) + " / " + formatter.format(total.intValue());
    }

    public Integer summateCompletedIssuesCount(List<Issue> issues) {
        Integer count = 0;
        for(Issue issue: issues) {
            // As in the custom field calculator, a set resolution is what marks an issue complete.
            if (issue.getResolutionObject() != null) {
                count++;
            }
        }

        return count;
    }
}
