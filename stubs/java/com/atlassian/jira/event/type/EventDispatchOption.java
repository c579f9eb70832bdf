// Stand-in for Jira's com.atlassian.jira.event.type.EventDispatchOption.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption(false);
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(true);

    private final boolean dispatch;

    private EventDispatchOption(boolean dispatch) {
        this.dispatch = dispatch;
    }

    public boolean isEventBeingSent() {
        return dispatch;
    }
}
