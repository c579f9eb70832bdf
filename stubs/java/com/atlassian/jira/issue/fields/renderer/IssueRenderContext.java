// Stand-in for Jira's com.atlassian.jira.issue.fields.renderer.IssueRenderContext.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext {
    /**
     * Drops the issue, which Jira's class keeps.
     */
    public IssueRenderContext(Issue issue) {
    }
}
