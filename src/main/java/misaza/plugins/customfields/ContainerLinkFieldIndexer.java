/*
 * Indexes a custom field whose value is an issue id held as a Double. It writes a stored Lucene
 * string field with the linked issue's id and skips ids that no longer resolve to an issue. The
 * searchable and the not-searchable paths write the same field.
 */
package misaza.plugins.customfields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;

public class ContainerLinkFieldIndexer extends AbstractCustomFieldIndexer {

    protected ContainerLinkFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField, DoubleConverter doubleConverter) {

        super(fieldVisibilityManager, customField);
    }

    private void addDocumentFields(Document document, Issue issue) {
    	
        Object value = customField.getValue(issue);

        if (value == null) {
            return;
        }
        
        // The value is cast to Double, and the fraction is dropped, so 10001.0 becomes 10001; a
        // value of any other type throws ClassCastException.
        long issueId = ((Double) value).longValue();
        MutableIssue issueObject = ComponentAccessor.getIssueManager().getIssueObject(issueId);
        
        // An id with no matching issue adds no field, so links to deleted issues are not indexed.
        if(issueObject != null) {
        	
	        // The stored text is the decimal issue id, for example "10001", which is the same form
	        // ContainerLinkIndexValueConverter returns for query values.
	        final Field field = new Field(getDocumentFieldId(),  issueObject.getId().toString(), StringField.TYPE_STORED);
	        document.add(field);
        }
    }

    @Override
    public void addDocumentFieldsSearchable(Document doc, Issue issue) {
        addDocumentFields(doc, issue);
    }

    @Override
    public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
        // The value is indexed the same way whether or not the field is visible.
        addDocumentFields(doc, issue);
    }
}
