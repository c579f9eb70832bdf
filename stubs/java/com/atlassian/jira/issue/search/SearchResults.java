// Stand-in for Jira's com.atlassian.jira.issue.search.SearchResults: one page of the found issues
// and how many were found in all.
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {
    private final List<T> results;
    private final int total;

    public SearchResults(List<T> results, int total, int maxResults, int startIndex) {
        this.results = results;
        this.total = total;
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
