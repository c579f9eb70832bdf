// Stand-in for Jira's com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService.
package com.atlassian.jira.bc.issuetype.property;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface IssueTypePropertyService extends EntityPropertyService<IssueType> {
}
