// Stand-in for Jira's com.atlassian.jira.avatar.Avatar (only its size names).
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL, MEDIUM
    }
}
