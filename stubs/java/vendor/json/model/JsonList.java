package vendor.json.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in JSON array type, over {@link JSONArray}.
 */
public class JsonList {
    private final JSONArray json;

    public JsonList(String text) throws JSONException {
        json = new JSONArray(text);
    }

    public int length() {
        return json.length();
    }

    public JsonNode getObject(int index) throws JSONException {
        return new JsonNode(json.getJSONObject(index));
    }
}
