// Stand-in for Jira's com.atlassian.jira.issue.customfields.impl.NumberCFType: a Double per issue.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class NumberCFType extends AbstractSingleFieldType<Double> implements RestCustomFieldTypeOperations {
    private final DoubleConverter doubleConverter;

    public NumberCFType(CustomFieldValuePersister customFieldValuePersister, DoubleConverter doubleConverter, GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.doubleConverter = doubleConverter;
    }

    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_DECIMAL;
    }

    public Double getSingularObjectFromString(String string) throws FieldValidationException {
        return doubleConverter.getDouble(string);
    }

    public RestFieldOperationsHandler getRestFieldOperation(CustomField field) {
        return new RestFieldOperationsHandler() {
            public Set<String> getSupportedOperations() {
                return Collections.singleton("set");
            }

            public ErrorCollection updateIssueInputParameters(IssueContext issueCtx, Issue issue, String fieldId,
                                                              IssueInputParameters inputParameters, List<FieldOperationHolder> operations) {
                // Only the first operation is read, and no error is ever returned. Jira's handler
                // applies each operation and reports data that is not a number.
                Object data = operations.get(0).getData().getData();
                inputParameters.addCustomFieldValue(fieldId, data == null ? null : data.toString());
                return new SimpleErrorCollection();
            }
        };
    }
}
