// Stand-in for Jira's com.atlassian.jira.bc.project.property.ProjectPropertyService.
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;

public interface ProjectPropertyService extends EntityPropertyService<Project> {
}
