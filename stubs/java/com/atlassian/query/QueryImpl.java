// Stand-in for Jira's com.atlassian.query.QueryImpl.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.SearchSort;

import java.util.ArrayList;
import java.util.List;

public class QueryImpl implements Query {
    private final Clause whereClause;
    private final List<SearchSort> searchSorts;

    /**
     * Takes the sorts as a plain list, whereas Jira's QueryImpl takes an OrderBy clause that holds
     * them.
     */
    public QueryImpl(Clause whereClause, List<SearchSort> searchSorts) {
        this.whereClause = whereClause;
        this.searchSorts = new ArrayList<SearchSort>(searchSorts);
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    public List<SearchSort> getSearchSorts() {
        return searchSorts;
    }
}
