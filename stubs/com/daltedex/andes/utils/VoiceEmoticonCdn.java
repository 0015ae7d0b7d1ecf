/*
 * Stand-in for the CDN host (cdn.storage.example) behind the voice-emoticon catalogue,
 * android/andes/voice_emotion/: version.json, info.json, single sounds, group packs (zip plus
 * item list) and their images. It makes the packs itself (short tones, solid-colour PNGs) and
 * serves them on loopback, with the files the server side publishes on it (such as the sound config,
 * android/andes/config/sound_config); start() points the setting "andes.cdn" (read by AliyunUtil) at it.
 * The service host (the tunnel's HTTP proxy) starts it and hands it the requests for that address.
 */
package com.daltedex.andes.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class VoiceEmoticonCdn implements HttpHandler {
    private static final String BUCKET = "android/andes/voice_emotion/";
    private static final String VERSION = "3";
    private static final int RATE = 8000;

    private static VoiceEmoticonCdn sInstance;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final String mMade = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
            .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).withNano(0));
    private int mColor;

    /** Starts the server once. */
    public static synchronized VoiceEmoticonCdn start() throws IOException {
        if (sInstance == null) {
            sInstance = new VoiceEmoticonCdn();
        }
        return sInstance;
    }

    private VoiceEmoticonCdn() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            makePacks(base);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.createContext("/", this);
        server.start();
        System.setProperty("andes.cdn", base);
    }

    /** Publishes a file at a URL (or a path) of the CDN, as the server side uploads one; it is served from then on. */
    public void publish(String url, byte[] data) {
        mFiles.put(java.net.URI.create(url).getPath().replaceFirst("^/", ""), data);
    }

    /** GET of a file; "Range: bytes=N-" resumes it from N (206). Last-Modified is when the packs were made. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = mFiles.get(exchange.getRequestURI().getPath().substring(1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        exchange.getResponseHeaders().set("Last-Modified", mMade);
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
        exchange.close();
    }

    private void makePacks(String base) throws JSONException, IOException {
        JSONArray icons = new JSONArray()
                .put(single("laugh", "Laugh", "A", 660))
                .put(single("clap", "Clap", "B", 880));
        JSONArray texts = new JSONArray()
                .put(single("goodnight", "Good night", "", 440).put("sub_title", "whisper"));
        JSONArray groups = new JSONArray()
                .put(group("farm", "Farm", "new", new String[] {"cow", "Cow", "duck", "Duck", "sheep", "Sheep"}))
                .put(group("city", "City", "hot", new String[] {"horn", "Horn", "bell", "Bell"}));
        JSONObject info = new JSONObject().put("icon_voice_emoticon_list", icons)
                .put("text_voice_emoticon_list", texts).put("group_voice_emoticon_list", groups);
        put("info.json", info.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject version = new JSONObject().put("version", VERSION).put("info_url", base + BUCKET + "info.json");
        put("version.json", version.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject single(String id, String name, String iconText, int hz) throws JSONException, IOException {
        put(VERSION + "/" + id + ".wav", tone(hz));
        put("images/" + id + ".png", png());
        return new JSONObject().put("id", id).put("name", name).put("icon_text", iconText)
                .put("image_path", id + ".png").put("file_name", id + ".wav");
    }

    /** A pack: its zip holds id/item.wav for each item; its item list and preview sound sit beside it. */
    private JSONObject group(String id, String name, String flag, String[] items) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < items.length; i += 2) {
                JSONObject item = single(items[i], items[i + 1], String.valueOf((char) ('C' + i / 2)), 300 + 100 * i);
                out.putNextEntry(new ZipEntry(id + "/" + item.getString("file_name")));
                out.write(mFiles.get(BUCKET + VERSION + "/" + item.getString("file_name")));
                out.closeEntry();
                list.put(item);
            }
        }
        put(VERSION + "/" + id + ".zip", zip.toByteArray());
        put(VERSION + "/" + id + ".wav", tone(520));
        put(id + "_items.json", new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8));
        put("images/" + id + ".png", png());
        put("images/" + id + "_bg.png", png());
        return new JSONObject().put("id", id).put("name", name).put("sub_title", list.length() + " sounds")
                .put("size", (zip.size() + 1023) / 1024 + "KB").put("flag", flag)
                .put("image_path", id + ".png").put("bg_path", id + "_bg.png").put("file_name", id + ".wav")
                .put("zip_file", id + ".zip").put("item_url", id + "_items.json");
    }

    private void put(String path, byte[] data) {
        mFiles.put(BUCKET + path, data);
    }

    /** Half a second of a sine tone, 16-bit mono PCM in a WAV file. */
    private static byte[] tone(int hz) {
        int samples = RATE / 2;
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buf.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 8000));
        }
        return buf.array();
    }

    /** A 48x48 PNG of one colour, a different one each time. */
    private byte[] png() throws IOException {
        int[] colors = {0x3F51B5, 0xE91E63, 0x009688, 0xFF9800, 0x795548, 0x607D8B};
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int color = colors[mColor++ % colors.length];
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
