/*
 * Integration tests of `customfield_10004` on one shared host. The host uses the sample data plus
 * two extra issues of type 10004, which is the only type that `allowContainerInContainer`
 * configures as a container. The tests change global settings and stored links on that shared
 * host. Tests that need the container-in-container setting post it first, and tests that set a
 * link clear it again. Otherwise the exact issue lists expected by the search test would change.
 */
package misaza.plugins.customfields;

import misaza.plugins.rest.GlobalConfigurationService;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import standin.Host;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The container link field: its view, its rules when set, and JQL on it. */
public class ContainerLinkFieldTest {
    /**
     * Shared by all tests and never restarted, so state left by one test is seen by the others.
     */
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        JSONObject data = TestJira.sampleData();
        // ESU-11 exists only to be deleted; ESU-12 is a second container to test nesting against
        // ESU-5.
        data.getJSONArray("issues").put(new JSONObject("{\"id\":10110,\"key\":\"ESU-11\",\"project\":10000,\"type\":\"10004\",\"summary\":\"Short-lived\"}"));
        data.getJSONArray("issues").put(new JSONObject("{\"id\":10111,\"key\":\"ESU-12\",\"project\":10000,\"type\":\"10004\",\"summary\":\"Wagon\"}"));
        host = TestJira.start(data, false);
    }

    /**
     * Edits the field as admin. Returns null when the edit has no errors, otherwise the message
     * reported for this field.
     */
    private static String link(String key, String container) throws Exception {
        TestJira.signIn(host, "admin");
        JSONObject errors = host.edit(key, "{\"fields\":{\"customfield_10004\":\"" + container + "\"}}", null).getJSONObject("errors");
        return errors.isEmpty() ? null : errors.getString("customfield_10004");
    }

    /**
     * The raw stored value; the tests expect a `Double` holding the container's issue id, or null
     * once cleared.
     */
    private static Object linked(String key) {
        return host.jira.getIssue(key).getCustomFieldValue(host.jira.getCustomField("customfield_10004"));
    }

    /**
     * `globalSettings` is itself a JSON string inside the posted JSON, hence the doubled escaping.
     * Posting also resets the container types to 10004 only and empties the summary panel types.
     */
    private static void allowContainerInContainer(boolean allowed) {
        TestJira.signIn(host, "admin");
        TestJira.resource(host, "globalConfiguration", GlobalConfigurationService.class).post("{\"containerIssueTypeIds\":[\"10004\"],"
                + "\"summaryPanelIssueTypeIds\":[],\"globalSettings\":\"{\\\"allowContainerInContainer\\\":" + allowed + "}\"}");
    }

    /**
     * Returns the keys of the matching issues, signed in as admin so no issue is hidden by
     * permissions.
     */
    private static List<String> search(String jql) throws Exception {
        TestJira.signIn(host, "admin");
        return TestJira.search(host, jql);
    }

    @Test
    public void viewLinksTheContainerWhereTheFieldIsVisible() throws Exception {
        // Nesting is turned off first so that ESU-7's link is hidden and ESU-2 shows the
        // cannot-be-linked message. With nesting on, ESU-7's link appears and ESU-2's message is
        // empty.
        allowContainerInContainer(false);
        String page = host.browse("ESU-6", null);

        assertTrue(page.contains("href=\"http://localhost:8080/browse/ESU-5\"><img src=\"http://localhost:8080/images/icons/issuetypes/container.svg\" alt=\"\"/> ESU-5 Release train</a>"));
        assertTrue(host.browse("ESU-2", null).contains("Container Link</b>: This issue cannot be linked to a container.</div>"));
        assertFalse(host.browse("ESU-7", null).contains("href=\"http://localhost:8080/browse/ESU-5\""));
        allowContainerInContainer(true);
        assertTrue(host.browse("ESU-7", null).contains("href=\"http://localhost:8080/browse/ESU-5\""));
        assertTrue(host.browse("ESU-2", null).contains("Container Link</b>: </div>"));
        // The setting is turned off again before the reload, so later tests start with nesting
        // off. After the reload, ESU-1's view parameters mark the field as not visible.
        allowContainerInContainer(false);
        TestJira.reloadEpicIssueType(host);
        assertEquals(false, host.jira.getCustomField("customfield_10004").getCustomFieldType()
                .getVelocityParameters(host.jira.getIssue("ESU-1"), host.jira.getCustomField("customfield_10004"), null).get("containerLinkFieldVisible"));
    }

    @Test
    public void subTaskViewShowsTheSubTaskMessage() throws Exception {
        assertTrue(host.browse("ESU-9", null).contains("<span class=\"error\">Sub-tasks cannot be linked to a container.</span>"));
    }

    @Test
    public void linkIsStoredAsTheContainersIdWhetherGivenByKeyOrId() throws Exception {
        // A key and an id of ESU-5 are both stored as 10104.0, and an empty value clears the link.
        // It ends cleared so ESU-10 stays out of the search results expected elsewhere.
        assertNull(link("ESU-10", "ESU-5"));
        assertEquals(10104.0, linked("ESU-10"));
        assertNull(link("ESU-10", ""));
        assertNull(linked("ESU-10"));
        assertNull(link("ESU-10", "10104"));
        assertEquals(10104.0, linked("ESU-10"));
        assertNull(link("ESU-10", ""));
    }

    @Test
    public void eachRuleGivesItsMessage() throws Exception {
        // With nesting off, a sub-task, an unknown id and an unknown key all give the same "cannot
        // be chosen" message. A container linked to a container is refused, and so is a sub-task
        // as the issue being linked.
        allowContainerInContainer(false);
        assertEquals("The issue ESU-9 cannot be chosen as container.", link("ESU-10", "ESU-9"));
        assertEquals("The issue 99999 cannot be chosen as container.", link("ESU-10", "99999"));
        assertEquals("The issue ESU-99 cannot be chosen as container.", link("ESU-10", "ESU-99"));
        assertEquals("A container cannot be linked to another container, as containers in containers are turned off.", link("ESU-12", "ESU-5"));
        assertEquals("Sub-tasks cannot be linked to a container.", link("ESU-9", "ESU-5"));
        // With nesting on, linking an issue to itself is still refused. ESU-12 can now link to
        // ESU-5, and the link is cleared again right after. ESU-5 is refused as container for
        // OTH-1.
        allowContainerInContainer(true);
        assertEquals("An issue cannot be linked to itself.", link("ESU-5", "ESU-5"));
        assertNull(link("ESU-12", "ESU-5"));
        assertEquals(10104.0, linked("ESU-12"));
        assertNull(link("ESU-12", ""));
        assertEquals("The issue ESU-5 cannot be chosen as container.", link("OTH-1", "ESU-5"));
    }

    @Test
    public void linkToADeletedIssueIsCleared() throws Exception {
        // After ESU-11 is deleted, the link pointing to it is gone both from ESU-2's view and from
        // the stored value.
        assertNull(link("ESU-2", "ESU-11"));
        TestJira.delete(host, "ESU-11");

        assertFalse(host.browse("ESU-2", null).contains("ESU-11"));
        assertNull(linked("ESU-2"));
    }

    @Test
    public void searchByIdOrKeyFindsTheSameLinkedIssues() throws Exception {
        // Key and id match the same issues, even mixed in one "in" list. An unknown key gives an
        // empty result rather than an error.
        assertEquals("[ESU-6, ESU-7]", search("cf[10004] = ESU-5").toString());
        assertEquals("[ESU-6, ESU-7]", search("\"Container Link\" = 10104").toString());
        assertEquals("[ESU-6, ESU-7, ESU-8]", search("cf[10004] in (ESU-5, 10106)").toString());
        assertEquals("[]", search("cf[10004] = NOPE-1").toString());
        assertEquals("[ESU-6]", search("cf[10004] = ESU-5 and cf[10004] is not empty and summary ~ deploy").toString());
        // Unlinked ESU-1 matches "is empty" and linked ESU-6 does not.
        assertTrue(search("cf[10004] is empty").contains("ESU-1"));
        assertFalse(search("cf[10004] is empty").contains("ESU-6"));
    }
}
