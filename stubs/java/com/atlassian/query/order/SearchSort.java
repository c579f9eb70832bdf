// Stand-in for Jira's com.atlassian.query.order.SearchSort: one ORDER BY field.
package com.atlassian.query.order;

public class SearchSort {
    private final String field;
    private final SortOrder order;

    public SearchSort(String field, SortOrder order) {
        this.field = field;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    public SortOrder getSortOrder() {
        return order;
    }
}
