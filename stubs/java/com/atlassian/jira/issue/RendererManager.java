// Stand-in for Jira's com.atlassian.jira.issue.RendererManager.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
    JiraRendererPlugin getRendererForType(String rendererType);
}
