// Stand-in for Jira's com.atlassian.jira.issue.status.category.StatusCategory.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
    Long getId();

    String getKey();

    String getColorName();

    String getTranslatedName();
}
