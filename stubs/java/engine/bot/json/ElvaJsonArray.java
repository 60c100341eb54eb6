package engine.bot.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in JSON type of the AIML engine: an array of objects, over {@link JSONArray}.
 */
public class ElvaJsonArray {
    final JSONArray json;

    public ElvaJsonArray() {
        json = new JSONArray();
    }

    public ElvaJsonArray(String text) throws ElvaJsonException {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new ElvaJsonException(e);
        }
    }

    public int length() {
        return json.length();
    }

    public ElvaJsonObject getObject(int index) throws ElvaJsonException {
        try {
            return new ElvaJsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new ElvaJsonException(e);
        }
    }

    public void put(int index, ElvaJsonObject value) throws ElvaJsonException {
        try {
            json.put(index, value.json);
        } catch (JSONException e) {
            throw new ElvaJsonException(e);
        }
    }

    public void add(ElvaJsonObject value) {
        json.put(value.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
