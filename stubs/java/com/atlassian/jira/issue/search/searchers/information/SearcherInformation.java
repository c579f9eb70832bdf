// Stand-in for Jira's com.atlassian.jira.issue.search.searchers.information.SearcherInformation.
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {
    List<FieldIndexer> getRelatedIndexers();
}
