// Stand-in for Jira's com.atlassian.jira.JiraDataTypes.
package com.atlassian.jira;

public final class JiraDataTypes {
    public static final JiraDataType ISSUE = new JiraDataType() {
    };
    public static final JiraDataType DURATION = new JiraDataType() {
    };
    public static final JiraDataType ISSUE_TYPE = new JiraDataType() {
        @Override
        public String toString() {
            return "issuetype";
        }
    };

    private JiraDataTypes() {
    }
}
