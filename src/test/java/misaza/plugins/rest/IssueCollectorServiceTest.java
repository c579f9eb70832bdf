/*
 * Checks two licensed REST resources on one shared host: the issue collector and the JQL dialog.
 * The collector lists a container with the issues below it and the requested fields of each. The
 * JQL dialog answers the issues a query finds, with their fields. Each call acts for whoever
 * TestJira.signIn last chose. Whether a container inside a container shows its own children
 * depends on the allowContainerInContainer global setting, which tests switch through the
 * configuration resource before collecting.
 */
package misaza.plugins.rest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import standin.Host;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IssueCollectorServiceTest {
    private static Host host;
    private static IssueCollectorService collector;
    private static JqlDialogService dialog;

    @BeforeClass
    public static void start() throws Exception {
        host = TestJira.start(true);
        collector = TestJira.resource(host, "issueCollector", IssueCollectorService.class);
        dialog = TestJira.resource(host, "jqlDialogRequest", JqlDialogService.class);
    }

    /**
     * Collects as "lead", asserts a 200 answer and parses the array; fields is JSON array text
     * listing field ids.
     */
    private static JSONArray collect(long issueId, String fields) {
        TestJira.signIn(host, "lead");
        Response response = collector.post(TestJira.body("{\"issueId\":" + issueId + ",\"fields\":" + fields + "}", IssueCollectorRequest.class), null);
        assertEquals(200, response.getStatus());
        return new JSONArray(response.getEntity().toString());
    }

    private static List<String> keysAndParents(JSONArray issues) {
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            // Each entry reads key<firstParentId:type. The container's first parent id is empty,
            // which gives entries such as "ESU-1<:container".
            found.add(issue.getString("key") + "<" + issue.getJSONArray("parentIssueIds").getString(0) + ":" + issue.getString("type"));
        }
        return found;
    }

    private static void allowContainerInContainer(boolean allowed) {
        TestJira.signIn(host, "admin");
        GlobalConfigurationService settings = TestJira.resource(host, "globalConfiguration", GlobalConfigurationService.class);
        // globalSettings is a JSON object written as a string, hence the escaped quotes. The whole
        // configuration is replaced, with container type 10004 and summary panel type 10000.
        settings.post("{\"containerIssueTypeIds\":[\"10004\"],\"summaryPanelIssueTypeIds\":[\"10000\"],"
                + "\"globalSettings\":\"{\\\"allowContainerInContainer\\\":" + allowed + "}\"}");
    }

    @Test
    public void epicStructureListsEpicIssuesInRankOrderWithTheirSubTasks() {
        JSONArray issues = collect(10100, "[\"summary\"]");

        // Parent ids chain the tree: ESU-2 and ESU-3 sit under issue 10100 (ESU-1), and ESU-4 is a
        // sub-task of 10102, which is ESU-3's id.
        assertEquals("[ESU-1<:container, ESU-2<10100:subIssue, ESU-3<10100:subIssue, ESU-4<10102:subTask]", keysAndParents(issues).toString());
        assertEquals("0|b", issues.getJSONObject(1).getString("rank"));
        assertEquals("Pay by card", issues.getJSONObject(1).getJSONObject("fields").getString("summary"));
        // After the epic issue type is reloaded the same structure must come back, so the result
        // may not rest on anything read before the reload.
        TestJira.reloadEpicIssueType(host);
        assertEquals(keysAndParents(issues), keysAndParents(collect(10100, "[\"summary\"]")));
    }

    @Test
    public void containerInContainerNestsOnlyWhenAllowed() {
        allowContainerInContainer(false);
        // With nesting off, ESU-7 still appears as a container under ESU-5, but ESU-8, which sits
        // under ESU-7 (id 10106), is left out.
        assertEquals("[ESU-5<:container, ESU-9<10104:subTask, ESU-7<10104:container, ESU-6<10104:subIssue]",
                keysAndParents(collect(10104, "[\"summary\"]")).toString());

        allowContainerInContainer(true);
        // With nesting on, ESU-8 follows its container ESU-7 directly, before ESU-6.
        assertEquals("[ESU-5<:container, ESU-9<10104:subTask, ESU-7<10104:container, ESU-8<10106:subIssue, ESU-6<10104:subIssue]",
                keysAndParents(collect(10104, "[\"summary\"]")).toString());
    }

    @Test
    public void requestedFieldsAreWritten() {
        JSONArray issues = collect(10100, "[\"status\",\"timespent\",\"timeoriginalestimate\",\"timeestimate\",\"assignee\","
                + "\"comment\",\"attachment\",\"fixVersions\",\"labels\",\"security\",\"customfield_10002\",\"customfield_10006\",\"customfield_10001\"]");
        // Index 2 is ESU-3, the story that carries time tracking, comments, attachments and
        // labels. Time values are in seconds, so 14400 is a 4-hour original estimate.
        JSONObject story = issues.getJSONObject(2).getJSONObject("fields");

        assertEquals("In Progress", story.getJSONObject("status").getString("name"));
        assertEquals("yellow", story.getJSONObject("status").getJSONObject("statusCategory").getString("colorName"));
        assertEquals(3600, story.getLong("timespent"));
        assertEquals(14400, story.getLong("timeoriginalestimate"));
        assertEquals(10800, story.getLong("timeestimate"));
        assertEquals("dev", story.getJSONObject("assignee").getString("name"));
        assertEquals(3, story.getJSONObject("comment").getInt("total"));
        assertEquals("Anonymous", story.getJSONObject("comment").getJSONArray("comments").getJSONObject(1).getJSONObject("author").getString("displayName"));
        // Rendered comment bodies come under renderedFields, beside fields rather than inside it.
        assertEquals("<p>Please <b>check</b> the tax rules</p>", issues.getJSONObject(2).getJSONObject("renderedFields")
                .getJSONObject("comment").getJSONArray("comments").getJSONObject(0).getString("body"));
        // The attachment URL encodes the space in the file name as '+'.
        assertEquals("http://localhost:8080/secure/attachment/10400/invoice+draft.pdf", story.getJSONArray("attachment").getJSONObject(0).getString("content"));
        assertEquals("[\"billing\",\"q1\"]", story.getJSONArray("labels").toString());
        assertEquals("Internal", story.getJSONObject("security").getString("name"));
        // customfield_10002 comes as a number, customfield_10006 as a user object and
        // customfield_10001 as an issue key.
        assertEquals(5.0, story.getDouble("customfield_10002"), 0.0);
        assertEquals("Lee Lead", story.getJSONObject("customfield_10006").getString("displayName"));
        assertEquals("ESU-1", story.getString("customfield_10001"));
        assertEquals("1.0", issues.getJSONObject(1).getJSONObject("fields").getJSONArray("fixVersions").getJSONObject(0).getString("name"));
        // ESU-2 gets no labels key at all, rather than an empty array.
        assertFalse(issues.getJSONObject(1).getJSONObject("fields").has("labels"));
    }

    @Test
    public void commentsAreOnlyThoseTheUserMaySee() {
        TestJira.signIn(host, "dev");
        Response response = collector.post(TestJira.body("{\"issueId\":10102,\"fields\":[\"commentCount\"]}", IssueCollectorRequest.class), null);

        // The same issue shows 3 comments to "lead" in requestedFieldsAreWritten, but "dev" is
        // answered 2. So commentCount counts only the comments that user may see.
        assertEquals(2, new JSONArray(response.getEntity().toString()).getJSONObject(0).getJSONObject("fields").getInt("commentCount"));
    }

    @Test
    public void containerLinkIsWrittenAsTheContainersKey() {
        // Turns nesting off first because another test may have left it on, which would insert
        // ESU-8 and shift the index used below.
        allowContainerInContainer(false);
        JSONArray issues = collect(10104, "[\"customfield_10004\"]");

        // Index 3 is ESU-6 in the order ESU-5, ESU-9, ESU-7, ESU-6, and its container link holds
        // the container's key rather than its id.
        assertEquals("ESU-5", issues.getJSONObject(3).getJSONObject("fields").getString("customfield_10004"));
        assertFalse(issues.getJSONObject(0).getJSONObject("fields").has("customfield_10004"));
    }

    @Test
    public void issueIdZeroIsABadRequest() {
        // An id of 0 is refused with 400 and a plain text message instead of a JSON array.
        Response response = collector.post(TestJira.body("{\"issueId\":0,\"fields\":[]}", IssueCollectorRequest.class), null);

        assertEquals(400, response.getStatus());
        assertEquals("The issue id is not valid.", response.getEntity());
    }

    @Test
    public void jqlDialogReturnsTheFoundIssuesWithTheirFields() {
        TestJira.signIn(host, "admin");
        // The query finds four ESU issues sorted by key descending, so ESU-9 comes first.
        Response response = dialog.post(TestJira.body("{\"jql\":\"project = ESU AND (issuetype IN (Story, 10003) OR cf[10002] = 3) ORDER BY key DESC\","
                + "\"fields\":[\"customfield_10002\"]}", JqlDialogRequest.class), null);
        JSONArray issues = new JSONArray(response.getEntity().toString());

        assertEquals(4, issues.length());
        assertEquals("ESU-9", issues.getJSONObject(0).getString("key"));
        assertEquals(3.0, issues.getJSONObject(3).getJSONObject("fields").getDouble("customfield_10002"), 0.0);
        // status is written even though only customfield_10002 was requested.
        assertTrue(issues.getJSONObject(3).getJSONObject("fields").has("status"));
    }

    @Test
    public void jqlDialogAnswersErrorsAndEmptyResults() {
        TestJira.signIn(host, "admin");
        // Errors come back as 500 with a text body, while a query with no hits is a 200 whose body
        // is an empty string rather than an empty array.
        Response noFields = dialog.post(TestJira.body("{\"jql\":\"project = ESU\",\"fields\":[]}", JqlDialogRequest.class), null);
        Response badJql = dialog.post(TestJira.body("{\"jql\":\"project = = ESU\",\"fields\":[\"summary\"]}", JqlDialogRequest.class), null);
        Response unknownField = dialog.post(TestJira.body("{\"jql\":\"nofield = 1\",\"fields\":[\"summary\"]}", JqlDialogRequest.class), null);
        Response nothing = dialog.post(TestJira.body("{\"jql\":\"summary ~ nothingLikeThis\",\"fields\":[\"summary\"]}", JqlDialogRequest.class), null);

        assertEquals(500, noFields.getStatus());
        assertEquals("Please give a JQL query and at least one field.", noFields.getEntity());
        assertEquals(500, badJql.getStatus());
        assertTrue(badJql.getEntity().toString().startsWith("Error in the JQL Query"));
        assertEquals(500, unknownField.getStatus());
        assertEquals(200, nothing.getStatus());
        assertEquals("", nothing.getEntity());
    }
}
