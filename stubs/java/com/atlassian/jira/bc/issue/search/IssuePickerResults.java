// Stand-in for Jira's com.atlassian.jira.bc.issue.search.IssuePickerResults: one labelled section of picker hits.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public class IssuePickerResults {
    private final Collection<Issue> issues;
    private final int total;
    private final String label;
    private final String id;

    public IssuePickerResults(Collection<Issue> issues, int total, String label, String id) {
        this.issues = issues;
        this.total = total;
        this.label = label;
        this.id = id;
    }

    public Collection<Issue> getIssues() {
        return issues;
    }

    public int getTotal() {
        return total;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }
}
