/*
 * Wraps an org.json object so lookups return null, or an empty list, instead of throwing when a
 * key is absent or holds the wrong type. Each getter first checks hasKey, then reads through the
 * library, and any JSONException is printed and swallowed. Nested objects and array elements come
 * back as new wrappers, so callers can chain lookups and test each step for null.
 */
package com.miraro.chatbot.net.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {

    private JSONObject json;

    public JsonWrapper(JSONObject wrappedJson) {
        json = wrappedJson;
    }

    /**
     * Catching Exception means a null wrapped object yields false here instead of a
     * NullPointerException, and every getter then returns its empty result.
     */
    public boolean hasKey(String key) {
        boolean hasKey = false;

        try {
            hasKey = json.has(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasKey;
    }

    public String getString(String key) {
        String result = null;

        if (hasKey(key)) {
            try {
                result = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Integer getInteger(String key) {
        Integer result = null;

        if (hasKey(key)) {
            try {
                // getInt throws JSONException when the value can't be read as an int, such as a
                // non-numeric string, and the method then returns null.
                result = json.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Long getLong(String key) {
        Long result = null;

        if (hasKey(key)) {
            try {
                result = json.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public JsonWrapper getJsonObject(String key) {
        JsonWrapper jsonWrapper = null;

        if (hasKey(key)) {
            try {
                JSONObject jsonObj = json.getJSONObject(key);
                jsonWrapper = new JsonWrapper(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonWrapper;
    }

    public List<JsonWrapper> getJsonObjectList(String key) {
        List<JsonWrapper> objList = new ArrayList<>();

        if (hasKey(key)) {
            try {
                JSONArray jsonArray = json.getJSONArray(key);

                if (jsonArray != null) {
                    // An element that is not an object throws on getJSONObject and ends the loop,
                    // so for [{...}, {...}, 5] the list keeps only the first two wrappers.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        objList.add(new JsonWrapper(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return objList;
    }

}
