// Stand-in for Jira's com.atlassian.query.order.SortOrder.
package com.atlassian.query.order;

public enum SortOrder {
    ASC, DESC
}
