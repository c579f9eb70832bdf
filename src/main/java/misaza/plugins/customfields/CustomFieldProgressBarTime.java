/*
 * Configures a progress-bar custom field for time values by answering the two hooks of
 * CustomFieldProgressBarAbstract with fixed values: the field id "time" and a tag name of its own,
 * which differs from the generic tag that the story points and epic progress variants share. It
 * adds no state of its own.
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

public class CustomFieldProgressBarTime extends CustomFieldProgressBarAbstract {

    /**
     * Every dependency goes straight to the superclass; nothing is kept here.
     */
    protected CustomFieldProgressBarTime(CustomFieldValuePersister customFieldValuePersister, JiraAuthenticationContext jiraAuthenticationContext,
                                         GenericConfigManager genericConfigManager, ManagedCustomFieldsService managedCustomFieldsService,
                                         IssueTypePropertyService issueTypePropertyService, ProjectPropertyService projectPropertyService,
                                         IssuePropertyService issuePropertyService, ActiveObjects ao) {
        super(customFieldValuePersister, jiraAuthenticationContext, genericConfigManager, managedCustomFieldsService,
                issueTypePropertyService, projectPropertyService, issuePropertyService, ao);
    }

    @Override
    protected String getFieldId() {
        // A fixed key, unlike the story points variant, which returns the id of a field found at
        // runtime.
        return "time";
    }

    @Override
    protected String getTagName() {
        return "esu-cf-progress-time";
    }
}
