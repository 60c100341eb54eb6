package com.miraro.chatbot.session;

import static com.miraro.chatbot.BackendHost.init;
import static com.miraro.chatbot.BackendHost.keepStores;
import static com.miraro.chatbot.BackendHost.request;
import static com.miraro.chatbot.BackendHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpBackend;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initConfiguresTheSession() throws Exception {
        Activity activity = init("initA");
        keepStores(ChatSettings.getInstance().getLanguage());
        String deviceId = ChatSession.getInstance().getDeviceIds().getDeviceId();
        // From a healthy backend, this gives one initget GET, one "dau" point request carrying the
        // device id, and three faqs requests.
        ChatSession.getInstance().sendInitRequest();
        String base = HttpBackend.baseUrl();

        HttpBackend.Request initget = request("initget", "initA", 1);
        assertEquals("GET", initget.method);
        HttpBackend.Request dau = request("point", "initA", 1);
        assertEquals("dau", dau.params.get("type"));
        assertEquals(deviceId, dau.params.get("deviceid"));
        request("faqs", "initA", 3);
        assertEquals(300, ChatSettings.getChatLength());

        assertEquals("127.0.0.1", MqttClient.getKcpServer());
        assertEquals(1883, MqttClient.getSvrPort());
        assertEquals(base, MqttClient.getFaqUrl());
        assertEquals(base, MqttClient.getFaq2Url());
        assertEquals(base + "/FileService/api/upload", MqttClient.getUploadUrl());
        assertEquals(base.substring(7), MqttClient.getApiDomain());
        assertEquals(base, MqttManager.getMqttHost());
        assertEquals(1883, MqttManager.getMqttPort());
        assertEquals(base, MqttManager.getFaq1Url());
        assertEquals(base + "/elva/api/point", MqttManager.getPointUrl());
        String path = ChatSession.getInstance().getHostConfig().getDownloadPath();
        // The download path is the external files directory, then /AIHlepSDK/DownloadFiles/, then
        // the app id, and init creates it as a directory.
        assertEquals(activity.getExternalFilesDir(null) + "/AIHlepSDK/DownloadFiles/initA/", path);
        assertTrue(new File(path).isDirectory());
        waitFor("the session start", () -> ChatSession.getInstance().isInitFinished());

        // A second init of the same app id keeps the device id stored by the first.
        init("initA");
        assertEquals(deviceId, ChatSession.getInstance().getDeviceIds().getDeviceId());
    }

    @Test
    public void emptyOrFailingAnswersFallBack() throws Exception {
        init("initB");
        keepStores(ChatSettings.getInstance().getLanguage());
        // A failing initget makes the session call init, which carries the app's key and domain;
        // chatLength then comes from the configured 120.
        HttpBackend.answer("initget", 500, "failed");
        HttpBackend.config("chatLength", "120");
        ChatSession.getInstance().sendInitRequest();
        HttpBackend.Request init = request("init", "initB", 1);
        assertEquals("key-initB", init.params.get("appKey"));
        assertEquals("game.example", init.params.get("domain"));
        request("faqs", "initB", 3);
        assertEquals(120, ChatSettings.getChatLength());

        init("initC");
        keepStores(ChatSettings.getInstance().getLanguage());
        // With both initget and init answering empty, init is sent twice and proxyinit once, still
        // carrying a device id.
        HttpBackend.answer("initget", 200, "");
        HttpBackend.answer("init", 200, "");
        HttpBackend.config("chatLength", "140");
        ChatSession.getInstance().sendInitRequest();
        request("init", "initC", 2);
        HttpBackend.Request proxy = request("proxyinit", "initC", 1);
        assertNotNull(proxy.params.get("deviceid"));
        request("faqs", "initC", 3);
        // The three faqs requests go to three distinct paths.
        assertEquals(new HashSet<>(Arrays.asList("/elva/api/faqs", "/elva/api/faqs1", "/elva/api/faqs2")),
                HttpBackend.requests("faqs", "initC").stream().map(list -> list.path).collect(Collectors.toSet()));
        assertEquals(140, ChatSettings.getChatLength());
        // The port keeps 1883 even though no init answer supplied a config.
        assertEquals(1883, MqttClient.getSvrPort());
    }

    @Test
    public void initPeriodRepeatsTheInit() throws Exception {
        init("initE");
        keepStores(ChatSettings.getInstance().getLanguage());
        HttpBackend.answer("initget", 500, "failed");
        // initPeriod 1 schedules a second init round; setting it back to 0 stops a third. Two
        // rounds give two initget, two init and six faqs requests, three per round.
        HttpBackend.config("initPeriod", 1);
        ChatSession.getInstance().sendInitRequest();
        request("init", "initE", 1);
        HttpBackend.config("initPeriod", 0);
        request("initget", "initE", 2);
        request("init", "initE", 2);
        request("faqs", "initE", 6);
    }

    /**
     * Accepts one connection and reads request headers up to the blank line, so the reply is
     * written only after the whole request has been read.
     */
    private static Socket accepted(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        while (!in.readLine().isEmpty()) {
        }
        return socket;
    }

    private static void answer(Socket socket, String body) throws Exception {
        // Content-Length uses the string length, which equals the byte count for the ASCII bodies
        // used here; closing the socket ends the response.
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
        socket.close();
    }

    @Test
    public void concurrentGetsEachReadTheirOwnAnswer() throws Exception {
        HttpBackend.start();
        // The port property is shared with the other tests, so it is saved here and restored in
        // finally.
        String port = System.getProperty("standin.http.port");
        ExecutorService gets = Executors.newFixedThreadPool(2);
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            System.setProperty("standin.http.port", Integer.toString(server.getLocalPort()));
            Future<String> first = gets.submit(() -> HttpRequest.httpGet("http://service.example/elva/api/initget"));
            Socket one = accepted(server);
            // The second get is submitted only after the first connection is accepted, so socket
            // one belongs to the first get. Answering one before two then shows that each get
            // reads its own socket.
            Future<String> second = gets.submit(() -> HttpRequest.httpGet("http://service.example/elva/api/initget"));
            Socket two = accepted(server);
            answer(one, "first");
            assertEquals("first", first.get());
            answer(two, "second");
            assertEquals("second", second.get());
        } finally {
            System.setProperty("standin.http.port", port);
            gets.shutdown();
        }
    }

    @Test
    public void backgroundTaskWaitsForInit() throws Exception {
        Activity activity = init("initD");
        // With no held activity, the first start of the background task does not run init; after a
        // fresh init, a second start gives one round of three faqs requests and one initget.
        ActivityHolder.setActivity(null);
        TimerManager.getInstance().startBackgroundTask(activity);
        init("initD");
        keepStores(ChatSettings.getInstance().getLanguage());
        TimerManager.getInstance().startBackgroundTask(activity);
        request("faqs", "initD", 3);
        assertEquals(1, HttpBackend.requests("initget", "initD").size());
    }
}
