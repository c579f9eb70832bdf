// Stand-in for Jira's com.atlassian.jira.jql.query.QueryFactoryResult: a Lucene query for one clause.
package com.atlassian.jira.jql.query;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Holds only the Lucene query: Jira's own result also carries a must-not-occur flag for negated
 * clauses, which this stub never reports.
 */
public class QueryFactoryResult {
    private final Query luceneQuery;

    public QueryFactoryResult(Query luceneQuery) {
        this.luceneQuery = luceneQuery;
    }

    public static QueryFactoryResult createFalseResult() {
        return new QueryFactoryResult(new BooleanQuery.Builder().build());
    }

    public Query getLuceneQuery() {
        return luceneQuery;
    }
}
