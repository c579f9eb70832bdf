// Stand-in for Jira's com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor: a
// custom field type's complete key and its view template.
package com.atlassian.jira.plugin.customfield;

public class CustomFieldTypeModuleDescriptor {
    private final String completeKey;
    private final String viewTemplate;

    public CustomFieldTypeModuleDescriptor(String completeKey, String viewTemplate) {
        this.completeKey = completeKey;
        this.viewTemplate = viewTemplate;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getViewTemplate() {
        return viewTemplate;
    }
}
