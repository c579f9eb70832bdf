/*
 * Checks which issues count as containers through three routes on one licensed host: the container
 * picker resource, the whitelist check and the issueTypeInCategory JQL function. Each helper signs
 * in as admin before calling, because the resources act for the signed-in user. Container issue
 * types come from the stored global configuration. The last test empties that list and then puts
 * ["10004"] back, so the other tests still see it.
 */
package misaza.plugins.rest;

import com.atlassian.jira.issue.search.SearchException;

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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Which issues may be containers: the container picker, the whitelist check and the JQL function. */
public class ContainerSelectionTest {
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestJira.start(true);
    }

    /**
     * Posts a query text together with the id of the issue being edited, asserts a 200 answer and
     * returns the raw JSON array of offered issues.
     */
    private static String pick(String text, long currentIssueId) {
        TestJira.signIn(host, "admin");
        Response response = TestJira.resource(host, "containerPicker", ContainerPickerService.class)
                .post(TestJira.body("{\"query\":\"" + text + "\",\"currentIssueId\":" + currentIssueId + "}", ContainerPickerRequest.class), null);
        assertEquals(200, response.getStatus());
        return response.getEntity().toString();
    }

    private static List<String> keys(String json) {
        List<String> keys = new ArrayList<String>();
        JSONArray issues = new JSONArray(json);
        for (int i = 0; i < issues.length(); i++) {
            keys.add(issues.getJSONObject(i).getString("key"));
        }
        return keys;
    }

    /**
     * Answers the issueInWhiteList flag for a 200 reply and otherwise the HTTP status, so a failed
     * call shows up as a number in the assertions.
     */
    private static Object inWhitelist(String issueId) {
        TestJira.signIn(host, "admin");
        Response response = TestJira.resource(host, "validateContainerInWhitelist", ContainerInWhitelistService.class)
                .post(TestJira.body("{\"issueId\":\"" + issueId + "\"}", ContainerInWhitelistRequest.class));
        return response.getStatus() == 200 ? new JSONObject(response.getEntity().toString()).get("issueInWhiteList") : response.getStatus();
    }

    private static List<String> search(String jql) throws Exception {
        return TestJira.search(host, jql);
    }

    private static void saveContainerTypes(String ids) {
        TestJira.signIn(host, "admin");
        // The post replaces the whole configuration, not only the container types: summary panel
        // ids become empty and global settings become "{}".
        TestJira.resource(host, "globalConfiguration", GlobalConfigurationService.class)
                .post("{\"containerIssueTypeIds\":" + ids + ",\"summaryPanelIssueTypeIds\":[],\"globalSettings\":\"{}\"}");
    }

    @Test
    public void pickerOffersMatchingContainersInsideTheProjectFilter() {
        // The first match for TRAIN is ESU-5, whose id 10104 is the one the whitelist test
        // accepts.
        JSONObject train = new JSONArray(pick("TRAIN", 10105)).getJSONObject(0);

        assertEquals(10104, train.getLong("id"));
        assertEquals("ESU-5", train.getString("key"));
        assertEquals("Release train", train.getString("summary"));
        assertEquals("http://localhost:8080/images/icons/issuetypes/container.svg", train.getString("iconUrl"));
        assertEquals("blue-gray", train.getString("statusColor"));
        assertEquals("Open", train.getString("statusName"));
        // An empty query offers ESU-5, ESU-7 and OTH-1 from issue 10105 but only OTH-1 from issue
        // 10200, so the issue being edited changes which containers are offered.
        assertEquals("[ESU-5, ESU-7, OTH-1]", keys(pick("", 10105)).toString());
        assertEquals("[OTH-1]", keys(pick("", 10200)).toString());
    }

    @Test
    public void whitelistFollowsTheProjectOrGlobalFilter() {
        assertEquals(true, inWhitelist("10104"));
        assertEquals(false, inWhitelist("10109"));
        assertEquals(false, inWhitelist("99999"));
        // A key instead of a numeric id is not accepted, and the call answers 500 rather than
        // false.
        assertEquals(500, inWhitelist("ESU-5"));
    }

    @Test
    public void jqlFunctionFindsTheIssuesOfTheStoredContainerTypes() throws Exception {
        TestJira.signIn(host, "admin");
        assertEquals("[ESU-5, ESU-7, OTH-1]", search("issuetype in issueTypeInCategory()").toString());
        try {
            // The function takes no arguments, so passing an issue type name is a JQL error.
            search("issuetype in issueTypeInCategory(Epic)");
            fail();
        } catch (SearchException expected) {
            assertEquals("Function 'issueTypeInCategory' expected '0' arguments but received '1'.", expected.getMessage());
        }
    }

    @Test
    public void withoutContainerTypesNothingIsAContainer() throws Exception {
        saveContainerTypes("[]");
        try {
            // With no container types stored, the picker answers an empty array and the JQL
            // function finds nothing.
            assertEquals("[]", pick("", 10105));
            assertTrue(search("issuetype in issueTypeInCategory()").isEmpty());
        } finally {
            // Puts container type 10004 back even when an assertion fails, since the host is
            // shared with the other tests.
            saveContainerTypes("[\"10004\"]");
        }
    }
}
