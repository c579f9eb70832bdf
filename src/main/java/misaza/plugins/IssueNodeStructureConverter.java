/*
 * Flattens an IssueNode tree into a list in pre-order; for a root R with children A (holding A1)
 * and B, it returns R, A, A1, B.
 */
package misaza.plugins;

import java.util.ArrayList;
import java.util.List;

public class IssueNodeStructureConverter {

    public List<IssueNode> toFlatStructure(IssueNode issueNode) {
        List<IssueNode> issueNodeList = new ArrayList<>();

        issueNodeList.add(issueNode);

        for (IssueNode subIssueNode: issueNode.getSubIssueNodes()) {
            if (subIssueNode.getSubIssueNodes().size() == 0) {
                issueNodeList.add(subIssueNode);
            } else {
                issueNodeList.addAll(toFlatStructure(subIssueNode));
            }
        }

        return issueNodeList;
    }
}
