// Stand-in for Jira's com.atlassian.jira.bc.issue.search.IssuePickerSearchService.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface IssuePickerSearchService {
    Collection<IssuePickerResults> getResults(JiraServiceContext context, IssuePickerParameters issuePickerParams);

    class IssuePickerParameters {
        private final String query;
        private final String currentJQL;
        private final Issue currentIssue;
        private final Project currentProject;
        private final boolean showSubTasks;
        private final boolean showSubTaskParent;
        private final int limit;

        public IssuePickerParameters(String query, String currentJQL, Issue currentIssue, Project currentProject,
                                     boolean showSubTasks, boolean showSubTaskParent, int limit) {
            this.query = query;
            this.currentJQL = currentJQL;
            this.currentIssue = currentIssue;
            this.currentProject = currentProject;
            this.showSubTasks = showSubTasks;
            this.showSubTaskParent = showSubTaskParent;
            this.limit = limit;
        }

        public String getQuery() {
            return query;
        }

        public String getCurrentJQL() {
            return currentJQL;
        }

        public boolean showSubTasks() {
            return showSubTasks;
        }

        public boolean showSubTaskParent() {
            return showSubTaskParent;
        }

        public int getLimit() {
            return limit;
        }
    }
}
