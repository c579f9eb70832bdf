// Stand-in for Jira's com.atlassian.jira.issue.customfields.impl.FieldValidationException.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends IllegalArgumentException {
    public FieldValidationException(String message) {
        super(message);
    }
}
