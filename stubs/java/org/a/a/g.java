package org.a.a;

import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * Bridge: the topic of a received MQTT message, over FuseSource hawtbuf's {@link UTF8Buffer}.
 */
public class g {
    private final UTF8Buffer topic;

    public g(UTF8Buffer topic) {
        this.topic = topic;
    }

    @Override
    public String toString() {
        return topic.toString();
    }
}
