/*
 * Contract for turning a list of issues into named progress row values.
 */
package misaza.plugins;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface ProgressRowXmlCalculator {
    public List<ProgressRowXmlValue> getXmlValues(List<Issue> issues) throws Exception;
}
