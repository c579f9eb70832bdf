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
        private final int limit;

        /**
         * Drops the current issue, the project and both sub-task flags, which Jira's parameters
         * keep and expose through getters.
         */
        public IssuePickerParameters(String query, String currentJQL, Issue currentIssue, Project currentProject,
                                     boolean showSubTasks, boolean showSubTaskParent, int limit) {
            this.query = query;
            this.currentJQL = currentJQL;
            this.limit = limit;
        }

        public String getQuery() {
            return query;
        }

        public String getCurrentJQL() {
            return currentJQL;
        }

        public int getLimit() {
            return limit;
        }
    }
}
