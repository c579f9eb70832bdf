/*
 * Configures a progress-bar custom field around the story points field that the managed custom
 * fields service reports, answering the two hooks of CustomFieldProgressBarAbstract with that
 * field's id and a generic tag name. The field is looked up on first use and kept in an instance
 * field, so later calls skip the service. While no field can be resolved, getFieldId returns an
 * empty string instead of null.
 */
package misaza.plugins.customfields;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class CustomFieldProgressBarStoryPoints extends CustomFieldProgressBarAbstract {

    /** The ManagedCustomFields Service. */
    private final ManagedCustomFieldsService managedCustomFieldsService;
    /**
     * Holds the story points field after the first successful lookup; it stays null, and the
     * service is asked again on each call, while the service gives no outcome or a null returned
     * value.
     */
    private CustomField cachedStoryPointsCustomField = null;

    
    /**
     * Passes every dependency to the superclass and keeps its own reference to the managed custom
     * fields service for the story points lookup.
     */
    protected CustomFieldProgressBarStoryPoints(CustomFieldValuePersister customFieldValuePersister, JiraAuthenticationContext jiraAuthenticationContext,
                                                GenericConfigManager genericConfigManager, ManagedCustomFieldsService managedCustomFieldsService,
                                                IssueTypePropertyService issueTypePropertyService, ProjectPropertyService projectPropertyService,
                                                IssuePropertyService issuePropertyService, ActiveObjects ao) {
        super(customFieldValuePersister, jiraAuthenticationContext, genericConfigManager, managedCustomFieldsService,
                issueTypePropertyService, projectPropertyService, issuePropertyService, ao);
        this.managedCustomFieldsService = managedCustomFieldsService;
    }

    @Override
    protected String getFieldId() {
        // Falls back to an empty string rather than null when the story points field cannot be
        // resolved.
        String storyPointsCustomFieldId = "";
        // getStoryPointsCustomField is called twice here; once the field is cached, the second
        // call returns it without another service call.
        if (getStoryPointsCustomField() != null) {
            storyPointsCustomFieldId = getStoryPointsCustomField().getId();
        }
        return storyPointsCustomFieldId;
    }

    private CustomField getStoryPointsCustomField() {
        if (cachedStoryPointsCustomField == null) {
            // A null outcome leaves the cache unset, so the next call repeats the service request.
            ServiceOutcome<CustomField> customField = managedCustomFieldsService.getStoryPointsCustomField();
            if (customField != null) {
                cachedStoryPointsCustomField = customField.getReturnedValue();
            }
        }
        return cachedStoryPointsCustomField;
    }

    @Override
    protected String getTagName() {
        // The same tag as the epic progress variant; only the time variant uses its own tag.
        return "esu-cf-progress-generic";
    }
}
