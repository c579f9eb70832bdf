// Stand-in for Jira's com.atlassian.jira.issue.label.Label: its text is its string form.
package com.atlassian.jira.issue.label;

public class Label {
    private final Long id;
    private final Long issueId;
    private final String label;

    public Label(Long id, Long issueId, String label) {
        this.id = id;
        this.issueId = issueId;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
