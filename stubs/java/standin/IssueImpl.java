// Stand-in Jira host: an issue of the in-memory Jira. Custom field values are read through the
// field (and so its type); values set on the issue are kept until IssueManager.updateIssue.
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssueImpl implements MutableIssue {
    private final Jira jira;
    Long id;
    String key;
    String summary;
    Project project;
    IssueType issueType;
    Status status;
    Resolution resolution;
    Timestamp resolutionDate;
    Timestamp created;
    Timestamp updated;
    Timestamp dueDate;
    Long parentId;
    ApplicationUser assignee;
    ApplicationUser reporter;
    ApplicationUser creator;
    Long timeSpent;
    Long originalEstimate;
    Long estimate;
    Priority priority;
    Long securityLevelId;
    final Set<Label> labels = new LinkedHashSet<Label>();
    final List<Version> fixVersions = new ArrayList<Version>();
    final List<Version> affectedVersions = new ArrayList<Version>();
    final List<ProjectComponent> components = new ArrayList<ProjectComponent>();
    final Map<CustomField, Object> modifiedValues = new LinkedHashMap<CustomField, Object>();

    IssueImpl(Jira jira) {
        this.jira = jira;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public String getIssueTypeId() {
        return issueType == null ? null : issueType.getId();
    }

    public Resolution getResolution() {
        return resolution;
    }

    public Resolution getResolutionObject() {
        return resolution;
    }

    public Status getStatus() {
        return status;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public Long getEstimate() {
        return estimate;
    }

    public Project getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return project == null ? null : project.getId();
    }

    public Collection<Version> getFixVersions() {
        return fixVersions;
    }

    public Collection<Version> getAffectedVersions() {
        return affectedVersions;
    }

    public ApplicationUser getAssignee() {
        return assignee;
    }

    public ApplicationUser getCreator() {
        return creator;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public Priority getPriority() {
        return priority;
    }

    public Collection<ProjectComponent> getComponents() {
        return components;
    }

    public Set<Label> getLabels() {
        return labels;
    }

    public Long getSecurityLevelId() {
        return securityLevelId;
    }

    public Object getCustomFieldValue(CustomField customField) {
        // A value passed to setCustomFieldValue is not read back here before
        // IssueManager.updateIssue, unlike Jira's issue, which answers the value set. This always
        // reads through the field.
        return customField == null ? null : customField.getValue(this);
    }

    public void setCustomFieldValue(CustomField customField, Object value) {
        modifiedValues.put(customField, value);
    }

    public IssueRenderContext getIssueRenderContext() {
        return new IssueRenderContext(this);
    }

    public boolean isSubTask() {
        return issueType != null && issueType.isSubTask();
    }

    public Collection<Issue> getSubTaskObjects() {
        List<Issue> subTasks = new ArrayList<Issue>();
        for (IssueImpl issue : jira.issues.values()) {
            if (id.equals(issue.parentId)) {
                subTasks.add(issue);
            }
        }
        return subTasks;
    }

    public Issue getParentObject() {
        return parentId == null ? null : jira.issues.get(parentId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Issue && id != null && id.equals(((Issue) other).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
