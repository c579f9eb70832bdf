/*
 * Stores one layout JSON string in a ColumnLayout row and reads it back as a JSONArray. Saving
 * updates the first existing row or creates one when none exists, so normal use keeps a single
 * row.
 */
package misaza.plugins.configuration;

import misaza.plugins.activeobjects.ColumnLayout;

import com.atlassian.activeobjects.external.ActiveObjects;

import org.json.JSONArray;
import org.json.JSONException;

public class DetailViewLayoutManager {

        private final ActiveObjects activeObjects;

        public DetailViewLayoutManager(ActiveObjects activeObjects)
        {
            this.activeObjects = activeObjects;
        }

        /**
         * The string is stored as given and is parsed only in getColumnLayoutsAsJSON, which throws
         * JSONException for text that is not a JSON array.
         */
        public void saveDetailViewLayout(String layoutsJSONString) {
            ColumnLayout config = null;
            ColumnLayout columnLayout = getColumnLayout();
            if (columnLayout == null) {
                // create the values
                config = activeObjects.create(ColumnLayout.class);

            } else {
                config =  columnLayout;
            }

            config.setLayoutData(layoutsJSONString);
            config.save();
        }

    private ColumnLayout getColumnLayout() {
        ColumnLayout[] values = activeObjects.find(ColumnLayout.class);

        if (values.length > 0) {
            return values[0];
        }

        return null;
    }

    /**
     * Returns null when no row or no layout data is stored.
     */
    public JSONArray getColumnLayoutsAsJSON() throws JSONException {
        ColumnLayout columnLayout = getColumnLayout();

        if (columnLayout != null && columnLayout.getLayoutData() != null) {
            return new JSONArray(columnLayout.getLayoutData());

        }

        return null;

    }
}
