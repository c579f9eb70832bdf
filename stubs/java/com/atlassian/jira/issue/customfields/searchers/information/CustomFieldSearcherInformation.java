// Stand-in for Jira's com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.SearcherInformation;

import java.util.ArrayList;
import java.util.List;

public class CustomFieldSearcherInformation implements SearcherInformation {
    private final String id;
    private final List<FieldIndexer> relatedIndexers;

    public CustomFieldSearcherInformation(String id, List<? extends FieldIndexer> relatedIndexers) {
        this.id = id;
        this.relatedIndexers = new ArrayList<FieldIndexer>(relatedIndexers);
    }

    public String getId() {
        return id;
    }

    public List<FieldIndexer> getRelatedIndexers() {
        return relatedIndexers;
    }
}
