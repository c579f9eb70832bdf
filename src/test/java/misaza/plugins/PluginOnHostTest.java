/*
 * Starts the host once for the class on a free localhost port, then checks the plugin through
 * plain HTTP requests. `get` returns the body even for error statuses, so a failing page shows up
 * as an assertion failure rather than an exception from the connection.
 */
package misaza.plugins;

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

import standin.Host;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plugin as the started host serves it over HTTP on localhost. */
public class PluginOnHostTest {
    private static Host host;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed before the host binds,
        // so the port is only likely, not certainly, still free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = TestJira.start(false).serve(port);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    /**
     * Reads the error stream for statuses of 400 and above, because `getInputStream` throws there.
     * The "\A" delimiter makes `next()` return the whole body as one token.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    @Test
    public void epicViewRendersPanelsAndFields() throws Exception {
        // The `os_username` parameter names the user for this request; here the page is viewed as
        // "lead".
        String page = get("/browse/ESU-1?os_username=lead");

        assertTrue(page.contains("class=\"misaza-esu-issue-panel\" data-issue-id=\"10100\" data-valid-license=\"false\""));
        assertTrue(page.contains("data-is-container=\"false\""));
        assertTrue(page.contains("<span class=\"aggregate_timespent\" data-value=\"14400\">4h</span>"));
        // No "Exception" text means no stack trace was rendered into the page.
        assertFalse(page.contains("Exception"));
    }

    @Test
    public void upgradeTasksRanAtStart() throws Exception {
        JSONObject settings = new JSONObject(get("/rest/epic-sum-up/1.0/globalConfiguration?os_username=admin"));

        // The container type and the category search are only present if the upgrade tasks ran
        // when the host started.
        assertEquals("10004", settings.getJSONArray("containerTypeIds").getString(0));
        assertEquals(3, new JSONObject(get("/rest/api/2/search?jql=issuetype+in+issueTypeInCategory()&os_username=admin")).getInt("total"));
    }
}
