/*
 * Implements the completed-issues progress-bar field. It passes every dependency unchanged to the
 * base class and supplies only its field id and tag name, which the base class puts into the
 * template parameters as fieldId and tagName.
 */
package misaza.plugins.customfields;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class CustomFieldProgressBarCompletedIssues extends CustomFieldProgressBarAbstract {
    /**
     * Adds no state of its own; everything the render needs is held by the base class.
     */
    protected CustomFieldProgressBarCompletedIssues(CustomFieldValuePersister customFieldValuePersister,
                                                    JiraAuthenticationContext jiraAuthenticationContext,
                                                    GenericConfigManager genericConfigManager,
                                                    ManagedCustomFieldsService managedCustomFieldsService,
                                                    IssueTypePropertyService issueTypePropertyService,
                                                    ProjectPropertyService projectPropertyService,
                                                    IssuePropertyService issuePropertyService,
                                                    ActiveObjects activeObjects) {
        super(
                customFieldValuePersister,
                jiraAuthenticationContext,
                genericConfigManager,
                managedCustomFieldsService,
                issueTypePropertyService,
                projectPropertyService,
                issuePropertyService,
                activeObjects
        );
    }

    @Override
    protected String getFieldId() {
        // Passed to the template as "fieldId" on every render.
        return "completedIssues";
    }

    @Override
    protected String getTagName() {
        // Passed to the template as "tagName", so this field renders as the completed-issues
        // element.
        return "esu-cf-progress-completed";
    }
}
