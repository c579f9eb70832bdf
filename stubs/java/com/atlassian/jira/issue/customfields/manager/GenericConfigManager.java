// Stand-in for Jira's com.atlassian.jira.issue.customfields.manager.GenericConfigManager.
package com.atlassian.jira.issue.customfields.manager;

public interface GenericConfigManager {
}
