package com.d.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Bridge: a JSON object, over Gson's {@link JsonObject}.
 */
public class o {
    private final JsonObject object;

    o(JsonObject object) {
        this.object = object;
    }

    /** Whether the key is present. */
    public boolean a(String key) {
        return object.has(key);
    }

    /** The value under the key, or null when it is absent. */
    public l b(String key) {
        JsonElement element = object.get(key);
        return element == null ? null : new l(element);
    }
}
