// Stand-in for Jira's com.atlassian.jira.permission.GlobalPermissionKey.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {
    /**
     * Only this key exists in the stub, while Jira's class also defines others, such as
     * ADMINISTER.
     */
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey();

    private GlobalPermissionKey() {
    }
}
