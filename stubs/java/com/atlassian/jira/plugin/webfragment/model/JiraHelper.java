// Stand-in for Jira's com.atlassian.jira.plugin.webfragment.model.JiraHelper: what a web fragment
// is shown for.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class JiraHelper {
    private final HttpServletRequest request;
    private final Project project;
    private final Map<String, Object> contextParams;

    public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> contextParams) {
        this.request = request;
        this.project = project;
        this.contextParams = new HashMap<String, Object>(contextParams);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Project getProject() {
        return project;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
