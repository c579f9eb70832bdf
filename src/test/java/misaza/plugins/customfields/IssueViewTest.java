/*
 * Checks what a user sees on an issue, all against one host started once. `settings` posts global
 * settings as admin and then signs in as "lead", so every later call in a test runs as lead under
 * the settings posted last. The helpers call the plugin's code directly: the field type's view
 * parameters, the rows of a field's XML controller, and the context providers of the plugin's web
 * panels. Since JUnit does not fix test order, each test that depends on settings posts its own
 * first.
 */
package misaza.plugins.customfields;

import misaza.plugins.ProgressRowXmlValue;
import misaza.plugins.jira.reports.ReportEpicOverview;
import misaza.plugins.rest.GlobalConfigurationService;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.web.action.ProjectActionSupport;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.PluginLoader;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What a user sees on an issue: the panels, the progress and indicator fields, the allocation field and the report. */
public class IssueViewTest {
    /**
     * Swapped for a second host inside `numberFieldsSumResolvedAgainstAllIssues` and restored in
     * its `finally` block.
     */
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestJira.start(false);
    }

    /**
     * `globalSettings` is sent as a JSON string inside the JSON body. Signing back in as lead
     * makes the views below computed for that user, not for admin.
     */
    private static void settings(String globalSettings) {
        TestJira.signIn(host, "admin");
        TestJira.resource(host, "globalConfiguration", GlobalConfigurationService.class).post(new JSONObject()
                .put("containerIssueTypeIds", new org.json.JSONArray().put("10004")).put("summaryPanelIssueTypeIds", new org.json.JSONArray())
                .put("globalSettings", globalSettings).toString());
        TestJira.signIn(host, "lead");
    }

    private static Issue issue(String key) {
        return host.jira.getIssue(key);
    }

    /**
     * Calls the field type's `getVelocityParameters` directly, with null for the display
     * parameters, to see the values a view would render.
     */
    private static Map<String, Object> fieldParameters(String fieldId, Issue issue) {
        CustomField field = host.jira.getCustomField(fieldId);
        return field.getCustomFieldType().getVelocityParameters(issue, field, null);
    }

    /**
     * Renders each row as "name=formatted value". An empty list "[]" means the controller produced
     * no rows for the current settings.
     */
    private static String rows(String fieldId, String key) throws Exception {
        Map<String, Object> parameters = fieldParameters(fieldId, issue(key));
        List<String> rows = new ArrayList<String>();
        for (ProgressRowXmlValue row : ((CustomFieldXmlController) parameters.get("customFieldXmlController"))
                .getXmlValues(host.jira.getLoggedInUser(), issue(key))) {
            rows.add(row.getName() + "=" + row.getFormattedValue());
        }
        return rows.toString();
    }

    /**
     * Builds the context a web panel receives: a helper whose parameters hold the issue. Index 0
     * is the panel that reports issue id and licence state; index 1 reports container state and
     * project.
     */
    private static Map<String, Object> panel(int index, String key) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", issue(key));
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("helper", new JiraHelper(null, issue(key).getProjectObject(), params));
        PluginLoader.WebPanel panel = host.plugin.webPanels.get(index);
        return panel.contextProvider.getContextMap(context);
    }

    @Test
    public void panelsTellIssueContainerAndLicenceState() {
        assertEquals(10100L, panel(0, "ESU-1").get("issueId"));
        assertEquals(false, panel(0, "ESU-1").get("validLicense"));
        assertEquals(false, panel(1, "ESU-1").get("isContainer"));
        assertEquals(true, panel(1, "ESU-5").get("isContainer"));
        assertEquals(false, panel(1, "ESU-10").get("isContainer"));
        assertEquals(10000L, panel(1, "ESU-10").get("projectId"));
        // The base data tag carries hours per day 8, days per week 5 and the "minute" time format,
        // the values the formatter tests rely on.
        assertEquals("<div class=\"misaza-epicSumUp-base-data\" data-hours-per-day=\"8\" data-days-per-week=\"5\" data-jira-time-format=\"minute\"></div>",
                ((misaza.plugins.BaseDataProvider) panel(1, "ESU-5").get("baseDataProvider")).renderTag());
    }

    @Test
    public void timeRowsFollowUnitFormatBudgetAndClosedIssues() throws Exception {
        // Left unclosed so that each settings call can append more options before the closing
        // brace.
        String time = "{\"fieldId\":\"time\",\"includeEpic\":true,\"includeSubTasks\":true";
        settings("{\"panelFields\":[" + time + "}]}");
        // With no `timeFormat` given, the row shows logged time and estimate: 4h of 9h. The budget
        // is 0h because no budget field is set.
        assertEquals("[customfieldvalue=4h / 9h, aggregate_timeoriginalestimate=9h, aggregate_timeremainingestimate=4h, "
                + "aggregate_timespent=4h, aggregate_timebudget=0h]", rows("customfield_10010", "ESU-1"));
        settings("{\"panelFields\":[" + time + ",\"timeUnit\":\"days\",\"timeFormat\":\"logged_total_remaining\"}]}");
        // At 8 hours a day, 4h becomes 0.5d and 9h becomes 1.125d, which prints as 1.1d.
        assertTrue(rows("customfield_10010", "ESU-1").startsWith("[customfieldvalue=0.5d / 1.1d / 0.5d,"));
        settings("{\"panelFields\":[" + time + ",\"timeFormat\":\"logged_budget_remaining\",\"budgetField\":\"customfield_10005\","
                + "\"ignoreRemainingTimeForClosedIssues\":true}]}");
        // The budget, 4h, now comes from `customfield_10005`. Remaining time drops from 4h to 3.5h
        // once closed issues are ignored, so 0.5h of it lay on closed issues.
        assertTrue(rows("customfield_10010", "ESU-1").startsWith("[customfieldvalue=4h / 4h / 3.5h,"));
        settings("{\"panelFields\":[" + time + ",\"timeFormat\":\"logged_estimated_remaining\"}]}");
        assertTrue(rows("customfield_10010", "ESU-1").startsWith("[customfieldvalue=4h / 9h / 4h,"));
    }

    @Test
    public void completedIssuesCountEpicAndSubTasksByTheirFlags() throws Exception {
        settings("{\"panelFields\":[{\"fieldId\":\"completedIssues\",\"includeEpic\":true,\"includeSubTasks\":true}]}");
        // Epic and sub-tasks counted give 2 of 4. Without the epic the total drops by one and the
        // done count stays 2. Without sub-tasks, one done issue and one issue of the total go.
        assertEquals("[customfieldvalue=2 / 4, aggregate_current=2, aggregate_total=4]", rows("customfield_10011", "ESU-1"));
        settings("{\"panelFields\":[{\"fieldId\":\"completedIssues\",\"includeEpic\":false,\"includeSubTasks\":true}]}");
        assertTrue(rows("customfield_10011", "ESU-1").startsWith("[customfieldvalue=2 / 3,"));
        settings("{\"panelFields\":[{\"fieldId\":\"completedIssues\",\"includeEpic\":true,\"includeSubTasks\":false}]}");
        assertTrue(rows("customfield_10011", "ESU-1").startsWith("[customfieldvalue=1 / 3,"));
        // The time field gives no rows when the panel fields do not configure time.
        assertEquals("[]", rows("customfield_10010", "ESU-1"));
    }

    @Test
    public void numberFieldsSumResolvedAgainstAllIssues() throws Exception {
        settings("{\"progressDefiningField\":\"customfield_10002\",\"panelFields\":[{\"fieldId\":\"customfield_10002\",\"includeEpic\":true,\"includeSubTasks\":true}]}");

        // Both fields sum `customfield_10002`, done 3 of 8 in total.
        assertEquals("[customfieldvalue=3 / 8, aggregate_current=3, aggregate_total=8]", rows("customfield_10012", "ESU-1"));
        assertEquals("[customfieldvalue=3 / 8, aggregate_current=3, aggregate_total=8]", rows("customfield_10013", "ESU-1"));
        // A second host with the sample's second custom field renamed gives no rows for the same
        // field under the same kind of settings.
        JSONObject data = TestJira.sampleData();
        data.getJSONArray("customFields").getJSONObject(1).put("name", "Estimate");
        Host sample = host;
        host = TestJira.start(data, false);
        try {
            settings("{\"panelFields\":[{\"fieldId\":\"customfield_10002\"}]}");
            assertEquals("[]", rows("customfield_10012", "ESU-1"));
        } finally {
            // Puts back the first host and hands its Jira to `ComponentAccessor` again, so later
            // tests do not read components of the second host.
            host = sample;
            ComponentAccessor.initialiseWorker(sample.jira);
        }
    }

    @Test
    public void indicatorsCarryTheirTagAndFieldId() {
        assertEquals("esu-cf-attachments", fieldParameters("customfield_10015", issue("ESU-1")).get("tagName"));
        assertEquals("attachments", fieldParameters("customfield_10015", issue("ESU-1")).get("fieldId"));
        assertEquals("esu-cf-comments", fieldParameters("customfield_10016", issue("ESU-1")).get("tagName"));
        assertEquals("comments", fieldParameters("customfield_10016", issue("ESU-1")).get("fieldId"));
    }

    /**
     * Posts settings that allocate `type` to `customfield_10014` and returns the value the field
     * would show on `key`.
     */
    private static Object allocation(String type, String panelFields, boolean nested, String key) {
        settings("{\"allowContainerInContainer\":" + nested + ",\"panelFields\":[" + panelFields + "],"
                + "\"customFieldTypeAllocations\":[{\"customFieldName\":\"customfield_10014\",\"customFieldType\":\"" + type + "\"}]}");
        return fieldParameters("customfield_10014", issue(key)).get("fieldValue");
    }

    @Test
    public void allocationTotalsOverTheContainerStructure() {
        // Plain "time" gives 1.5h without nesting and 3h with it, so nesting brings in the time of
        // nested containers. Leaving out the epic through the panel field gives 2.5h.
        assertEquals("1.5h", allocation("time", "", false, "ESU-5"));
        assertEquals("3h", allocation("time", "", true, "ESU-5"));
        assertEquals("3h", allocation("time_max", "", true, "ESU-5"));
        assertEquals("2.5h", allocation("time", "{\"fieldId\":\"time\",\"includeEpic\":false,\"includeSubTasks\":true}", true, "ESU-5"));
        // Counts come back as integers, 1 done against 5 for the max variant. `customfield_10005`
        // is formatted as time, while `customfield_10002` comes back as raw doubles.
        assertEquals(1, allocation("completedIssues", "", true, "ESU-5"));
        assertEquals(5, allocation("completedIssues_max", "", true, "ESU-5"));
        assertEquals("1.5h", allocation("customfield_10005_max", "", true, "ESU-5"));
        assertEquals("0h", allocation("customfield_10005_done", "", true, "ESU-5"));
        assertEquals(8.0, allocation("customfield_10002_max", "", false, "ESU-1"));
        assertEquals(3.0, allocation("customfield_10002_done", "", false, "ESU-1"));
        // An unknown field yields null, and the view then shows the same message as for no
        // allocation at all.
        assertNull(allocation("customfield_99999_max", "", false, "ESU-1"));
        assertEquals("No allocation is configured for this field.", fieldParameters("customfield_10014", issue("ESU-1")).get("errorMessage"));
    }

    @Test
    public void allocationWithoutSettingsOrIssueId() throws Exception {
        // Empty settings remove every allocation. The proxy issue answers null to every method, so
        // it has no id.
        settings("{}");
        Map<String, Object> unconfigured = fieldParameters("customfield_10014", issue("ESU-5"));
        Issue unsaved = (Issue) Proxy.newProxyInstance(Issue.class.getClassLoader(), new Class<?>[]{Issue.class}, (proxy, method, args) -> null);

        assertNull(unconfigured.get("fieldValue"));
        assertEquals("No allocation is configured for this field.", unconfigured.get("errorMessage"));
        assertEquals("Configure the allocation", unconfigured.get("linkDescription"));
        assertTrue(host.browse("ESU-5", null).contains("<a href=\"http://localhost:8080/plugins/servlet/epic-sum-up/configuration\">Configure the allocation</a>"));
        // An issue without an id gets 0 rather than null.
        assertEquals(0, fieldParameters("customfield_10014", unsaved).get("fieldValue"));
    }

    @Test
    public void reportRendersItsViewOrTheErrorView() throws Exception {
        // The failing report wraps the real renderer but throws for any template ending in
        // "/view.vm". `generateReportHtml` must then fall back to the error view, showing the
        // exception's message and none of the base data.
        ReportEpicOverview report = (ReportEpicOverview) host.plugin.reports.get("report-epic-overview");
        final TemplateRenderer renderer = host.jira.getComponent(TemplateRenderer.class);
        ReportEpicOverview failing = new ReportEpicOverview((name, context, writer) -> {
            if (name.endsWith("/view.vm")) {
                throw new IOException("template store is gone");
            }
            renderer.render(name, context, writer);
        });

        assertTrue(report.generateReportHtml(new ProjectActionSupport(), new HashMap()).contains("misaza-epicSumUp-base-data"));
        String error = failing.generateReportHtml(new ProjectActionSupport(), new HashMap());
        assertTrue(error.contains("error\">template store is gone</div>"));
        assertFalse(error.contains("base-data"));
    }
}
