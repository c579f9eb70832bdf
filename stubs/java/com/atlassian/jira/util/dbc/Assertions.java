// Stand-in for Jira's com.atlassian.jira.util.dbc.Assertions.
package com.atlassian.jira.util.dbc;

public final class Assertions {
    private Assertions() {
    }

    public static <T> T notNull(String name, T object) {
        if (object == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return object;
    }
}
