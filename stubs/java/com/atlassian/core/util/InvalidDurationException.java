// Stand-in for atlassian-core's com.atlassian.core.util.InvalidDurationException: unreadable duration text.
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {
    public InvalidDurationException(String message) {
        super(message);
    }
}
