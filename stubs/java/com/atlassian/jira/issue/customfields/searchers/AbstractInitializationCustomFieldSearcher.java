// Stand-in for Jira's com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher:
// keeps the module descriptor; a subclass makes its indexers and clause handler in init(field).
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {
    private CustomFieldSearcherModuleDescriptor descriptor;

    public void init(CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor) {
        this.descriptor = customFieldSearcherModuleDescriptor;
    }
}
