// Stand-in for Jira's com.atlassian.jira.user.util.UserManager.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);
}
