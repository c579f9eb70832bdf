// Stand-in for Jira's com.atlassian.jira.issue.customfields.CustomFieldSearcher: made for one field
// by init(field), then asked for its indexers and JQL clause handler.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
    void init(CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor);

    void init(CustomField field);

    SearcherInformation<CustomField> getSearchInformation();

    CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
