// Stand-in for Jira's com.atlassian.jira.security.Permissions: the legacy permission ids that are called.
package com.atlassian.jira.security;

public final class Permissions {
    public static final int WORK_ISSUE = 20;
    public static final int PROJECT_ADMIN = 23;

    private Permissions() {
    }
}
