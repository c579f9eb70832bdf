// Stand-in for Jira's com.atlassian.jira.security.PermissionManager (legacy int permission ids).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    boolean hasPermission(int permissionsId, Project project, ApplicationUser user);

    boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user);
}
