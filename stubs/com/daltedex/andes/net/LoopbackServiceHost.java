/*
 * Stand-in for the service's own hosts, on 127.0.0.1 only: the activation API (POST /auth/activate),
 * the usage server (POST /statistic/usage) and, as the looop tunnel's HTTP proxy, the *.example web
 * hosts: pages and files (GET), the voice-card upload (POST /upload/voice_card) and the voice server
 * (POST voice.example/<room>/new or /<room>/<sentence>: kept and served at its download-url). A proxied request
 * for the upload/download host ("andes.upload.server") or the CDN host ("andes.cdn") is handed to their stand-ins,
 * LoopbackHttpServer and VoiceEmoticonCdn, which start with it; one for any other host is refused. start() sets
 * the settings "andes.server", "andes.server.port" and "andes.http.proxy" that the code reads. It keeps what the
 * app sent and answers from it: a token per device identifier (kept on renewal); usage and uploads are taken only with such a token.
 */
package com.daltedex.andes.net;

import com.daltedex.andes.utils.VoiceEmoticonCdn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoopbackServiceHost {
    private static final Pattern TOKEN = Pattern.compile("auth_token=([^;&]+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");
    private static LoopbackServiceHost sInstance;

    private final HttpServer mServer;
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Set<String> mIssued = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mVoiceCards = new ConcurrentHashMap<>();
    private final List<JSONObject> mUsage = new CopyOnWriteArrayList<>();

    private LoopbackServiceHost() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the server (with the upload and CDN hosts) once and points the app's service hosts and HTTP proxy at it. */
    public static synchronized LoopbackServiceHost start() throws IOException {
        if (sInstance == null) {
            LoopbackHttpServer.start();
            VoiceEmoticonCdn.start();
            sInstance = new LoopbackServiceHost();
        }
        int port = sInstance.mServer.getAddress().getPort();
        System.setProperty("andes.server", "127.0.0.1");
        System.setProperty("andes.server.port", String.valueOf(port));
        System.setProperty("andes.http.proxy", "127.0.0.1:" + port);
        return sInstance;
    }

    /** Puts a page or file at a URL of a *.example host (or a path of the service). */
    public void put(String url, byte[] data) {
        mFiles.put(key(URI.create(url)), data);
    }

    public boolean hasToken(String token) {
        return mIssued.contains(token);
    }

    public byte[] voiceCard(String fileName) {
        return mVoiceCards.get(fileName);
    }

    public List<JSONObject> usage() {
        return mUsage;
    }

    private static String key(URI uri) {
        return (uri.getHost() == null ? "" : uri.getHost()) + uri.getRawPath();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String authority = String.valueOf(uri.getRawAuthority());
        if (authority.equals(System.getProperty(LoopbackHttpServer.SETTING))) {
            LoopbackHttpServer.get().handle(exchange);
            return;
        } else if (authority.equals(URI.create(System.getProperty("andes.cdn", "")).getRawAuthority())) {
            VoiceEmoticonCdn.start().handle(exchange);
            return;
        }
        String path = uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        byte[] body = read(exchange.getRequestBody());
        byte[] answer = null;
        int code = 404;
        boolean self = "127.0.0.1".equals(uri.getHost()) && uri.getPort() == exchange.getLocalAddress().getPort();
        if (uri.getHost() != null && !uri.getHost().endsWith(".example") && !self) { // a request for itself through the tunnel is its own
            code = 502;
        } else if ("POST".equals(exchange.getRequestMethod())) {
            if ("/auth/activate".equals(path)) {
                String token = activate(exchange.getRequestHeaders().getFirst("Cookie"), body);
                code = 200;
                answer = ("{\"error_code\":" + (token == null ? 1000 : 0) + "}").getBytes(StandardCharsets.UTF_8);
                if (token != null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "auth_token=" + token + "; path=/");
                }
            } else if ("/statistic/usage".equals(path)) {
                code = usage(query, body) ? 200 : 401;
            } else if ("voice.example".equals(uri.getHost())) {
                code = 200;
                answer = voice(path, body);
            } else if ("/upload/voice_card".equals(path)) {
                code = 200;
                answer = (voiceCard(query, body) ? "success" : "fail").getBytes(StandardCharsets.UTF_8);
            }
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer = mFiles.get(key(uri));
            code = answer == null ? 404 : 200;
        }
        if (answer == null) {
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    // A known token is kept on renewal; otherwise the device identifier gets a new one.
    private String activate(String cookie, byte[] body) {
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String identifier = request.optString("identifier", "");
            if (identifier.isEmpty() || request.optString("app_name", "").isEmpty()) {
                return null;
            }
            String old = cookie == null ? null : token(cookie);
            if (!"new".equals(request.optString("activate_type")) && old != null && old.equals(mTokens.get(identifier))) {
                return old;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            mTokens.put(identifier, token);
            mIssued.add(token);
            return token;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean usage(String query, byte[] body) {
        String token = token(query);
        if (token == null || !hasToken(token)) {
            return false;
        }
        try {
            JSONArray records = new JSONArray(new String(body, StandardCharsets.UTF_8));
            for (int i = 0; i < records.length(); i++) {
                mUsage.add(records.getJSONObject(i));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The multipart body of one file: its part header ends at the first empty line, the data before the closing boundary.
    private boolean voiceCard(String query, byte[] body) {
        Matcher m = Pattern.compile("(^|&)_token=([^&]+)").matcher(query);
        if (!m.find() || !hasToken(m.group(2))) {
            return false;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher name = FILE_NAME.matcher(text);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--");
        if (!name.find() || start < 0 || end < start) {
            return false;
        }
        mVoiceCards.put(name.group(1), text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    private byte[] voice(String path, byte[] body) {
        String stored = path.endsWith("/new") ? path.substring(0, path.length() - 3) + UUID.randomUUID() : path;
        mFiles.put("voice.example" + stored, body);
        return ("{\"download-url\":\"http://voice.example" + stored + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String token(String text) {
        Matcher m = TOKEN.matcher(text);
        return m.find() ? m.group(1) : null;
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
