// Stand-in for Jira's com.atlassian.jira.jql.builder.JqlOrderByBuilder.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;

public interface JqlOrderByBuilder {
    JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort);

    Query buildQuery();
}
