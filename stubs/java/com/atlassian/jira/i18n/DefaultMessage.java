// Stand-in for Jira's com.atlassian.jira.i18n.DefaultMessage.
package com.atlassian.jira.i18n;

import com.atlassian.sal.api.message.Message;

import java.io.Serializable;

public class DefaultMessage implements Message {
    private final String key;

    /**
     * The arguments are dropped here, while Jira's class keeps them.
     */
    public DefaultMessage(String key, Serializable... arguments) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
