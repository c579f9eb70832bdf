// Stand-in for Jira's com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT, TYPE_UNLIMITED_TEXT, TYPE_DECIMAL
}
