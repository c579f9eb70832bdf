// Stand-in for Jira's com.atlassian.jira.util.JiraDateUtils.
package com.atlassian.jira.util;

import java.sql.Timestamp;
import java.util.Date;

public final class JiraDateUtils {
    private JiraDateUtils() {
    }

    public static Timestamp copyOrCreateTimestampNullsafe(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
