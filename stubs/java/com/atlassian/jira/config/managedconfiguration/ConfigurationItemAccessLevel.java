// Stand-in for Jira's com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel.
package com.atlassian.jira.config.managedconfiguration;

public enum ConfigurationItemAccessLevel {
    ADMIN, LOCKED
}
