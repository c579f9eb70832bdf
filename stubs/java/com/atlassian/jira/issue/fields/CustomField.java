// Stand-in for Jira's com.atlassian.jira.issue.fields.CustomField.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.rest.json.JsonType;

public interface CustomField {
    String getId();

    Long getIdAsLong();

    String getName();

    String getFieldName();

    CustomFieldType getCustomFieldType();

    CustomFieldSearcher getCustomFieldSearcher();

    Object getValue(Issue issue);

    boolean hasValue(Issue issue);

    JsonType getJsonSchema();
}
