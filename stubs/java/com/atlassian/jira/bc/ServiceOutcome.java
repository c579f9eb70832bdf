// Stand-in for Jira's com.atlassian.jira.bc.ServiceOutcome: a returned value with its errors.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface ServiceOutcome<T> {
    T getReturnedValue();

    T get();

    boolean isValid();

    ErrorCollection getErrorCollection();
}
