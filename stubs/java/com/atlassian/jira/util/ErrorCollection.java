// Stand-in for Jira's com.atlassian.jira.util.ErrorCollection.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
    enum Reason {
        VALIDATION_FAILED, FORBIDDEN
    }

    void addError(String field, String message);

    void addError(String field, String message, Reason reason);

    void addErrorMessage(String message);

    Collection<String> getErrorMessages();

    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
