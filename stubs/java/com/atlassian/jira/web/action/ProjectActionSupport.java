// Stand-in for Jira's com.atlassian.jira.web.action.ProjectActionSupport, handed to reports.
package com.atlassian.jira.web.action;

public class ProjectActionSupport {
}
