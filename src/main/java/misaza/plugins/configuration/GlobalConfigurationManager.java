/*
 * Stores one configuration record through Active Objects and reads it back either as id arrays, as
 * raw settings text, or as one merged JSON object. saveConfiguration reuses the first stored
 * PanelValues row when one exists and creates one otherwise, so repeated saves update a single row
 * instead of adding more. The issue type id lists are stored as JSON array text and decoded with
 * Gson on read. Every getter runs its own find, so building the merged JSON queries the store
 * three times.
 */
package misaza.plugins.configuration;

import misaza.plugins.activeobjects.PanelValues;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.Gson;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfigurationManager {
    
	private final ActiveObjects activeObjects;

	public GlobalConfigurationManager(ActiveObjects activeObjects) {
		
		this.activeObjects = activeObjects;
	}
	
	/**
	 * globalSettings should be JSON object text, because convertToJSON parses it with JSONObject;
	 * the arrays are stored as their toString form, for example ["1","2"].
	 */
	public void saveConfiguration(JSONArray summaryPanelIssueTypeIds, JSONArray containerIssueTypeIds, @Nonnull String globalSettings) {
		
		PanelValues config = null;
		
		PanelValues panelValues = loadConfiguration();
		
		if(panelValues == null) {
			config = activeObjects.create( PanelValues.class );
		}else {
			config = panelValues;
		}
		
		config.setContainerIssueTypeIds(containerIssueTypeIds.toString());
		config.setSummaryPanelIssueTypeIds(summaryPanelIssueTypeIds.toString());
		config.setGlobalSettings(globalSettings);
		config.save();
	}
	
	private PanelValues loadConfiguration() {
		
		// Only the first row is ever used, and null is returned when no row exists.
		PanelValues[] values = activeObjects.find(PanelValues.class);
		
		if(values.length > 0) {
			return values[0];
		}
		
		return null;
	}
	
	public JSONObject loadJSONConfiguration() throws JSONException {
		
		PanelValues values = loadConfiguration();
		
		if(values == null) {
			// When nothing has been saved, callers get an empty object rather than null.
			return new JSONObject();
		}
		
		return convertToJSON(values);
	}
	
	private JSONObject convertToJSON(PanelValues panelValues) throws JSONException {
		
		String globalSettings = panelValues.getGlobalSettings();
		// A stored value that is not a JSON object makes this throw JSONException.
		JSONObject globalSettingsJSON = new JSONObject(globalSettings);
		// The id arrays come from fresh lookups, not from the panelValues passed in.
		globalSettingsJSON.put("containerTypeIds", getContainerIssueTypeIds());
		globalSettingsJSON.put("summaryPanelIds", getSummaryPanelIssueTypeIds());
		
		return globalSettingsJSON;
	}

	public String[] getContainerIssueTypeIds() {
		
		PanelValues configuration = loadConfiguration();
		
		if(configuration == null) {
			return null;
		}
		
		Gson gson = new Gson();
		
		// For example, stored text ["10000","10001"] decodes to a two-element array.
		return gson.fromJson(configuration.getContainerIssueTypeIds(), String[].class);
	}

	public String[] getSummaryPanelIssueTypeIds() {
		
		PanelValues configuration = loadConfiguration();
		
		if(configuration == null) {
			return null;
		}
		
		Gson gson = new Gson();
		
		return gson.fromJson(configuration.getSummaryPanelIssueTypeIds(), String[].class);
	}
	
	public String getGlobalSettings() {
		
		PanelValues configuration = loadConfiguration();
		
		if(configuration == null) {
			return null;
		}
		
		return configuration.getGlobalSettings();
	}
}
