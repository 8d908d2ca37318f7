/*
 * Profile, portrait, feedback, version and update package endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * Shapes follow the app's callers (SelfInformationActivity, SystemSetActivity, util/ApkUtil, service/DownloadApkService,
 * service/JsonParse 200006 / 200007):
 *   POST /account/avatar                           A8: the portrait, a multipart file part; kept per account
 *   GET  /account/avatar                           the account's uploaded portrait (404 when none)
 *   GET  /workspace/normal/android/version/latest  B3: {"code":200,..,"data":{version, verAppUrl, verDesc}}
 *   POST /workspace/normal/android/version/latest  B4: feedback (form token, content, contact, appVer, ...) -> {status:0, errorDesc:"success"}
 *   GET  /client/mobile/GCP.apk                    B5: the package of the latest version (a small zip, with Content-Length)
 * Profile fields and tracking are answered by AccountApi (/account/userinfo, /trackingcollector/api/collect).
 * The version is seeded from the system property cpserver.version, by default the app's own ("1.0"): the app has
 * no job that publishes one; test code may publish a newer one (publish).
 */
package cpserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class SettingsApi {

    private static final Map<StubServer, SettingsApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    static final String VERSION_PATH = "/workspace/normal/android/version/latest";
    static final String PACKAGE_PATH = "/client/mobile/GCP.apk";

    /** One feedback as the server keeps it. */
    static final class Feedback {
        String userId;
        String content;
        String contact;
        String appVer;
        String deviceType;
        String deviceModel;
        String systemVersion;
        String appId;
        long time;
    }

    private final StubServer server;
    private final Store store;
    private final Map<String, byte[]> portraits = new LinkedHashMap<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private String version = System.getProperty("cpserver.version", "1.0");
    private String description = "";
    private byte[] pkg;

    private SettingsApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        this.pkg = packageOf(version, description);
    }

    static void register(StubServer s) {
        SettingsApi a = new SettingsApi(s);
        BY_SERVER.put(s, a);
        s.route("POST", "/account/avatar", a::uploadPortrait);
        s.route("GET", "/account/avatar", a::portrait);
        s.route("GET", VERSION_PATH, a::latestVersion);
        s.route("POST", VERSION_PATH, a::feedback);
        s.route("GET", PACKAGE_PATH, a::download);
    }

    static SettingsApi of(StubServer s) {
        return BY_SERVER.get(s);
    }

    // ---------------------------------------------------------------- state (test code reads and sets it)

    /** Makes this the latest version: its package is built now and served from PACKAGE_PATH. */
    synchronized void publish(String newVersion, String newDescription) {
        if (newVersion == null || !newVersion.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("version must be numbers separated by dots: " + newVersion);
        }
        version = newVersion;
        description = newDescription == null ? "" : newDescription;
        pkg = packageOf(version, description);
    }

    synchronized byte[] packageBytes() {
        return pkg.clone();
    }

    synchronized List<Feedback> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    synchronized byte[] portraitOf(String userId) {
        byte[] p = portraits.get(userId);
        return p == null ? null : p.clone();
    }

    // ---------------------------------------------------------------- handlers

    private Store.User auth(Req req) {
        String token = req.token();
        if (token == null) {
            String field = req.contentType.startsWith("multipart/") ? null : req.field("token");
            token = field == null || field.isEmpty() ? null : field;
        }
        Store.User u = store.userOfToken(token);
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    /** A8: the file part of the upload (or the whole body when it is not multipart) is the new portrait. */
    private Reply uploadPortrait(Req req) {
        Store.User u = auth(req);
        byte[] data = req.contentType.startsWith("multipart/") ? filePart(req) : req.rawBody;
        if (data == null || data.length == 0) {
            throw new ApiError(400, "请选择头像图片");
        }
        if (!isImage(data)) {
            throw new ApiError(400, "头像只能是 jpg、png、bmp 或 gif 图片");
        }
        synchronized (this) {
            portraits.put(u.id, data);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return Reply.ok(o);
    }

    private Reply portrait(Req req) {
        Store.User u = auth(req);
        byte[] data = portraitOf(u.id);
        if (data == null) {
            throw new ApiError(404, "尚未设置头像");
        }
        return Reply.bytes(req, data, imageType(data));
    }

    /** B3: the latest version, enveloped (ApkUtil / SystemSetActivity read "data"). */
    private Reply latestVersion(Req req) {
        JsonObject data = new JsonObject();
        synchronized (this) {
            data.addProperty("version", version);
            data.addProperty("verAppUrl", server.url() + PACKAGE_PATH);
            data.addProperty("verDesc", description);
        }
        return Reply.envelope(data);
    }

    /** B4: feedback of a logged-in user; the content must have at least 3 characters, as the app asks. */
    private Reply feedback(Req req) {
        Store.User u = auth(req);
        String content = req.field("content");
        if (content == null || content.isEmpty()) {
            throw new ApiError(400, "请填写反馈内容");
        }
        if (content.codePointCount(0, content.length()) < 3) {
            throw new ApiError(400, "反馈内容不能少于3个字");
        }
        Feedback f = new Feedback();
        f.userId = u.id;
        f.content = content;
        f.contact = req.field("contact");
        f.appVer = req.field("appVer");
        f.deviceType = req.field("deviceType");
        f.deviceModel = req.field("deviceModel");
        f.systemVersion = req.field("systemVersion");
        f.appId = req.field("appId");
        f.time = System.currentTimeMillis();
        synchronized (this) {
            feedbacks.add(f);
        }
        server.log("feedback from " + u.username + ": " + content);
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("errorDesc", "success");
        return Reply.ok(o);
    }

    /** B5: the latest package; the answer carries its Content-Length (and a Range asks for a part). */
    private Reply download(Req req) {
        return Reply.bytes(req, packageBytes(), "application/vnd.android.package-archive");
    }

    // ---------------------------------------------------------------- helpers

    /** A small zip standing for the package of a version: a manifest text naming the version, and its notes. */
    private static byte[] packageOf(String version, String description) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write(("Manifest-Version: 1.0\r\nVersion-Name: " + version + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("assets/release-notes.txt"));
                zip.write(("V" + version + "\n" + description + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isImage(byte[] d) {
        return imageType(d) != null;
    }

    private static String imageType(byte[] d) {
        if (d.length >= 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length >= 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        if (d.length >= 2 && d[0] == 'B' && d[1] == 'M') {
            return "image/bmp";
        }
        return null;
    }

    /** The first part of a multipart/form-data body that carries a filename, or null. */
    private static byte[] filePart(Req req) {
        String ct = req.contentType;
        int b = ct.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = ct.substring(b + 9).split(";")[0].trim();
        if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] body = req.rawBody;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int headEnd = indexOf(body, blank, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) {
                return null;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            if (head.contains("filename=\"")) {
                return Arrays.copyOfRange(body, headEnd + 4, end);
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
