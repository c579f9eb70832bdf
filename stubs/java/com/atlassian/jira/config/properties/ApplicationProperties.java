// Stand-in for Jira's com.atlassian.jira.config.properties.ApplicationProperties.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);
}
