/*
 * Stand-in for the app's back end (the real server is not available). A small HTTP server on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1 at the port of the hf.api.url system property
 * (default 18765). /api/... answers the app's API from the in-memory StubState (seeded from
 * hf-seed.json); /page/NAME.html serves small HTML pages for the in-app web view.
 *
 * Tests: StubServer.start() (once per JVM), then reset(), lastSmsCode(), sentSms(), stop().
 */
package com.galsatia.hf.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

    /** One SMS the server "sent": to a phone (or "(encrypted phone)" at login) or a user, under a token. */
    public static final class Sms {
        public final String phone, uid, token, code;

        Sms(String phone, String uid, String token, String code) {
            this.phone = phone;
            this.uid = uid;
            this.token = token;
            this.code = code;
        }

        @Override
        public String toString() {
            return "SMS to " + (uid != null ? "uid " + uid + " (" + phone + ")" : phone) + ": code " + code + " token " + token;
        }
    }

    private static final String DEFAULT_API_URL = "http://127.0.0.1:18765/api/";
    /** A 1x1 PNG for every /page/*.png (banner and topic images). */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /** System property key under which the running server is registered, for every class loader to see. */
    private static final String RUNNING = "hf.stub.server.running";
    private static StubServer instance;

    private final HttpServer server;
    private final ExecutorService executor;
    private final StubState state;
    private final String apiUrl;
    private final CountDownLatch stopped = new CountDownLatch(1);

    private StubServer(String apiUrl) throws IOException {
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
        URI uri = URI.create(this.apiUrl);
        int port = uri.getPort() > 0 ? uri.getPort() : 18765;
        state = new StubState(this.apiUrl, uri.resolve("/").toString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "hf-stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    // ---------------------------------------------------------------- API for tests

    /**
     * Starts the server once per JVM (at the port of hf.api.url) and returns it. A server started
     * by another class loader (another Robolectric sandbox) is stopped first and replaced.
     */
    public static synchronized StubServer start() {
        if (instance == null || instance.stopped.getCount() == 0) {
            Object other = System.getProperties().get(RUNNING);
            if (other != null && other.getClass() != StubServer.class) {
                try {
                    other.getClass().getMethod("stop").invoke(other);
                } catch (ReflectiveOperationException ignored) {
                    // it keeps the port; the bind below reports that
                }
            }
            try {
                instance = new StubServer(System.getProperty("hf.api.url", DEFAULT_API_URL));
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server cannot listen: " + e, e);
            }
            System.getProperties().put(RUNNING, instance);
        }
        return instance;
    }

    /** Re-seeds all state from hf-seed.json and empties the SMS outbox. */
    public void reset() {
        synchronized (state) {
            state.reset();
        }
    }

    public void stop() {
        if (stopped.getCount() == 0) {
            return;
        }
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        System.getProperties().remove(RUNNING, this);
        server.stop(0);
        executor.shutdownNow();
        stopped.countDown();
    }

    /** The API base URL, e.g. http://127.0.0.1:18765/api/. */
    public String apiUrl() {
        return apiUrl;
    }

    /** Every SMS sent since the last reset, oldest first. */
    public List<Sms> sentSms() {
        synchronized (state) {
            return new ArrayList<Sms>(state.outbox);
        }
    }

    /** The last SMS sent, or null. */
    public Sms lastSms() {
        synchronized (state) {
            return state.outbox.isEmpty() ? null : state.outbox.get(state.outbox.size() - 1);
        }
    }

    /** The code of the last SMS sent, or null. */
    public String lastSmsCode() {
        Sms sms = lastSms();
        return sms == null ? null : sms.code;
    }

    /** The code sent under an SMS token, or null. */
    public String smsCodeFor(String token) {
        for (Sms sms : sentSms()) {
            if (sms.token.equals(token)) {
                return sms.code;
            }
        }
        return null;
    }

    /** Publishes a news topic newer than all others (for the refresh path of mobile/topicList); returns its id. */
    public String addTopic(String title, String source) {
        synchronized (state) {
            return state.addTopic(title, source);
        }
    }

    /** Sets one withdrawal rule of the seed, e.g. an empty "cny_doorsill" (for mobile/v2/showWithdraw). */
    public void setWithdrawRule(String key, String value) {
        synchronized (state) {
            state.setWithdrawRule(key, value);
        }
    }

    /** Deletes every news topic (for the empty reply of mobile/topicList). */
    public void clearTopics() {
        synchronized (state) {
            state.clearTopics();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(uri.getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(StubState.readAll(ex.getRequestBody()), params);
            }
            if (path.startsWith("/api/")) {
                JSONObject reply;
                synchronized (state) {
                    reply = state.api(path.substring("/api/".length()), params, ex.getRequestHeaders().getFirst("X-Token"));
                }
                if (reply == null) {
                    send(ex, 404, "application/json; charset=utf-8", StubState.reply(StubState.NOT_FOUND, "no such api: " + path, null).toString());
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply.toString());
                }
            } else if (path.startsWith("/page/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", PNG);
            } else if (path.startsWith("/page/") && path.endsWith(".html")) {
                String html;
                synchronized (state) {
                    html = state.page(path.substring("/page/".length(), path.length() - ".html".length()), params);
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        html == null ? "<!DOCTYPE html><html><head><title>Not found</title></head><body>Not found</body></html>" : html);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", "server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Adds the pairs of an URL-encoded query or form body; later values replace earlier ones. */
    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = StubState.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) {
                into.put(key, eq < 0 ? "" : StubState.decode(pair.substring(eq + 1)));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
