// Stand-in for Jira's com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor.
package com.atlassian.jira.plugin.customfield;

public class CustomFieldSearcherModuleDescriptor {
    private final String completeKey;

    public CustomFieldSearcherModuleDescriptor(String completeKey) {
        this.completeKey = completeKey;
    }

    public String getCompleteKey() {
        return completeKey;
    }
}
