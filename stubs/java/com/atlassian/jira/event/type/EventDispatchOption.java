// Stand-in for Jira's com.atlassian.jira.event.type.EventDispatchOption.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption();
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption();

    private EventDispatchOption() {
    }
}
