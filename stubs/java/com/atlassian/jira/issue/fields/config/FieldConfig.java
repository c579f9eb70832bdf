// Stand-in for Jira's com.atlassian.jira.issue.fields.config.FieldConfig.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {
    CustomField getCustomField();
}
