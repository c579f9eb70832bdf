// Stand-in for Jira's com.atlassian.jira.i18n.DefaultMessage.
package com.atlassian.jira.i18n;

import com.atlassian.sal.api.message.Message;

import java.io.Serializable;

public class DefaultMessage implements Message {
    private final String key;
    private final Serializable[] arguments;

    public DefaultMessage(String key, Serializable... arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    public String getKey() {
        return key;
    }

    public Serializable[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return key;
    }
}
