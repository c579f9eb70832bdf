// Stand-in for Jira's com.atlassian.jira.issue.customfields.view.CustomFieldParams: submitted field values.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;

public interface CustomFieldParams {
    CustomField getCustomField();

    Map getKeysAndValues();

    Object getFirstValueForKey(String key);

    Object getFirstValueForNullKey();
}
