package org.a.a;

import org.fusesource.hawtbuf.Buffer;

/**
 * Bridge: the payload of a received MQTT message, over FuseSource hawtbuf's {@link Buffer}.
 */
public class c_2 extends Buffer {

    public c_2(Buffer payload) {
        super(payload);
    }

    /** The payload bytes. */
    public byte[] d() {
        return toByteArray();
    }
}
