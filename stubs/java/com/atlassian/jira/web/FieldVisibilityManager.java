// Stand-in for Jira's com.atlassian.jira.web.FieldVisibilityManager.
package com.atlassian.jira.web;

import com.atlassian.jira.issue.Issue;

public interface FieldVisibilityManager {
    boolean isFieldVisible(String fieldId, Issue issue);
}
