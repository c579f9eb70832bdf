// Stand-in for Jira's com.atlassian.jira.issue.IssueKey: checks the PROJECT-123 form.
package com.atlassian.jira.issue;

public final class IssueKey {
    private IssueKey() {
    }

    public static boolean isValidKey(String issueKey) {
        return issueKey != null && issueKey.matches("[A-Za-z][A-Za-z0-9_]*-[0-9]+");
    }
}
