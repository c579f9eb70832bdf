package misaza.plugins.models;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * One detail view layout as the configuration page sends it. Every property is kept as its JSON
 * value, so Gson writes a layout back exactly as it was posted.
 */
public class DetailViewLayout extends LinkedHashMap<String, JsonElement> {
}
