// Stand-in for Jira's com.atlassian.jira.util.SimpleErrorCollection.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<String, String>();
    private final List<String> errorMessages = new ArrayList<String>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    /**
     * Drops the reason, which Jira's SimpleErrorCollection records so it can be read back along
     * with the errors.
     */
    public void addError(String field, String message, Reason reason) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }
}
