package vendor.json.model;

import org.json.JSONObject;

/**
 * Stand-in JSON object type, over {@link JSONObject}.
 */
public class JsonNode {
    private final JSONObject json;

    JsonNode(JSONObject json) {
        this.json = json;
    }

    /** The value as text, or null when absent. */
    public String getString(String key) {
        return json.has(key) ? json.optString(key) : null;
    }
}
