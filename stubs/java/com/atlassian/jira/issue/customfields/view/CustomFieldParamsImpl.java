// Stand-in for Jira's com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomFieldParamsImpl implements CustomFieldParams {
    private final CustomField customField;
    private final Map<String, Collection<String>> params = new LinkedHashMap<String, Collection<String>>();

    public CustomFieldParamsImpl(CustomField customField, Map<String, Collection<String>> params) {
        this.customField = customField;
        this.params.putAll(params);
    }

    public CustomField getCustomField() {
        return customField;
    }

    public Map getKeysAndValues() {
        return params;
    }

    public Object getFirstValueForKey(String key) {
        Collection<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    public Object getFirstValueForNullKey() {
        return getFirstValueForKey(null);
    }
}
