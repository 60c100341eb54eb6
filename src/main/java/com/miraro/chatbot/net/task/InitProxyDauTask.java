package com.miraro.chatbot.net.task;

/**
 * The daily active user report of the proxy init route.
 */
public class InitProxyDauTask extends DauStatTask {

    public InitProxyDauTask() {
        // No context, so this report never carries gameInfo.
        super(null, "https://proxy.aihelp.net/elva/api/point");
    }
}
