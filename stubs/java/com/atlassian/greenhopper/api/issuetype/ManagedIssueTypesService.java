// Stand-in for Jira Software's com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService.
package com.atlassian.greenhopper.api.issuetype;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface ManagedIssueTypesService {
    ServiceOutcome<IssueType> getEpicIssueType();
}
