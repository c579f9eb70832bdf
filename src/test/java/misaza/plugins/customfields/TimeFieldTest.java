/*
 * Checks a duration custom field on a Jira host whose time tracking is set to 6 hours a day and 4
 * days a week. Values are written through the host's issue edit and read back either as stored
 * seconds or as the field's error text. They are also formatted by the formatter the field type
 * hands to its view, and compared in JQL searches. All tests share one host started once, so the
 * value one test leaves on ESU-10 stays there for the others.
 */
package misaza.plugins.customfields;

import misaza.plugins.FormatterTimeJira;

import com.atlassian.jira.issue.search.SearchException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import standin.Host;
import standin.TestJira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The time field, entered and searched as durations; here with 6 hours a day and 4 days a week. */
public class TimeFieldTest {
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        JSONObject data = TestJira.sampleData();
        // These two properties make a day 6 hours and a week 4 days, and every day and week value
        // expected below depends on them.
        data.put("applicationProperties", new JSONObject().put("jira.timetracking.hours.per.day", "6").put("jira.timetracking.days.per.week", "4"));
        host = TestJira.start(data, false);
        TestJira.signIn(host, "admin");
    }

    private static Object set(String body) throws Exception {
        // Edits ESU-10 and returns the stored value when the edit produced no errors, otherwise
        // the error text for customfield_10005, so one helper covers both outcomes.
        JSONObject errors = host.edit("ESU-10", body, null).getJSONObject("errors");
        return errors.isEmpty() ? host.jira.getIssue("ESU-10").getCustomFieldValue(host.jira.getCustomField("customfield_10005"))
                : errors.getString("customfield_10005");
    }

    private static List<String> search(String jql) throws Exception {
        return TestJira.search(host, jql);
    }

    @Test
    public void durationsAreStoredAsSecondsByJirasHoursAndDays() throws Exception {
        // Values are stored as seconds using the host's day and week lengths. For example, "1d 4h"
        // is 6h + 4h = 10h = 36000 s, and "1w" is 4 days × 6h = 24h = 86400 s.
        assertEquals(7200.0, set("{\"fields\":{\"customfield_10005\":\"2h\"}}"));
        assertEquals(36000.0, set("{\"fields\":{\"customfield_10005\":\"1d 4h\"}}"));
        assertEquals(86400.0, set("{\"fields\":{\"customfield_10005\":\"1w\"}}"));
        // The update/set form stores a duration the same way as a plain fields entry.
        assertEquals(10800.0, set("{\"update\":{\"customfield_10005\":[{\"set\":\"3h\"}]}}"));
        assertEquals("Invalid duration: 'two hours'", set("{\"fields\":{\"customfield_10005\":\"two hours\"}}"));
        // An edit that leaves the field out keeps the previous 3h, so this line depends on the one
        // before it.
        assertEquals(10800.0, set("{\"fields\":{}}"));
        assertTrue(host.browse("ESU-10", null).contains("<b>Budget</b>: 3h</div>"));
        // Setting null clears the field, leaving ESU-10 empty for the remaining tests.
        assertEquals(null, set("{\"fields\":{\"customfield_10005\":null}}"));
    }

    @Test
    public void viewFormatsDurations() {
        FormatterTimeJira formatter = (FormatterTimeJira) host.jira.getCustomField("customfield_10005").getCustomFieldType()
                .getVelocityParameters(host.jira.getIssue("ESU-2"), host.jira.getCustomField("customfield_10005"), null).get("formatterTime");

        // 52200 s is 14.5 hours; with 6-hour days that is 2 days (12h) plus 2h 30m.
        assertEquals("2d 2h 30m", formatter.formatFromDoubleString("52200.0"));
        // Anything under a minute shows as 0m.
        assertEquals("0m", formatter.formatFromDoubleString("59"));
        assertEquals("1h", formatter.formatAsTime("3600"));
        // A number is read as seconds, text that is already a duration is passed through, and
        // unparseable text such as "soon" gives 0m.
        assertEquals("1d 2h", formatter.formatAsTime("1d 2h"));
        assertEquals("0m", formatter.formatAsTime("soon"));
    }

    @Test
    public void jqlComparesDurations() throws Exception {
        assertEquals("[ESU-2]", search("cf[10005] = 4h").toString());
        // A bare number is compared as minutes: 240 finds the same issue as 4h.
        assertEquals("[ESU-2]", search("cf[10005] = 240").toString());
        // ESU-6 is left out here but caught by ">= 90m", so its value is exactly 90 minutes, while
        // ESU-2 holds 4h.
        assertEquals("[ESU-2]", search("Budget > \"1h 30m\"").toString());
        assertEquals("[ESU-2, ESU-6]", search("cf[10005] >= 90m").toString());
        assertEquals("[ESU-6]", search("cf[10005] < 4h").toString());
        assertEquals("[ESU-2, ESU-6]", search("cf[10005] <= 4h").toString());
        // 1.5h equals ESU-6's 90 minutes; 1d is 6 hours here and matches neither issue.
        assertEquals("[ESU-6]", search("cf[10005] in (1.5h, 1d)").toString());
        assertTrue(search("cf[10005] is empty").contains("ESU-1"));
        assertFalse(search("cf[10005] is empty").contains("ESU-2"));
    }

    @Test
    public void badOperatorOrDurationIsAJqlError() throws Exception {
        for (String jql : new String[]{"cf[10005] ~ 4h", "cf[10005] > tomorrow"}) {
            try {
                search(jql);
                fail(jql);
            } catch (SearchException expected) {
                // The expected text depends on which query failed: the one ending in "4h" has the
                // unsupported operator, the other the invalid duration.
                assertTrue(expected.getMessage(), expected.getMessage().contains(jql.endsWith("4h") ? "operator '~' is not supported" : "Invalid duration: 'tomorrow'"));
            }
        }
    }
}
