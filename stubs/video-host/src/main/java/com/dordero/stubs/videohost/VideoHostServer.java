/*
 * Stand-in for the video host and the block-upload service that the SDK talks to, which cannot be
 * had here: one small working server on loopback (the JDK's com.sun.net.httpserver). It answers
 * each request the SDK makes in the form the SDK's parsers read, and does the work itself: users
 * registered and checked, parts stored and combined, statuses from what it holds, blocks and
 * chunks assembled with their CRC32, upload tokens checked. Files live under its folder:
 * videos/<md5>/ (parts "<count>_<index>.tmp", video.mp4, other files under the names they came with) and
 * blocks/<ctx> (a block's bytes; the context ends with "-<block size>").
 */
package com.dordero.stubs.videohost;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class VideoHostServer {

    private final HttpServer server;
    private final File videos;
    private final File blocks;
    private final Gson gson = new Gson();
    private final Map<Integer, Map<String, String>> users = new ConcurrentHashMap<Integer, Map<String, String>>();
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final Map<String, String> pathIds = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
    private volatile int uploadMode;
    private volatile String whiteList = "# luyou online white list\n";

    /** Binds to loopback on the given port, 0 for a free one; files are kept under folder. */
    public VideoHostServer(int port, File folder) throws IOException {
        videos = new File(folder, "videos");
        blocks = new File(folder, "blocks");
        videos.mkdirs();
        blocks.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "video host");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public VideoHostServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the SDK as its host and as the upload host. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The upload mode getSwitch and getUploadStatus give: 0 parts, 1 blocks. */
    public void setUploadMode(int mode) {
        uploadMode = mode;
    }

    public void setWhiteList(String text) {
        whiteList = text;
    }

    /** The folder kept for one video. */
    public File videoFolder(String md5) {
        File folder = new File(videos, md5);
        folder.mkdirs();
        return folder;
    }

    public File blockFolder() {
        return blocks;
    }

    /** The next request whose route starts with route (as "uploadvideo/getfileid") fails with status. */
    public void failNext(String route, int status) {
        failures.put(route, status);
    }

    /** Each request received, as "METHOD route". */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        String route = query != null && query.startsWith("s=") ? URLDecoder.decode(query.substring(2), "UTF-8")
                : path.substring(1);
        requests.add(exchange.getRequestMethod() + " " + route);
        String[] p = route.split("/");
        String action = (p[0] + "/" + (p.length > 1 ? p[1] : "")).toLowerCase();
        for (Map.Entry<String, Integer> failure : failures.entrySet()) {
            if (action.startsWith(failure.getKey()) && failures.remove(failure.getKey()) != null) {
                send(exchange, failure.getValue(), "{\"error\":\"failed as asked\"}");
                return;
            }
        }
        if (action.startsWith("mkblk/")) {
            mkblk(exchange, Integer.parseInt(p[1]), body);
        } else if (action.startsWith("bput/")) {
            bput(exchange, p[1], Long.parseLong(p[2]), body);
        } else if (action.startsWith("mkfile/")) {
            mkfile(exchange, Long.parseLong(p[1]), new String(Base64.getUrlDecoder().decode(p[3]), StandardCharsets.UTF_8), body);
        } else if (action.equals("userapi/inser_user_uid")) {
            register(exchange);
        } else if (action.equals("user/logon")) {
            logon(exchange, form(body));
        } else if (action.equals("userapi/edit_anonymous_user_data")) {
            editUser(exchange, form(body));
        } else if (action.equals("uploadvideo/getuploadstatus")) {
            status(exchange, p[3]);
        } else if (action.equals("uploadvideo/getswitch")) {
            uploadSwitch(exchange, p[5]);
        } else if (action.equals("uploadvideo/getfileid")) {
            JsonObject data = new JsonObject();
            data.addProperty("file_name", pathId(p[3]));
            reply(exchange, 1, "", data);
        } else if (action.equals("uploadvideo/getshareurl")) {
            JsonObject data = new JsonObject();
            data.addProperty("url", url() + "/?s=share/index&target=" + shareLink(p[3]) + "&from=sdk");
            reply(exchange, 1, "", data);
        } else if (action.equals("uploadvideo/upload") || action.equals("uploadvideo/receive")) {
            upload(exchange, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else if (action.equals("uploadvideo/coalition")) {
            combine(exchange, p[3]);
        } else if (action.equals("uploadvideo/updatestatus")) {
            File made = new File(videoFolder(p[3]), "mkfile.mp4");
            boolean ok = made.exists() && p[3].equals(md5(Files.readAllBytes(made.toPath())))
                    && made.renameTo(new File(videoFolder(p[3]), "video.mp4"));
            reply(exchange, ok ? 1 : 0, ok ? "" : "no file for this key", null);
        } else if (action.equals("version/check")) {
            send(exchange, 200, whiteList);
        } else {
            send(exchange, 404, "unknown request " + route);
        }
    }

    // ----- users -----

    private void register(HttpExchange exchange) throws IOException {
        int id = nextId.incrementAndGet();
        Map<String, String> user = new HashMap<String, String>();
        user.put("id", String.valueOf(id));
        user.put("username", String.valueOf(id));
        user.put("userpwd", md5(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
        users.put(id, user);
        reply(exchange, 1, "registered", userJson(user));
    }

    private void logon(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (Map<String, String> user : users.values()) {
            if (user.get("username").equals(form.get("username")) && user.get("userpwd").equals(form.get("userpwd"))) {
                reply(exchange, 1, "ok", userJson(user));
                return;
            }
        }
        reply(exchange, 0, "wrong user name or password", null);
    }

    private void editUser(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, String> user = users.get(Integer.valueOf(form.get("id")));
        String old = form.get("old_userpwd");
        if (user == null || old == null
                || !user.get("userpwd").equals(old.length() == 32 ? old : md5(old.getBytes(StandardCharsets.UTF_8)))) {
            reply(exchange, 0, "wrong user id or password", null);
            return;
        }
        user.put("username", form.get("username"));
        user.put("userpwd", form.get("userpwd"));
        user.put("mail", form.get("email"));
        user.put("nickname", form.get("nickname"));
        reply(exchange, 1, "ok", userJson(user));
    }

    private JsonObject userJson(Map<String, String> user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", Integer.valueOf(user.get("id")));
        for (String key : new String[] { "username", "userpwd", "mail", "nickname" }) {
            json.addProperty(key, user.get(key));
        }
        return json;
    }

    // ----- videos -----

    private String pathId(String md5) {
        String id = pathIds.get(md5);
        if (id == null) {
            id = String.valueOf(nextId.incrementAndGet());
            pathIds.put(md5, id);
        }
        return id;
    }

    private String shareLink(String md5) {
        return url() + "/v/" + pathId(md5);
    }

    private void status(HttpExchange exchange, String md5) throws IOException {
        File folder = videoFolder(md5);
        List<String> parts = new ArrayList<String>();
        int count = partCount(folder, parts);
        int code = new File(folder, "video.mp4").exists() ? 1 : parts.isEmpty() ? 3 : parts.size() == count ? 4 : 2;
        JsonObject json = result(code, pathId(md5), null);
        if (code == 2) {
            json.add("result_data", gson.toJsonTree(parts));
        }
        json.addProperty("is_qiniu", uploadMode);
        send(exchange, 200, json.toString());
    }

    /** How many parts the video is cut in (-1 when none is held); the names held go into parts. */
    private static int partCount(File folder, List<String> parts) {
        int count = -1;
        for (String name : folder.list()) {
            if (name.matches("\\d+_\\d+\\.tmp")) {
                parts.add(name);
                count = Integer.parseInt(name.substring(0, name.indexOf('_')));
            }
        }
        return count;
    }

    private void uploadSwitch(HttpExchange exchange, String md5) throws IOException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, md5);
        JsonObject data = new JsonObject();
        data.addProperty("id", pathId(md5));
        data.addProperty("uptoken", token);
        data.addProperty("is_qiniu", uploadMode);
        data.addProperty("share_url", shareLink(md5));
        reply(exchange, 1, "", data);
    }

    private void upload(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        Map<String, String> names = new HashMap<String, String>();
        Map<String, byte[]> parts = multipart(contentType, body, names);
        String md5 = new String(parts.get("key"), StandardCharsets.UTF_8).trim();
        String name = new File(names.get("file1")).getName();
        File folder = videoFolder(md5);
        File file = new File(folder, name);
        if (!name.matches("\\d+_\\d+\\.tmp")) {
            Files.write(file.toPath(), parts.get("file1"));
            reply(exchange, 1, "stored", null);
            return;
        }
        int code;
        synchronized (this) {
            code = file.exists() ? 2 : 1;
            Files.write(file.toPath(), parts.get("file1"));
            int count = Integer.parseInt(name.substring(0, name.indexOf('_')));
            int held = 0;
            for (int i = 0; i < count; i++) {
                held += new File(folder, count + "_" + i + ".tmp").exists() ? 1 : 0;
            }
            if (code == 1 && held == count) {
                code = 3;
            }
        }
        reply(exchange, code, name, null);
    }

    private void combine(HttpExchange exchange, String md5) throws IOException {
        File folder = videoFolder(md5);
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        int count = partCount(folder, new ArrayList<String>());
        for (int i = 0; i < count; i++) {
            File part = new File(folder, count + "_" + i + ".tmp");
            if (!part.exists()) {
                reply(exchange, 0, "part " + i + " missing", null);
                return;
            }
            video.write(Files.readAllBytes(part.toPath()));
        }
        if (video.size() == 0 || !md5.equals(md5(video.toByteArray()))) {
            reply(exchange, 0, "combined file does not match its key", null);
            return;
        }
        Files.write(new File(folder, "video.mp4").toPath(), video.toByteArray());
        reply(exchange, 1, "combined", null);
    }

    // ----- blocks -----

    private boolean authorized(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("UpToken ") && tokens.containsKey(auth.substring(8));
    }

    private void mkblk(HttpExchange exchange, int blockSize, byte[] chunk) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        String ctx = UUID.randomUUID().toString().replace("-", "") + "-" + blockSize;
        Files.write(new File(blocks, ctx).toPath(), chunk);
        // Qiniu's mkblk and bput answers also carry checksum and expired_at; this stub sends only
        // ctx, crc32, offset and host.
        chunkReply(exchange, ctx, chunk, chunk.length);
    }

    private void bput(HttpExchange exchange, String ctx, long offset, byte[] chunk) throws IOException {
        File block = new File(blocks, ctx);
        if (!authorized(exchange) || !block.exists() || block.length() != offset) {
            send(exchange, 400, "{\"error\":\"bad token, context or offset\"}");
            return;
        }
        try (OutputStream out = new FileOutputStream(block, true)) {
            out.write(chunk);
        }
        chunkReply(exchange, ctx, chunk, block.length());
    }

    private void chunkReply(HttpExchange exchange, String ctx, byte[] chunk, long offset) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(chunk, 0, chunk.length);
        JsonObject json = new JsonObject();
        json.addProperty("ctx", ctx);
        json.addProperty("crc32", crc.getValue());
        json.addProperty("offset", offset);
        json.addProperty("host", url());
        send(exchange, 200, json.toString());
    }

    private void mkfile(HttpExchange exchange, long size, String key, byte[] body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!authorized(exchange) || !key.equals(tokens.get(auth.substring(8)))) {
            send(exchange, 401, "{\"error\":\"bad token for this key\"}");
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            File block = new File(blocks, ctx);
            if (!block.exists() || block.length() != Long.parseLong(ctx.substring(ctx.lastIndexOf('-') + 1))) {
                send(exchange, 400, "{\"error\":\"block " + ctx + " incomplete\"}");
                return;
            }
            file.write(Files.readAllBytes(block.toPath()));
        }
        if (file.size() != size) {
            send(exchange, 400, "{\"error\":\"file size mismatch\"}");
            return;
        }
        Files.write(new File(videoFolder(key), "mkfile.mp4").toPath(), file.toByteArray());
        // Qiniu answers mkfile with its own content hash (its etag format), not the hex MD5 of the
        // file that this stub returns.
        send(exchange, 200, "{\"key\":\"" + key + "\",\"hash\":\"" + md5(file.toByteArray()) + "\"}");
    }

    // ----- helpers -----

    private JsonObject result(int code, String msg, JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("result_code", code);
        json.addProperty("result_msg", msg);
        if (data != null) {
            json.add("result_data", data);
        }
        return json;
    }

    private void reply(HttpExchange exchange, int code, String msg, JsonObject data) throws IOException {
        send(exchange, 200, result(code, msg, data).toString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by name; the file names go into fileNames. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body, Map<String, String> fileNames) {
        String value = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
        byte[] boundary = ("--" + value.replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            byte[] data = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            parts.put(name, data);
            fileNames.put(name, attribute(headers, "filename"));
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String attribute) {
        Matcher m = Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
