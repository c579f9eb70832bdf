// Stand-in for Jira's com.atlassian.jira.issue.customfields.CustomFieldSearcher: made for one field
// by init(field), then asked for its indexers and JQL clause handler.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearcherInformation;
import com.atlassian.jira.jql.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
    void init(CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor);

    CustomFieldSearcherModuleDescriptor getDescriptor();

    void init(CustomField field);

    SearcherInformation getSearchInformation();

    CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
