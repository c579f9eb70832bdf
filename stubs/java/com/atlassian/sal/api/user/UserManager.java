// Stand-in for SAL's com.atlassian.sal.api.user.UserManager.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);
}
