// Stand-in for Jira's com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {
    private final List<FieldIndexer> relatedIndexers;

    /**
     * Only the indexers are kept. Jira also keeps the id, name key and field.
     */
    public CustomFieldSearcherInformation(String fieldId, String nameKey, List<FieldIndexer> relatedIndexers,
                                          AtomicReference<CustomField> fieldReference) {
        this.relatedIndexers = relatedIndexers;
    }

    public List<FieldIndexer> getRelatedIndexers() {
        return relatedIndexers;
    }
}
