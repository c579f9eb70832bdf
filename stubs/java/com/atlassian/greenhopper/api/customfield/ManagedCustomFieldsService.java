// Stand-in for Jira Software's com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService.
package com.atlassian.greenhopper.api.customfield;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;

public interface ManagedCustomFieldsService {
    ServiceOutcome<CustomField> getEpicLinkCustomField();

    ServiceOutcome<CustomField> getStoryPointsCustomField();
}
