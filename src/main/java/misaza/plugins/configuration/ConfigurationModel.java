/*
 * Parsed form of a stored settings JSON object: top-level flags, a progress-defining field, a JQL
 * filter for container selection, and two lists built from the panelFields and
 * customFieldTypeAllocations arrays. ConfigurationProvider builds these from issue, project and
 * global storage and reads customizeSettings to pick which one applies. The lookup methods scan a
 * list in order and return the first match.
 */
package misaza.plugins.configuration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationModel {
    /**
     * These defaults apply when a key is missing; with customizeSettings left false,
     * ConfigurationProvider passes over this model and moves to the next level.
     */
    Boolean customizeSettings = false;
    String progressDefiningField = null;
    Boolean showJiraTimetracking = false;
    Boolean allowContainerInContainer = false;

    /**
     * Starts as an empty string rather than null, so callers get "" when no filter was stored.
     */
    private String containerSelectorJQLFilter = "";

    ArrayList<ConfigurationFieldModel> panelFields = new ArrayList<ConfigurationFieldModel>();
    ArrayList<AllocationFieldModel> allocationFields = new ArrayList<AllocationFieldModel>();

    /**
     * With this constructor allocationFields stays empty and the filter stays "". The list passed
     * in is stored as given.
     */
    protected ConfigurationModel(Boolean customizeSettings, String progressDefiningField, Boolean showJiraTimetracking, Boolean allowContainerInContainer, ArrayList<ConfigurationFieldModel> panelFields) {
        this.customizeSettings = customizeSettings;
        this.progressDefiningField = progressDefiningField;
        this.showJiraTimetracking = showJiraTimetracking;
        this.allowContainerInContainer = allowContainerInContainer;
        this.panelFields = panelFields;
    }

    protected ConfigurationModel(ArrayList<ConfigurationFieldModel> panelFields) {
          this.panelFields = panelFields;
    }


    /**
     * Every key is optional and read on its own; a missing key keeps the default declared above.
     */
    public ConfigurationModel(JSONObject jsonConfiguration) {
        try {
            customizeSettings = jsonConfiguration.getBoolean("customizeSettings");
        } catch (JSONException ignored) {
        }

        try {
            progressDefiningField = jsonConfiguration.getString("progressDefiningField");
        } catch (JSONException ignored) {
        }

        try {
            showJiraTimetracking = jsonConfiguration.getBoolean("showJiraTimetracking");
        } catch (JSONException ignored) {
        }

        try {
            allowContainerInContainer = jsonConfiguration.getBoolean("allowContainerInContainer");
        } catch (JSONException ignored) {
        }

        try {
            containerSelectorJQLFilter = jsonConfiguration.getString("containerSelectorJQLFilter");
        } catch (JSONException ignored) {
        }

        try {
            JSONArray panelFields = jsonConfiguration.getJSONArray("panelFields");
            // If entry i is not a JSON object, getJSONObject throws and the loop ends, keeping
            // entries 0 to i-1; for example [{...}, 3, {...}] yields one field.
            for (int i = 0; i < panelFields.length(); i++) {
                JSONObject panelField = panelFields.getJSONObject(i);

                this.panelFields.add(new ConfigurationFieldModel(panelField));
            }
        } catch (JSONException ignored) {
        }

        try {
            JSONArray allocationFields = jsonConfiguration.getJSONArray("customFieldTypeAllocations");
            for (int i = 0; i < allocationFields.length(); i++) {
                JSONObject panelField = allocationFields.getJSONObject(i);

                this.allocationFields.add(new AllocationFieldModel(panelField));
            }
        } catch (JSONException ignored) {
        }
    }

    public Boolean getCustomizeSettings() {
        return customizeSettings;
    }

    public String getProgressDefiningField() {
        return progressDefiningField;
    }

    public Boolean getShowJiraTimetracking() {
        return showJiraTimetracking;
    }

    public Boolean getAllowContainerInContainer() {
        return allowContainerInContainer;
    }

    public ArrayList<ConfigurationFieldModel> getPanelFields() {
        return panelFields;
    }

    /**
     * Returns the first field whose id equals fieldId, or null if none matches; with duplicate ids
     * the earlier entry wins.
     */
    public ConfigurationFieldModel getPanelFieldById(String fieldId) {
        for (ConfigurationFieldModel panelField: this.panelFields) {
            if (panelField.getFieldId().equals(fieldId)) {
                return panelField;
            }
        }
        return null;
    }

    /**
     * Matches on customFieldName, with the first match winning and null when none matches.
     */
    public AllocationFieldModel getAllocationFieldById(String fieldId) {
        for (AllocationFieldModel allocationField: this.allocationFields) {
            if (allocationField.getCustomFieldName().equals(fieldId)) {
                return allocationField;
            }
        }
        return null;
    }

    public String getContainerSelectorJQLFilter() {
        return containerSelectorJQLFilter;
    }
}
