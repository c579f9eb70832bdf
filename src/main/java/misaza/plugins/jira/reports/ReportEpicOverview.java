/*
 * Renders the project report's HTML from a Velocity template, putting a new BaseDataProvider into
 * the template context. If building the context or rendering throws, the error template is
 * rendered instead with the exception's message, so the report shows an error view. Only an
 * exception from that second render leaves the method.
 */
package misaza.plugins.jira.reports;

import misaza.plugins.BaseDataProvider;

import com.atlassian.jira.plugin.report.impl.AbstractReport;
import com.atlassian.jira.web.action.ProjectActionSupport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple JIRA project report
 */
public class ReportEpicOverview extends AbstractReport {
    private final TemplateRenderer templateRenderer;

    public ReportEpicOverview(TemplateRenderer templateRenderer) {this.templateRenderer = templateRenderer;}

    public String generateReportHtml(ProjectActionSupport projectActionSupport, Map map) throws Exception
    {
        try {
            // The Velocity Context
            final Map<String, Object> context = new HashMap<String, Object>();
            // A new provider is created for each report rendering, so no provider state carries
            // over between renderings.
            context.put("baseDataProvider", new BaseDataProvider());
            final Writer writer = new StringWriter();

            templateRenderer.render("/templates/reports/report-epic-overview/view.vm", context, writer);
            return writer.toString();

        } catch(Exception e) {

            final Map<String, Object> context = new HashMap<String, Object>();
            // The error template gets only the exception message; getMessage can return null for
            // exceptions built without one.
            context.put("errorMessage", e.getMessage());
            final Writer writer = new StringWriter();
            templateRenderer.render("/templates/reports/report-epic-overview/error.vm", context, writer);
            return writer.toString();
        }

    }
}
