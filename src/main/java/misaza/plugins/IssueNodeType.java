/*
 * Five node kinds as plain constants, without the text names that IssueNode.Type carries.
 */
package misaza.plugins;

public enum IssueNodeType {
    ESU_CONTAINER, EPIC, SUB_ISSUE, SUB_TASK, NONE
}
