// Stand-in for Jira's com.atlassian.jira.issue.customfields.CustomFieldType.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface CustomFieldType<T, S> {
    void init(CustomFieldTypeModuleDescriptor customFieldTypeModuleDescriptor);

    String getKey();

    CustomFieldTypeModuleDescriptor getDescriptor();

    T getValueFromIssue(CustomField field, Issue issue);

    S getSingularObjectFromString(String string) throws FieldValidationException;

    T getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException;

    void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config);

    void updateValue(CustomField field, Issue issue, T value);

    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
