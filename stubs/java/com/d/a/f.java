package com.d.a;

import com.google.gson.Gson;

/**
 * Bridge: a JSON serializer under the short names the WeChat wrapper calls, handed on to
 * {@link Gson} (Maven Central com.google.code.gson:gson).
 */
public class f {
    private final Gson gson;

    f(Gson gson) {
        this.gson = gson;
    }

    /** The object as JSON text. */
    public String a(Object src) {
        return gson.toJson(src);
    }
}
