// Stand-in for Jira's com.atlassian.jira.issue.index.indexers.impl.NumberCustomFieldIndexer: a
// number in the DoubleConverter's index form.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;

public class NumberCustomFieldIndexer extends AbstractCustomFieldIndexer {
    private final DoubleConverter doubleConverter;

    public NumberCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField, DoubleConverter doubleConverter) {
        super(fieldVisibilityManager, customField);
        this.doubleConverter = doubleConverter;
    }

    public void addDocumentFieldsSearchable(Document doc, Issue issue) {
        Object value = customField.getValue(issue);
        if (value instanceof Double) {
            doc.add(new StringField(getDocumentFieldId(), doubleConverter.getStringForLucene((Double) value), Field.Store.YES));
        }
    }

    /**
     * Adds nothing in this stub, whereas Jira's indexer still stores the value, unsearchable, when
     * the field is not visible.
     */
    public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
    }
}
