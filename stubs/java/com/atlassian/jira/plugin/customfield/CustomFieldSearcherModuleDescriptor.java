// Stand-in for Jira's com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor.
package com.atlassian.jira.plugin.customfield;

public class CustomFieldSearcherModuleDescriptor {
}
