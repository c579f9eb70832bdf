// Stand-in for SAL's com.atlassian.sal.api.message.Message.
package com.atlassian.sal.api.message;

public interface Message {
    String getKey();
}
