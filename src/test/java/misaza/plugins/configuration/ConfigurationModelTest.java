/*
 * Unit tests that build `ConfigurationModel` and `ConfigurationFieldModel` from JSON and check the
 * defaults for omitted keys, the preference between the two budget keys, the handling of a
 * malformed panel field list, and the JQL that `JQLStringProvider` builds for choosing containers.
 */
package misaza.plugins.configuration;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigurationModelTest {

    @Test
    public void readsEveryKeyAndKeepsDefaultsForMissingOnes() {
        // `showJiraTimetracking`, `includeSubTasks`, `timeFormat` and `daysPerWeek` are left out
        // on purpose, so the assertions below check their defaults.
        ConfigurationModel model = new ConfigurationModel(new JSONObject("{\"customizeSettings\":true,"
                + "\"progressDefiningField\":\"completedIssues\",\"allowContainerInContainer\":true,"
                + "\"containerSelectorJQLFilter\":\"project = ESU\","
                + "\"panelFields\":[{\"fieldId\":\"time\",\"includeEpic\":true,\"timeUnit\":\"days\",\"hoursPerDay\":6},"
                + "{\"fieldId\":\"completedIssues\"}],"
                + "\"customFieldTypeAllocations\":[{\"customFieldName\":\"customfield_10010\",\"customFieldType\":\"time_max\"}]}"));

        assertTrue(model.getCustomizeSettings());
        assertEquals("completedIssues", model.getProgressDefiningField());
        // A flag missing from the JSON reads as false.
        assertFalse(model.getShowJiraTimetracking());
        assertTrue(model.getAllowContainerInContainer());
        assertEquals("project = ESU", model.getContainerSelectorJQLFilter());
        ConfigurationFieldModel time = model.getPanelFieldById("time");
        assertTrue(time.getIncludeEpic());
        assertFalse(time.getIncludeSubTasks());
        assertEquals("days", time.getTimeUnit());
        // Defaults for the time field: format "logged_total" and 5 days per week. The given
        // `hoursPerDay` of 6 still applies.
        assertEquals("logged_total", time.getTimeFormat());
        assertEquals(Integer.valueOf(6), time.getHoursPerDay());
        assertEquals(Integer.valueOf(5), time.getDaysPerWeek());
        // A panel field without a `timeUnit` falls back to "hours".
        assertEquals("hours", model.getPanelFieldById("completedIssues").getTimeUnit());
        // An id that is not among the panel fields gives null, and the same holds for allocations
        // below.
        assertNull(model.getPanelFieldById("attachments"));
        assertEquals("time_max", model.getAllocationFieldById("customfield_10010").getCustomFieldType());
        assertNull(model.getAllocationFieldById("customfield_1"));
    }

    @Test
    public void budgetFieldWinsOverTheOlderTimeBudgetField() {
        // When both keys are present, `budgetField` is used; `timeBudgetField` is read only when
        // `budgetField` is absent.
        ConfigurationFieldModel both = new ConfigurationFieldModel(new JSONObject("{\"timeBudgetField\":\"customfield_1\",\"budgetField\":\"customfield_2\"}"));
        ConfigurationFieldModel older = new ConfigurationFieldModel(new JSONObject("{\"timeBudgetField\":\"customfield_1\"}"));

        assertEquals("customfield_2", both.getBudgetField());
        assertEquals("customfield_1", older.getBudgetField());
    }

    @Test
    public void panelFieldsAfterABadEntryAreDropped() {
        // The number 7 is not an object. Reading stops there, so the first field is kept and the
        // valid third one is lost as well.
        ConfigurationModel model = new ConfigurationModel(new JSONObject("{\"panelFields\":[{\"fieldId\":\"time\"},7,{\"fieldId\":\"completedIssues\"}]}"));

        assertEquals(1, model.getPanelFields().size());
    }

    @Test
    public void whitelistJqlCombinesContainerTypesAndTheFilter() {
        // The first argument is a type to exclude, the array lists container types, and the model
        // supplies the filter. A null model counts as having no filter.
        JQLStringProvider provider = new JQLStringProvider();
        ConfigurationModel filter = new ConfigurationModel(new JSONObject("{\"containerSelectorJQLFilter\":\"project = A OR project = B\"}"));
        ConfigurationModel blank = new ConfigurationModel(new JSONObject("{\"containerSelectorJQLFilter\":\"  \"}"));

        assertEquals("issuetype IN (10001,10002)", provider.getContainerWhitelistJql("10000", new String[]{"10001", "10002"}, null));
        // The filter is wrapped in parentheses, so its OR cannot bind with an AND added in front
        // of it.
        assertEquals("(project = A OR project = B)", provider.getContainerWhitelistJql("10000", new String[0], filter));
        assertEquals("issuetype IN (10001) AND (project = A OR project = B)", provider.getContainerWhitelistJql("10000", new String[]{"10001"}, filter));
        // A filter of only spaces counts as none. With no types either, the result just excludes
        // the type given first.
        assertEquals("issuetype != 10000", provider.getContainerWhitelistJql("10000", new String[0], blank));
    }
}
