/*
 * Checks a host started with false in place of true, where three REST resources answer 500 with
 * the licence message instead of data. It also checks that the licence validator reports no valid
 * licence there. Admin is signed in once for all tests.
 */
package misaza.plugins.rest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.ws.rs.core.Response;

import standin.Host;
import standin.TestJira;

import static org.junit.Assert.assertEquals;

/** Without a licence, the licence-checked REST resources answer with the licence message. */
public class LicenceCheckTest {
    /**
     * The exact text that each refused resource returns as its entity.
     */
    private static final String NO_LICENCE = "Epic Sum Up has no valid license. Please buy or renew a license.";
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestJira.start(false);
        TestJira.signIn(host, "admin");
    }

    @Test
    public void issueCollectorNeedsALicence() {
        Response response = TestJira.resource(host, "issueCollector", IssueCollectorService.class)
                .post(TestJira.body("{\"issueId\":10100,\"fields\":[\"summary\"]}", IssueCollectorRequest.class), null);

        assertEquals(500, response.getStatus());
        assertEquals(NO_LICENCE, response.getEntity());
    }

    @Test
    public void jqlDialogNeedsALicence() {
        Response response = TestJira.resource(host, "jqlDialogRequest", JqlDialogService.class)
                .post(TestJira.body("{\"jql\":\"project = ESU\",\"fields\":[\"summary\"]}", JqlDialogRequest.class), null);

        assertEquals(500, response.getStatus());
        assertEquals(NO_LICENCE, response.getEntity());
    }

    @Test
    public void containerPickerNeedsALicence() {
        Response response = TestJira.resource(host, "containerPicker", ContainerPickerService.class)
                .post(TestJira.body("{\"query\":\"ESU\",\"currentIssueId\":10105}", ContainerPickerRequest.class), null);

        assertEquals(500, response.getStatus());
        assertEquals(NO_LICENCE, response.getEntity());
    }

    @Test
    public void licenceStateIsUnlicensed() {
        JSONObject state = new JSONObject(TestJira.resource(host, "licenseValidator", LicenseValidatorService.class).get(null).getEntity().toString());

        assertEquals(false, state.getBoolean("hasValidLicense"));
        // Without a licence, the support entitlement number is reported as "Undefined".
        assertEquals("Undefined", state.getString("supportEntitlementNumber"));
    }
}
