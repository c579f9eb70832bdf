// Stand-in for SAL's com.atlassian.sal.api.message.Message.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {
    String getKey();

    Serializable[] getArguments();
}
