// Stand-in for Jira's com.atlassian.jira.issue.index.indexers.FieldIndexer: writes an issue's field
// into its Lucene document.
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;

import org.apache.lucene.document.Document;

public interface FieldIndexer {
    void addIndex(Document doc, Issue issue);
}
