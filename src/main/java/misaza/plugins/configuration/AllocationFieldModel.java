/*
 * Reads the customFieldName and customFieldType strings from one JSON allocation entry, leaving a
 * field null when its key cannot be read.
 */
package misaza.plugins.configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class AllocationFieldModel {

    private String customFieldName = null;
    private String customFieldType = null;

    public AllocationFieldModel(JSONObject allocationField)
    {
        // Each key has its own try, so a missing name does not stop the type from loading, and the
        // reverse.
        try {
            customFieldName = allocationField.getString("customFieldName");
        } catch (JSONException ignored) {
        }

        try {
            customFieldType = allocationField.getString("customFieldType");
        } catch (JSONException ignored) {
        }
    }


    /**
     * ConfigurationModel.getAllocationFieldById matches entries by comparing against this value.
     */
    public String getCustomFieldName() {
        return customFieldName;
    }

    public String getCustomFieldType() {
        return customFieldType;
    }
}
