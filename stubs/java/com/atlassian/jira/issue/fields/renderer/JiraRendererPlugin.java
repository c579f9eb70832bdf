// Stand-in for Jira's com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin.
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
}
