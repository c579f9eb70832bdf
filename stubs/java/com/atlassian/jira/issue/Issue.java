// Stand-in for Jira's com.atlassian.jira.issue.Issue.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue extends IssueContext {
    Long getId();

    String getKey();

    String getSummary();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    IssueType getIssueType();

    String getIssueTypeId();

    Resolution getResolution();

    Resolution getResolutionObject();

    Status getStatus();

    Long getTimeSpent();

    Long getOriginalEstimate();

    Long getEstimate();

    Project getProjectObject();

    Long getProjectId();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    ApplicationUser getAssignee();

    ApplicationUser getCreator();

    ApplicationUser getReporter();

    Priority getPriority();

    Collection<ProjectComponent> getComponents();

    Set<Label> getLabels();

    Long getSecurityLevelId();

    Object getCustomFieldValue(CustomField customField);

    IssueRenderContext getIssueRenderContext();

    boolean isSubTask();

    Collection<Issue> getSubTaskObjects();

}
