// Stand-in for Jira's com.atlassian.jira.bc.ServiceOutcome: a returned value with its errors.
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> {
    T getReturnedValue();

    T get();
}
