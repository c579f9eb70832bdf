// Stand-in for Jira's com.atlassian.query.Query: a where clause and its ordering.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.SearchSort;

import java.util.List;

public interface Query {
    Clause getWhereClause();

    List<SearchSort> getSearchSorts();
}
