// Stand-in for Jira's com.atlassian.jira.bc.issue.properties.IssuePropertyService.
package com.atlassian.jira.bc.issue.properties;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;

public interface IssuePropertyService extends EntityPropertyService<Issue> {
}
