/*
 * Wraps an issue as a tree node with a kind, child nodes and the id of its parent issue. The kind
 * is fixed once in the constructor from the issue, the epic issue type and the container flag.
 * addSubIssueNode links a child by recording this node's issue id in it.
 */
package misaza.plugins;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

public class IssueNode {

    /**
     * The text names feed the views, and EPIC and ESU_CONTAINER both render as container.
     */
    public enum Type {
        NONE {
            public String toString() {
                return "none";
            }
        },
        EPIC {
            public String toString() {
                return "container";
            }
        },
        ESU_CONTAINER {
            public String toString() {
                return "container";
            }
        },
        SUB_ISSUE {
            public String toString() {
                return "subIssue";
            }
        },
        SUB_TASK {
            public String toString() {
                return "subTask";
            }
        };
        /**
         * Declared abstract, so every constant must supply its own text name.
         */
        public abstract String toString();
    }

    private final IssueType epicIssueType;
    private Boolean isContainer;
    private final Issue issue;
    private Long parentIssueId = null;
    private Type type;
    private List<IssueNode> subIssueNodes = new ArrayList<>();

    @NotNull
    IssueNode(Issue issue, IssueType epicIssueType, Boolean isContainer) {
        this.epicIssueType = epicIssueType;
        this.isContainer = isContainer;
        this.issue = issue;
        this.type = this.getNodeType();
    }

    public Type getType() {
        return this.type;
    }

    public String getTypeTextName() {
        return this.type.toString();
    }

    public Issue getIssue() {
        return issue;
    }

    /**
     * A null child is ignored; any other child has its recorded parent id overwritten.
     */
    public void addSubIssueNode(IssueNode subIssueNode) {
        if (subIssueNode != null) {
            subIssueNode.setParentIssueId(this.getIssue().getId());
            this.subIssueNodes.add(subIssueNode);
        }

    }

    /**
     * Returns the live list, so changes made by callers alter this node's children.
     */
    public List<IssueNode> getSubIssueNodes() {
        return this.subIssueNodes;
    }

    public Long getParentIssueId() {
        return parentIssueId;
    }

    public void setParentIssueId(Long issueId) {
        this.parentIssueId = issueId;
    }

    /**
     * The checks run in order: sub-task wins over epic, and epic over container. The container
     * flag is unboxed, so it must not be null when that check is reached.
     */
    private Type getNodeType() {

        if (this.issue.isSubTask()) {
            return Type.SUB_TASK;
        }

        // Compared by id, so another instance of the epic type, e.g. after a cache reload, matches
        // too.
        if (this.epicIssueType != null && this.epicIssueType.getId().equals(this.issue.getIssueTypeId())) {
            return Type.EPIC;
        }

        if (this.isContainer) {
            return Type.ESU_CONTAINER;
        }

        return Type.SUB_ISSUE;
    }
}
