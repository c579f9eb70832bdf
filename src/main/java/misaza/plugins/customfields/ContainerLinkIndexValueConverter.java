/*
 * Turns a JQL operand into the index value for the container link field. The operand is resolved
 * to an issue, either by numeric id or by issue key, and that issue's id is returned as text.
 * Empty, unparsable or unresolvable input yields null, so it matches nothing.
 */
package misaza.plugins.customfields;

import misaza.plugins.tools.NumericTools;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;

public class ContainerLinkIndexValueConverter extends NumberIndexValueConverter {
     /**
      * Taken from ComponentAccessor once, in the constructor, and reused for every conversion.
      */
     private IssueManager issueManager;
    
    ContainerLinkIndexValueConverter(DoubleConverter doubleConverter) {
        super(doubleConverter);
        issueManager = ComponentAccessor.getIssueManager();
    }
    
    /**
     * Converts String value into Indexable value
     *
     * @param rawValue to be transformed
     * @return indexed value or null if value is invalid
     */
    @Override
    public String convertToIndexValue(final QueryLiteral rawValue) {
        // An empty literal, such as the EMPTY operand, has no index value.
        if (rawValue.isEmpty()) {
            return null;
        }

        try {
            // Numeric and string literals both become text here, so 10001 and "ABC-12" go through
            // the same lookup.
            final String rawString = rawValue.asString();
            if (rawString.length() <= 0) {
                return null;
            }

            Issue issue = getIssueByKeyOrId(rawString);
            
            if(issue == null) {
            	return null;
            }
            
            // For example, the key ABC-12 for the issue with id 10500 returns "10500", the form
            // the indexer stores.
            return issue.getId().toString();
        } catch (final FieldValidationException e) {
            // A validation failure is treated like an unmatched value.
            return null;
        }
    }
    
    private Issue getIssueByKeyOrId(String searchString) {
        if (searchString.length() == 0) {
            return null;
        }

        // The numeric reading is tried before the key check; when it gives a value, the lookup is
        // by id.
        Long issueId = NumericTools.parseLong(searchString);

        if (issueId != null) {
            
            return issueManager.getIssueObject(issueId);
        }
        else if (IssueKey.isValidKey(searchString)){
            return issueManager.getIssueObject(searchString);
        }

        // Other text, such as "abc", resolves to no issue.
        return null;
    }
}
