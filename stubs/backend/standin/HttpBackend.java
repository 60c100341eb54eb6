package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the HTTP side of the chat SDK's backend, for the tests and the example: the JDK's
 * HTTP server on 127.0.0.1 (an ephemeral port) serving the init endpoints, the FAQ lists,
 * GetFaqFileNames, the file CDN, vipinfo, upload and the DAU and token endpoints from the files
 * in {@code stubs/backend/data}. {@link #start()} also installs the one redirect of the JVM: every
 * http and https URL, whatever host the code names, is opened on this server (the named host is
 * passed on in the {@code X-Standin-Host} header). Every request is kept so a test can read it.
 */
public final class HttpBackend {

    /** One request the stand-in received. */
    public static final class Request {
        /** initget, init, proxyinit, faqs, GetFaqFileNames, file, vipinfo, upload, point, token, other. */
        public final String endpoint;
        public final String host;
        public final String method;
        public final String path;
        /** Query and form fields, multipart fields, or the top-level fields of a JSON body. */
        public final Map<String, String> params;
        public final String body;

        Request(String endpoint, String host, String method, String path, Map<String, String> params, String body) {
            this.endpoint = endpoint;
            this.host = host;
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    private static final String PORT_PROPERTY = "standin.http.port";
    private static final File DATA = new File(System.getProperty("standin.data", "stubs/backend/data"));

    private static HttpServer server;
    private static String base;
    private static String faqJson;
    private static String faqKey;
    private static final List<Request> requests = new ArrayList<>();
    private static final Map<String, Object> config = new LinkedHashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, Object[]> answers = new HashMap<>();
    private static final Map<String, String> faqAnswers = new HashMap<>();

    private HttpBackend() {
    }

    /** Starts the server and the redirect once per JVM; returns the base url {@code http://127.0.0.1:<port>}. */
    public static synchronized String start() {
        if (server != null) {
            return base;
        }
        try {
            faqJson = new String(Files.readAllBytes(new File(DATA, "faq.json").toPath()), StandardCharsets.UTF_8);
            faqKey = new JSONObject(faqJson).getString("faqkey");
            installRedirect();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", HttpBackend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("Elva stand-in backend did not start", e);
        }
        int port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        System.setProperty(PORT_PROPERTY, Integer.toString(port));
        reset();
        return base;
    }

    /** Forgets the requests and answers again with the served defaults. */
    public static synchronized void reset() {
        requests.clear();
        answers.clear();
        faqAnswers.clear();
        config.clear();
        config.put("", base);
        config.put("kcpServer", "127.0.0.1");
        config.put("svrport", "1883");
        config.put("upload", base + "/FileService/api/upload");
        config.put("show_url", base + "/elva/faq/show");
        config.put("point", base + "/elva/api/point");
        config.put("apiDomain", "127.0.0.1:" + server.getAddress().getPort());
        config.put("faqFileName", "faq_v1.json");
        config.put("OperFileName", "faqop_v1.json");
        config.put("storyAimlFileName", "robot_v1.aiml");
        config.put("faqAimlFileName", "robotfaq_v1.aiml");
        config.put("topic", "chat");
        config.put("isReward", true);
        config.put("chatLength", "300");
        config.put("initPeriod", 0);
        files.clear();
        try {
            byte[] aiml = Files.readAllBytes(new File(DATA, "robot.aiml").toPath());
            files.put("faq_v1.json", faqJson.getBytes(StandardCharsets.UTF_8));
            files.put("faqop_v1.json", faqJson.getBytes(StandardCharsets.UTF_8));
            files.put("robot_v1.aiml", aiml);
            files.put("robotfaq_v1.aiml", aiml);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base url of the running server. */
    public static String baseUrl() {
        return base;
    }

    /** The key of the served FAQ list. */
    public static String faqKey() {
        return faqKey;
    }

    /** Changes a key of the init and GetFaqFileNames answers; null removes it. */
    public static synchronized void config(String key, Object value) {
        if (value == null) {
            config.remove(key);
        } else {
            config.put(key, value);
        }
    }

    /** Makes an endpoint answer this status and body (body "" = an empty answer); a null body restores it. */
    public static synchronized void answer(String endpoint, int status, String body) {
        if (body == null) {
            answers.remove(endpoint);
        } else {
            answers.put(endpoint, new Object[] {status, body});
        }
    }

    /** Answers the FAQ lists of this language with this body ("" = no list); null restores it. */
    public static synchronized void faqAnswer(String language, String body) {
        if (body == null) {
            faqAnswers.remove(language);
        } else {
            faqAnswers.put(language, body);
        }
    }

    /**
     * The requests received so far at an endpoint (null: any) for an app (null: any; matched on the
     * start of the appId or appid field, as the initget query runs the language on after the id).
     */
    public static synchronized List<Request> requests(String endpoint, String appId) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            String id = request.params.containsKey("appId") ? request.params.get("appId") : request.params.get("appid");
            if ((endpoint == null || endpoint.equals(request.endpoint))
                    && (appId == null || (id != null && id.startsWith(appId)))) {
                found.add(request);
            }
        }
        return found;
    }

    /** Waits up to 20 seconds for count such requests; returns those that came. */
    public static synchronized List<Request> await(String endpoint, String appId, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        List<Request> found = requests(endpoint, appId);
        while (found.size() < count && System.currentTimeMillis() < end) {
            HttpBackend.class.wait(200);
            found = requests(endpoint, appId);
        }
        return found;
    }

    private static void installRedirect() throws IOException {
        // made before the factory is set, so it keeps the JDK's own http handler
        final URL local = new URL("http://127.0.0.1/");
        final URLStreamHandler redirect = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                URL target = new URL(local, "//127.0.0.1:" + System.getProperty(PORT_PROPERTY) + u.getFile());
                URLConnection connection = target.openConnection();
                connection.setRequestProperty("X-Standin-Host", u.getHost());
                return connection;
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) || "https".equals(protocol) ? redirect : null);
        } catch (Error alreadySet) {
            // another class loader's copy installed it: it reads the same port property
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("X-Standin-Host");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] raw = readAll(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] upload = null;
        if (type.startsWith("multipart/form-data")) {
            upload = parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9), params);
        } else if (type.startsWith("application/json")) {
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } catch (Exception e) {
                // kept as the raw body
            }
        } else {
            parseForm(body, params);
        }
        String endpoint = endpoint(host, path);
        int status = 200;
        byte[] reply;
        synchronized (HttpBackend.class) {
            requests.add(new Request(endpoint, host, method, path, Collections.unmodifiableMap(params), body));
            HttpBackend.class.notifyAll();
            Object[] fixed = answers.get(endpoint);
            if (fixed != null) {
                status = (Integer) fixed[0];
                reply = ((String) fixed[1]).getBytes(StandardCharsets.UTF_8);
            } else {
                switch (endpoint) {
                    case "initget":
                    case "init":
                    case "proxyinit":
                    case "GetFaqFileNames":
                        reply = new JSONObject(config).toString().getBytes(StandardCharsets.UTF_8);
                        break;
                    case "faqs":
                        reply = faqList(params).getBytes(StandardCharsets.UTF_8);
                        break;
                    case "file":
                        reply = files.get(path.substring(path.lastIndexOf('/') + 1));
                        if (reply == null) {
                            status = 404;
                            reply = new byte[0];
                        }
                        break;
                    case "upload":
                        String name = System.nanoTime() + "_" + params.get("fileName");
                        files.put(name, upload);
                        reply = ("{\"url\":\"" + base + "/files/" + name + "\"}").getBytes(StandardCharsets.UTF_8);
                        break;
                    case "other":
                        status = 404;
                        reply = new byte[0];
                        break;
                    default:
                        reply = "{\"code\":\"200\"}".getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String endpoint(String host, String path) {
        if (path.equals("/elva/api/initget")) {
            return "initget";
        }
        if (path.equals("/elva/api/init")) {
            return host != null && host.startsWith("proxy.") ? "proxyinit" : "init";
        }
        if (path.equals("/") || path.matches("/elva/api/faqs[12]?")) {
            return "faqs";
        }
        if (path.matches("/(FAQ|OPerMode|AIML)/[^/]+/[^/]+") || path.startsWith("/files/")) {
            return "file";
        }
        switch (path) {
            case "/elva/form/GetFaqFileNames":
                return "GetFaqFileNames";
            case "/elva/api/vipinfo":
                return "vipinfo";
            case "/FileService/api/upload":
                return "upload";
            case "/elva/api/point":
                return "point";
            case "/elva/api/token":
                return "token";
            default:
                return "other";
        }
    }

    /** Unchanged when the client's faqkey is the served one, else the list and its key. */
    private static String faqList(Map<String, String> params) {
        String fixed = faqAnswers.get(params.get("l"));
        if (fixed != null) {
            return fixed;
        }
        if (faqKey.equals(params.get("faqkey"))) {
            return "{\"isrefresh\":\"0\"}";
        }
        try {
            return new JSONObject(faqJson).put("isrefresh", "1").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Puts the fields into params and returns the bytes of the file part. */
    private static byte[] parseMultipart(byte[] raw, String boundary, Map<String, String> params) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, split).contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
