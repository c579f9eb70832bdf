// Stand-in for Jira's com.atlassian.jira.bc.issue.search.IssuePickerResults: one labelled section of picker hits.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public class IssuePickerResults {
    private final Collection<Issue> issues;
    private final String label;

    public IssuePickerResults(Collection<Issue> issues, String label) {
        this.issues = issues;
        this.label = label;
    }

    public Collection<Issue> getIssues() {
        return issues;
    }

    public String getLabel() {
        return label;
    }
}
