// Stand-in for Jira's com.atlassian.jira.issue.search.searchers.information.SearcherInformation.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation {
    List<FieldIndexer> getRelatedIndexers();
}
