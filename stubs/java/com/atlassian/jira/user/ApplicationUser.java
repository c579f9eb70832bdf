// Stand-in for Jira's com.atlassian.jira.user.ApplicationUser.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getDisplayName();
}
