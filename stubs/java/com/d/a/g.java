package com.d.a;

import com.google.gson.GsonBuilder;

/**
 * Bridge: a serializer builder, handed on to {@link GsonBuilder}.
 */
public class g {
    private final GsonBuilder builder = new GsonBuilder();

    /** Leaves characters such as '=' and '&' unescaped in the JSON text. */
    public g a() {
        builder.disableHtmlEscaping();
        return this;
    }

    /** The serializer. */
    public f b() {
        return new f(builder.create());
    }
}
