// Stand-in for Jira's com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer implements FieldIndexer {
    private final FieldVisibilityManager fieldVisibilityManager;
    protected final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.customField = customField;
    }

    public String getDocumentFieldId() {
        return customField.getId();
    }

    public void addIndex(Document doc, Issue issue) {
        if (fieldVisibilityManager.isFieldVisible(customField.getId(), issue)) {
            addDocumentFieldsSearchable(doc, issue);
        } else {
            addDocumentFieldsNotSearchable(doc, issue);
        }
    }

    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
}
