/*
 * Configures a progress-bar custom field for epic progress by answering the two hooks of
 * CustomFieldProgressBarAbstract with fixed values: the field id "progressBySettings" and the
 * generic tag name that the story points variant also uses. It keeps no state and passes all of
 * its dependencies to the superclass.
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

public class CustomFieldProgressEpicProgress extends CustomFieldProgressBarAbstract {

    /**
     * Takes the same eight dependencies as the other progress-bar variants, in the same order, and
     * forwards them unchanged.
     */
    protected CustomFieldProgressEpicProgress(CustomFieldValuePersister customFieldValuePersister, JiraAuthenticationContext jiraAuthenticationContext,
                                              GenericConfigManager genericConfigManager,
                                              ManagedCustomFieldsService managedCustomFieldsService,
                                              IssueTypePropertyService issueTypePropertyService, ProjectPropertyService projectPropertyService,
                                              IssuePropertyService issuePropertyService, ActiveObjects ao) {
        super(customFieldValuePersister, jiraAuthenticationContext, genericConfigManager, managedCustomFieldsService,
                issueTypePropertyService, projectPropertyService, issuePropertyService, ao);
    }

    @Override
    protected String getFieldId() {
        // A fixed key rather than the id of a field found by a lookup, as the story points variant
        // returns.
        return "progressBySettings";
    }

    @Override
    protected String getTagName() {
        return "esu-cf-progress-generic";
    }
}
