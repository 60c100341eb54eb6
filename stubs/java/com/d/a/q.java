package com.d.a;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Bridge: a JSON parser, handed on to Gson's {@link JsonParser}.
 */
public class q {

    /** Parses the text; malformed JSON throws {@link u}. */
    public l a(String json) {
        try {
            return new l(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            throw new u(e);
        }
    }
}
