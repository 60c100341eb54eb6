package engine.bot.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in JSON type of the AIML engine: an object, over {@link JSONObject}.
 */
public class ElvaJsonObject {
    final JSONObject json;

    public ElvaJsonObject() {
        json = new JSONObject();
    }

    public ElvaJsonObject(String text) throws ElvaJsonException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new ElvaJsonException(e);
        }
    }

    ElvaJsonObject(JSONObject json) {
        this.json = json;
    }

    /** The value as text (a nested object or array as its JSON), or "" when absent. */
    public String getString(String key) {
        return json.optString(key);
    }

    public void put(String key, String value) {
        putValue(key, value);
    }

    public void put(String key, ElvaJsonObject value) {
        putValue(key, value.json);
    }

    public void put(String key, ElvaJsonArray value) {
        putValue(key, value.json);
    }

    private void putValue(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
