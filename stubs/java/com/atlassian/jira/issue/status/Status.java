// Stand-in for Jira's com.atlassian.jira.issue.status.Status.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {
    String getId();

    String getName();

    String getNameTranslation();

    String getDescription();

    StatusCategory getStatusCategory();
}
