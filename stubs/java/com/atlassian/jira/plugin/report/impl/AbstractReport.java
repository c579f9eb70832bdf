// Stand-in for Jira's com.atlassian.jira.plugin.report.impl.AbstractReport.
package com.atlassian.jira.plugin.report.impl;

import com.atlassian.jira.web.action.ProjectActionSupport;

import java.util.Map;

public abstract class AbstractReport {
    public abstract String generateReportHtml(ProjectActionSupport action, Map params) throws Exception;
}
