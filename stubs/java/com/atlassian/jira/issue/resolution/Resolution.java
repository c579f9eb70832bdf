// Stand-in for Jira's com.atlassian.jira.issue.resolution.Resolution.
package com.atlassian.jira.issue.resolution;

public interface Resolution {
    String getId();

    String getName();

    String getNameTranslation();
}
