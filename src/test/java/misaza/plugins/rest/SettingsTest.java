/*
 * Checks the global configuration and layout resources, the licence validator and the
 * configuration page on one licensed host that also listens on a free local port. The resources
 * are called directly, as the user TestJira.signIn chose. The page is fetched over HTTP and picks
 * its user from query parameters. Saving replaces the whole configuration, and reading adds the
 * host's time tracking values to what was saved.
 */
package misaza.plugins.rest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.ws.rs.core.Response;

import standin.Host;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Global settings, detail view layouts, licence state and the configuration page. */
public class SettingsTest {
    private static Host host;
    private static int port;
    private static GlobalConfigurationService settings;
    private static DetailViewLayoutService layouts;

    @BeforeClass
    public static void start() throws Exception {
        // Opening a socket on port 0 lets the system pick a free port; the socket is closed again
        // so the host can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = TestJira.start(true).serve(port);
        settings = TestJira.resource(host, "globalConfiguration", GlobalConfigurationService.class);
        layouts = TestJira.resource(host, "detailViewLayouts", DetailViewLayoutService.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the listener started with serve, so the port is released after the class.
        host.stop();
    }

    private static Response post(String user, String body) {
        TestJira.signIn(host, user);
        return settings.post(body);
    }

    @Test
    public void systemAdminSavesSettingsAndEveryoneSignedInReadsThem() {
        assertEquals(200, post("admin", "{\"containerIssueTypeIds\":[\"10004\"],\"summaryPanelIssueTypeIds\":[\"10000\",\"10001\"],"
                + "\"globalSettings\":\"{\\\"allowContainerInContainer\\\":true}\"}").getStatus());
        // This second save replaces the first completely, which is why allowContainerInContainer
        // is absent when read back.
        post("admin", "{\"containerIssueTypeIds\":[\"10002\"],\"summaryPanelIssueTypeIds\":[],\"globalSettings\":\"{\\\"showJiraTimetracking\\\":true}\"}");
        TestJira.signIn(host, "dev");
        JSONObject saved = new JSONObject(settings.get().getEntity().toString());

        assertEquals("[\"10002\"]", saved.getJSONArray("containerTypeIds").toString());
        assertEquals("[]", saved.getJSONArray("summaryPanelIds").toString());
        assertTrue(saved.getBoolean("showJiraTimetracking"));
        assertFalse(saved.has("allowContainerInContainer"));
        // hoursPerDay, daysPerWeek and defaultTimeTrackingUnit were never posted; they come from
        // the host's time tracking settings.
        assertEquals(8.0, saved.getDouble("hoursPerDay"), 0.0);
        assertEquals(5.0, saved.getDouble("daysPerWeek"), 0.0);
        assertEquals("minute", saved.getString("defaultTimeTrackingUnit"));
    }

    @Test
    public void othersMayNotSaveAndAnonymousMayNotRead() {
        Response refused = post("lead", "{\"containerIssueTypeIds\":[],\"summaryPanelIssueTypeIds\":[],\"globalSettings\":\"{}\"}");
        // The refused post is already captured, so signing out only affects the anonymous read
        // that follows.
        TestJira.signIn(host, null);

        assertEquals(403, refused.getStatus());
        assertEquals("Only system administrators may change the global settings.", refused.getEntity());
        assertEquals(403, settings.get().getStatus());
    }

    @Test
    public void beforeAnySaveOnlyTheTimeTrackingSettingsAreRead() {
        TestJira.signIn(host, "dev");
        JSONObject empty = new JSONObject(TestJira.withEmptyStorage(host, GlobalConfigurationService.class).get().getEntity().toString());

        // With nothing stored, only the three time tracking keys are answered. The TreeSet sorts
        // them so the text does not depend on JSON key order.
        assertEquals("[daysPerWeek, defaultTimeTrackingUnit, hoursPerDay]", new java.util.TreeSet<String>(empty.keySet()).toString());
    }

    @Test
    public void layoutsComeBackAsTheyWereSaved() {
        String posted = "[{\"name\":\"Planning\",\"columns\":[\"summary\",\"customfield_10002\"],\"width\":240},{\"name\":\"Empty\",\"columns\":[]}]";
        TestJira.signIn(host, "admin");
        // Before any save, the layouts are answered as an empty array under "value".
        assertEquals("[]", new JSONObject(layouts.get(null).getEntity().toString()).getJSONArray("value").toString());

        assertEquals(200, layouts.post(TestJira.body("{\"layouts\":" + posted + "}", misaza.plugins.DetailViewLayoutWrapper.class)).getStatus());
        JSONObject read = new JSONObject(layouts.get(null).getEntity().toString());

        assertEquals("misaza-esu-custom-column-layouts", read.getString("key"));
        // The layouts come back unchanged, including the optional width on one entry and the empty
        // column list on the other.
        assertEquals(new JSONArray(posted).toString(), read.getJSONArray("value").toString());
        TestJira.signIn(host, "dev");
        // Saving layouts is refused to dev with 403, while the admin's save above succeeded.
        assertEquals(403, layouts.post(TestJira.body("{\"layouts\":[]}", misaza.plugins.DetailViewLayoutWrapper.class)).getStatus());
    }

    @Test
    public void licensedStateShowsTheEntitlementNumber() {
        JSONObject state = new JSONObject(TestJira.resource(host, "licenseValidator", LicenseValidatorService.class).get(null).getEntity().toString());

        assertTrue(state.getBoolean("hasValidLicense"));
        assertEquals("SEN-4711", state.getString("supportEntitlementNumber"));
    }

    private static String page(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/plugins/servlet/epic-sum-up/configuration" + query).openConnection();
        // Redirects are not followed, so a 302 can be reported with its Location, which the
        // assertions compare.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() == 302) {
            return "redirect " + connection.getHeaderField("Location");
        }
        // getInputStream throws on error statuses, so every body read here, "No permission"
        // included, comes with a non-error status.
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    @Test
    public void configurationPageIsShownToTheRightUsers() throws Exception {
        // Without a user, the page redirects to login and passes its own URL, projectId included,
        // percent-encoded as os_destination.
        assertEquals("redirect http://localhost:" + port + "/login.jsp?os_destination=http%3A%2F%2Flocalhost%3A" + port
                + "%2Fplugins%2Fservlet%2Fepic-sum-up%2Fconfiguration%3FprojectId%3D10000", page("?projectId=10000"));
        // An admin without websudo is sent to the websudo page first.
        assertTrue(page("?os_username=admin").startsWith("redirect http://localhost:" + port + "/secure/admin/WebSudoAuthenticate.jspa"));
        // With websudo and no projectId, the admin gets the global page, where the project id is 0
        // and the key is empty.
        assertTrue(page("?os_username=admin&os_websudo=true").contains("data-project-id=\"0\" data-project-key=\"\""));
        assertTrue(page("?os_username=lead&projectId=10000").contains("data-project-id=\"10000\" data-project-key=\"ESU\""));
        // dev may not see the project page, and lead without a projectId may not see the global
        // one.
        assertEquals("No permission", page("?os_username=dev&projectId=10000"));
        assertEquals("No permission", page("?os_username=lead"));
    }
}
