package com.d.a;

/**
 * Bridge: the error thrown for malformed JSON, carrying Gson's JsonParseException as its cause.
 */
public class u extends RuntimeException {

    public u(Throwable cause) {
        super(cause);
    }
}
