/*
 * Stand-in for the HTTP hosts the app uploads to and downloads from: the OSS bucket that takes the
 * bug-report zip (PUT), the bug-report API (POST {message, link}) and the host the update APK comes
 * from (GET). It listens on 127.0.0.1 only, and is reached through the service host (the tunnel's HTTP
 * proxy) too, which starts it; start() sets the setting "andes.upload.server" (host:port) that the code's upload hosts read. It keeps what was put and answers from it: a GET
 * returns a stored file, a bug report is taken only with a token and a link to a stored file.
 */
package com.daltedex.andes.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoopbackHttpServer {
    public static final String SETTING = "andes.upload.server";
    private static final String REPORT_PATH = "/pushtalk/uploadBugReport";
    private static LoopbackHttpServer sInstance;

    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final List<JSONObject> mReports = new CopyOnWriteArrayList<>();
    private volatile boolean mDown;

    private LoopbackHttpServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the server once and points the app's upload hosts at it. */
    public static synchronized LoopbackHttpServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new LoopbackHttpServer();
        }
        System.setProperty(SETTING, sInstance.host());
        return sInstance;
    }

    /** The running server, started with the service host. */
    public static LoopbackHttpServer get() {
        return sInstance;
    }

    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + path;
    }

    public void put(String path, byte[] data) {
        mFiles.put(path, data);
    }

    public byte[] file(String path) {
        return mFiles.get(path);
    }

    /** While down, every request is answered 503 (an outage of the hosts). */
    public void setDown(boolean down) {
        mDown = down;
    }

    /** The bug reports the API took, in order. */
    public List<JSONObject> reports() {
        return mReports;
    }

    void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        byte[] body = read(exchange.getRequestBody());
        byte[] answer = new byte[0];
        int code;
        switch (mDown ? "" : exchange.getRequestMethod()) {
            case "":
                code = 503;
                break;
            case "PUT":
                mFiles.put(path, body);
                code = 200;
                break;
            case "GET":
                answer = mFiles.get(path);
                code = answer == null ? 404 : 200;
                break;
            case "POST":
                code = REPORT_PATH.equals(path) ? report(uri.getRawQuery(), body) : 404;
                break;
            default:
                code = 405;
        }
        if (answer == null) {
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private int report(String query, byte[] body) {
        if (query == null || !query.matches("(.*&)?_token=[^&]+(&.*)?")) {
            return 401;
        }
        try {
            JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String link = URI.create(report.getString("link")).getRawPath();
            if (!mFiles.containsKey(link)) {
                return 400;
            }
            mReports.add(report);
            return 200;
        } catch (Exception e) {
            return 400;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
