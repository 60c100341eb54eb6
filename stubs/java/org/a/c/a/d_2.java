package org.a.c.a;

import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

import org.fusesource.mqtt.client.MQTT;

/**
 * Bridge: the MQTT connection options under the short names the SDK calls, handed on to
 * FuseSource mqtt-client's {@link MQTT} (Maven Central org.fusesource.mqtt-client:mqtt-client).
 */
public class d_2 extends MQTT {

    /** Will topic. */
    public void e(String topic) {
        setWillTopic(topic);
    }

    /** Will message. */
    public void d(String message) {
        setWillMessage(message);
    }

    /** Plain TCP host and port. */
    public void a(String host, int port) throws URISyntaxException {
        setHost(host, port);
    }

    /** TLS context. */
    public void a(SSLContext context) {
        setSslContext(context);
    }

    /** Broker URI, such as ssl://host:port. */
    public void f(String uri) throws URISyntaxException {
        setHost(uri);
    }

    /** The broker URI set. */
    public String f() {
        return String.valueOf(getHost());
    }

    /** User name. */
    public void c(String userName) {
        setUserName(userName);
    }

    /** Password. */
    public void b(String password) {
        setPassword(password);
    }

    /** Client id. */
    public void a(String clientId) {
        setClientId(clientId);
    }

    /** Keep-alive, in seconds. */
    public void a(long seconds) {
        setKeepAlive((short) seconds);
    }

    /** Delay before a reconnect, in seconds. */
    public void b(long seconds) {
        setReconnectDelay(seconds * 1000L);
    }
}
