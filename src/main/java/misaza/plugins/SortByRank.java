/*
 * Compares IssueNodes by the string form of each issue's rank custom field value, so ordering is
 * lexicographic rather than numeric.
 */
package misaza.plugins;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Comparator;

public class SortByRank implements Comparator<IssueNode> {
    private final CustomField rankCustomField;

    SortByRank(CustomField rankCustomField) {
        this.rankCustomField = rankCustomField;
    }

    /**
     * Sort two issues based on its custom rank field value
     * @return int
     */
    @Override
    public int compare(IssueNode issueNodeA, IssueNode issueNodeB) {
        // If either issue has no rank value, toString is called on null and a NullPointerException
        // stops the sort.
        return issueNodeA.getIssue()
            .getCustomFieldValue(rankCustomField)
            .toString()
            .compareTo(
                    issueNodeB.getIssue().getCustomFieldValue(rankCustomField).toString()
            )
        ;
    }
}
