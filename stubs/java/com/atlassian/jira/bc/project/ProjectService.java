// Stand-in for Jira's com.atlassian.jira.bc.project.ProjectService.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ProjectService {
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);
}
