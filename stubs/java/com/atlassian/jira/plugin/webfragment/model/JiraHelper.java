// Stand-in for Jira's com.atlassian.jira.plugin.webfragment.model.JiraHelper: what a web fragment
// is shown for.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class JiraHelper {
    private final Map<String, Object> contextParams;

    /**
     * Drops the request and project, which Jira's JiraHelper keeps and hands back through its
     * getters.
     */
    public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> contextParams) {
        this.contextParams = new HashMap<String, Object>(contextParams);
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
