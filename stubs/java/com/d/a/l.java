package com.d.a;

import com.google.gson.JsonElement;

/**
 * Bridge: one parsed JSON value, over Gson's {@link JsonElement}.
 */
public class l {
    private final JsonElement element;

    l(JsonElement element) {
        this.element = element;
    }

    /** The value as a string. */
    public String b() {
        return element.getAsString();
    }

    /** The value as an int. */
    public int e() {
        return element.getAsInt();
    }

    /** Whether the value is a string, number or boolean. */
    public boolean q() {
        return element.isJsonPrimitive();
    }

    /** The value as an object. */
    public o k() {
        return new o(element.getAsJsonObject());
    }
}
