/*
 * Specialises CustomFieldProgressBarAbstract for attachments. It supplies the field id
 * "attachments" and the tag name "esu-cf-attachments", and it passes all eight services to the
 * superclass unchanged. Any other behaviour comes from the superclass, which takes its
 * attachments-specific values from these two overrides.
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

public class CustomFieldAttachmentIndicator extends CustomFieldProgressBarAbstract {

	protected CustomFieldAttachmentIndicator(CustomFieldValuePersister customFieldValuePersister,
			JiraAuthenticationContext jiraAuthenticationContext,
			GenericConfigManager genericConfigManager,
			ManagedCustomFieldsService managedCustomFieldsService,
			IssueTypePropertyService issueTypePropertyService,
			ProjectPropertyService projectPropertyService, IssuePropertyService issuePropertyService,
			ActiveObjects activeObjects) {
		
		// The services are forwarded in the same order the superclass constructor declares them.
		super(customFieldValuePersister, jiraAuthenticationContext, genericConfigManager, managedCustomFieldsService,
				issueTypePropertyService, projectPropertyService, issuePropertyService, activeObjects);
	}

	@Override
	protected String getFieldId() {
		// This identifier sets the indicator apart from CustomFieldCommentsIndicator, which
		// returns "comments" through the same override.
		return "attachments";
	}

	@Override
	protected String getTagName() {
		// The tag name follows the same pattern as the comments indicator, which returns
		// esu-cf-comments.
		return "esu-cf-attachments";
	}

}
