// Stand-in for Jira's com.atlassian.jira.util.NotNull annotation.
package com.atlassian.jira.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
