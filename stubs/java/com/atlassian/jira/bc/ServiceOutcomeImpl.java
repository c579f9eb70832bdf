// Stand-in for Jira's com.atlassian.jira.bc.ServiceOutcomeImpl.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class ServiceOutcomeImpl<T> implements ServiceOutcome<T> {
    private final T value;

    /**
     * Ignores the error collection, unlike Jira, which keeps it as the outcome's errors.
     */
    public ServiceOutcomeImpl(ErrorCollection errorCollection, T value) {
        this.value = value;
    }

    public static <T> ServiceOutcomeImpl<T> ok(T value) {
        return new ServiceOutcomeImpl<T>(new SimpleErrorCollection(), value);
    }

    public T getReturnedValue() {
        return value;
    }

    public T get() {
        return value;
    }
}
