/*
 * Viewpoint, model-viewer page and offline-package endpoints of the stub backend (stand-in for the
 * app's server, which can't be had).
 *
 * Viewpoints are made in the web model viewer, which the app only shows; so each model file of the
 * document tree (DocApi) gets the small set in viewpoints-seed.json the first time it is asked for,
 * and from then on they live in memory. Shapes follow the app's parsers (server-api.md G18–G22,
 * G27, G28, A5, A6): ViewPointSelfListActivity (ViewPointListBean in an envelope, {versions|creators:
 * [TypeBean]}), ViewPoint3DListActivity (a list of DocOfflineInfo fields), DocOffineBean for the
 * offline package (the envelope's message is what the offline list shows while it is built),
 * MarkupBrowserActivity (one-time web login token, tokenLogin) and
 * FullScreenPicActivity (the viewer pages). The viewer pages are small HTML pages naming the file and
 * the markup or viewpoint (the web renderer is not rebuilt); screenshots are real PNG pictures.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class ViewpointApi {

    /** Shape of viewpoints-seed.json. */
    private static final class Seed {
        List<String> modelExtensions = new ArrayList<>();
        List<SeedPoint> viewpoints = new ArrayList<>();
    }

    private static final class SeedPoint {
        String description;
        String creatorId;
        String creator;
        int version;
        long minutesAgo;
    }

    static final class Viewpoint {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String workspace;
        String fileId;
        String creatorId;
        String creator;
        long createTime;
        long updateTime;
        int version;
        String description;
    }

    /** The offline package of one file: processing while it is built, then success with the zip. */
    private static final class Package {
        final String name;
        volatile String status = "processing";
        volatile byte[] zip;

        Package(String name) {
            this.name = name;
        }
    }

    private final StubServer server;
    private final Store store;
    private final Seed seed;
    private final SecureRandom random = new SecureRandom();
    /** file id -> its viewpoints, newest first */
    private final Map<String, List<Viewpoint>> viewpoints = new LinkedHashMap<>();
    /** one-time web login token -> the access token it was asked with */
    private final Map<String, String> loginTokens = new LinkedHashMap<>();
    /** file id -> its offline package */
    private final Map<String, Package> packages = new LinkedHashMap<>();

    private ViewpointApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        this.seed = loadSeed();
    }

    static void register(StubServer s) {
        ViewpointApi v = new ViewpointApi(s);
        // web login of the viewer (A5, A6); DocApi is registered after this, so server.docs is read per request
        s.route("GET", "/account/login_token", v::loginToken);
        s.route("GET", "/tokenLogin", v::tokenLogin);
        // viewer pages (G27)
        s.route("GET", "/document/page/appmodel", req -> v.viewerPage(req, false));
        s.route("GET", "/document/page/apppdf", req -> v.viewerPage(req, true));
        // viewpoints (G20–G22) and screenshots (G28)
        s.route("GET", "/document/api/{ws}/viewpoints", v::list);
        s.route("GET", "/document/api/{ws}/viewpoints/fileId/{fileId}/{what}", v::filters);
        s.route("GET", "/document/api/{ws}/viewpoints/{id}/screenshot", v::viewpointShot);
        s.route("GET", "/document/api/{ws}/markups/{markId}/screenshot", v::markupShot);
        // offline package: status / build (G18) and the zip (G19)
        s.route("GET", "/document/api/{ws}/offline/{fileId}", v::packageStatus);
        s.route("PUT", "/document/api/{ws}/offline/{fileId}", v::buildPackage);
        s.route("GET", "/document/api/{ws}/offline/{fileId}/{name}", v::packageZip);
    }

    private static Seed loadSeed() {
        try (InputStream in = ViewpointApi.class.getResourceAsStream("viewpoints-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("viewpoints-seed.json not found next to cpserver.ViewpointApi");
            }
            return StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("viewpoints-seed.json could not be read", e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private Store.User user(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    private Store.User member(Req req, String ws) {
        Store.User u = user(req);
        Store.Workspace w = store.workspace(ws);
        if (w == null || !store.isMember(w.id, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        return u;
    }

    /** The file (not a folder) of the workspace. */
    private DocApi.Node file(String ws, String fileId) {
        DocApi.Node n = server.docs == null ? null : server.docs.node(fileId);
        if (n == null || n.folder || !n.workspace.equals(ws)) {
            throw new ApiError(404, "文件不存在");
        }
        return n;
    }

    private boolean isModel(DocApi.Node n) {
        int dot = n.name.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return seed.modelExtensions.contains(ext);
    }

    /** The file's viewpoints, newest first; a model file gets the seed set on first use. */
    private synchronized List<Viewpoint> viewpointsOf(DocApi.Node n) {
        List<Viewpoint> list = viewpoints.get(n.id);
        if (list == null) {
            list = new ArrayList<>();
            if (isModel(n)) {
                Store.User owner = store.user(n.creator);
                long now = System.currentTimeMillis();
                for (SeedPoint p : seed.viewpoints) {
                    Viewpoint v = new Viewpoint();
                    v.workspace = n.workspace;
                    v.fileId = n.id;
                    boolean own = p.creatorId == null || p.creatorId.isEmpty();
                    v.creatorId = own ? n.creator : p.creatorId;
                    v.creator = own ? (owner != null ? owner.fullname : "") : p.creator;
                    v.createTime = now - p.minutesAgo * 60_000L;
                    v.updateTime = v.createTime;
                    v.version = p.version;
                    v.description = p.description;
                    list.add(v);
                }
                list.sort(Comparator.comparingLong((Viewpoint v) -> v.updateTime).reversed());
            }
            viewpoints.put(n.id, list);
        }
        return new ArrayList<>(list);
    }

    private synchronized Viewpoint viewpoint(String id) {
        for (List<Viewpoint> list : viewpoints.values()) {
            for (Viewpoint v : list) {
                if (v.id.equals(id)) {
                    return v;
                }
            }
        }
        return null;
    }

    private static int intParam(Req req, String name, int fallback) {
        String v = req.q(name);
        if (v == null || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "参数 " + name + " 不正确");
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
                + "</title></head><body style=\"font-family:sans-serif;color:#222;background:#fff\">"
                + body + "</body></html>";
    }

    // ---------------------------------------------------------------- web login (A5, A6)

    /** A one-time token for the web pages, answered as plain text (the app uses the whole answer). */
    private Reply loginToken(Req req) {
        user(req);
        String t = randomHex(16);
        synchronized (this) {
            loginTokens.put(t, req.token());
        }
        return new Reply(200, "text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
    }

    /** Spends the one-time token and sends the page on to target_url on this server, signed in. */
    private Reply tokenLogin(Req req) {
        String access;
        synchronized (this) {
            access = req.q("token") == null ? null : loginTokens.remove(req.q("token"));
        }
        if (access == null || store.userOfToken(access) == null) {
            return Reply.html(401, page("登录失败", "<p>登录已失效，请重新登录</p>"));
        }
        String target = req.q("target_url");
        if (target == null || target.isEmpty()) {
            return Reply.html(400, page("登录失败", "<p>缺少目标页面</p>"));
        }
        URI uri;
        try {
            uri = URI.create(URI.create(target).toASCIIString());
        } catch (IllegalArgumentException e) {
            return Reply.html(400, page("登录失败", "<p>目标页面地址不正确</p>"));
        }
        String local = server.url() + (uri.getRawPath() == null ? "/" : uri.getRawPath())
                + "?" + (uri.getRawQuery() == null ? "" : uri.getRawQuery() + "&") + "access_token=" + access;
        return Reply.html(200, page("正在打开",
                "<meta http-equiv=\"refresh\" content=\"0;url=" + esc(local) + "\">"
                        + "<p><a href=\"" + esc(local) + "\">正在打开…</a></p>"));
    }

    // ---------------------------------------------------------------- viewer pages (G27)

    private Reply viewerPage(Req req, boolean pdf) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            return Reply.html(401, page("模型浏览", "<p>登录已失效，请重新登录</p>"));
        }
        String ws = req.q("wsid");
        Store.Workspace w = ws == null ? null : store.workspace(ws);
        if (w == null || !store.isMember(w.id, u.id)) {
            return Reply.html(403, page("模型浏览", "<p>不是该工作空间的成员</p>"));
        }
        DocApi.Node n = server.docs == null ? null : server.docs.node(req.q("fileid"));
        if (n == null || n.folder || !n.workspace.equals(ws)) {
            return Reply.html(404, page("模型浏览", "<p>文件不存在</p>"));
        }
        StringBuilder body = new StringBuilder();
        body.append("<h3 id=\"file\">").append(esc(n.name)).append("</h3>");
        if (pdf) {
            body.append("<p>图纸：").append(esc(req.q("fileName"))).append("</p>");
        }
        String pointId = req.q("pointid");
        String markId = req.q("markid");
        if (pointId != null && !pointId.isEmpty()) {
            Viewpoint v = viewpoint(pointId);
            if (v == null || !v.fileId.equals(n.id)) {
                return Reply.html(404, page("模型浏览", "<p>视点不存在</p>"));
            }
            body.append("<p id=\"viewpoint\">视点：").append(esc(v.description)).append("（").append(esc(v.creator))
                    .append("）</p>");
        } else if (markId != null && !markId.isEmpty()) {
            body.append("<p id=\"markup\">批注：").append(esc(markId)).append("</p>");
        }
        body.append("<p id=\"rev\">版本：V").append(esc(req.q("rev"))).append("</p>");
        return Reply.html(200, page(n.name, body.toString()));
    }

    // ---------------------------------------------------------------- viewpoints (G20–G22)

    private JsonObject json(Viewpoint v, Store.User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.addProperty("creatorId", v.creatorId);
        o.addProperty("creator", v.creator);
        o.addProperty("createTime", v.createTime);
        o.addProperty("updateTime", v.updateTime);
        o.addProperty("subjectId", v.fileId);
        o.addProperty("subjectType", "file");
        o.addProperty("subjectContainerId", v.workspace);
        o.addProperty("subjectVersion", v.version);
        o.addProperty("description", v.description);
        o.addProperty("screenShotType", "png");
        o.addProperty("screenShotName", v.id + ".png");
        o.addProperty("viewpointUrl", server.url() + "/document/api/" + v.workspace + "/viewpoints/" + v.id
                + "/screenshot?access_token=" + token);
        o.addProperty("thumbId", v.id);
        o.addProperty("canDelete", u.id.equals(v.creatorId));
        o.addProperty("xData", "");
        return o;
    }

    /** ?fileId=&pageIndex=(from 1)&pageSize=[&rev=][&creatorId=] */
    private Reply list(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        DocApi.Node n = file(ws, req.q("fileId"));
        int pageIndex = intParam(req, "pageIndex", 1);
        int pageSize = intParam(req, "pageSize", 10);
        if (pageIndex < 1 || pageSize < 1) {
            throw new ApiError(400, "页码从 1 开始，每页条数须大于 0");
        }
        String rev = req.q("rev");
        String creatorId = req.q("creatorId");
        List<Viewpoint> matching = new ArrayList<>();
        for (Viewpoint v : viewpointsOf(n)) {
            if (rev != null && !rev.isEmpty() && !rev.equals(String.valueOf(v.version))) {
                continue;
            }
            if (creatorId != null && !creatorId.isEmpty() && !creatorId.equals(v.creatorId)) {
                continue;
            }
            matching.add(v);
        }
        JsonArray page = new JsonArray();
        long from = (long) (pageIndex - 1) * pageSize;
        for (long i = from; i < matching.size() && i < from + pageSize; i++) {
            page.add(json(matching.get((int) i), u, req.token()));
        }
        JsonObject o = new JsonObject();
        o.addProperty("workspaceId", ws);
        o.addProperty("workspaceName", store.workspace(ws).name);
        o.addProperty("fileName", n.name);
        o.addProperty("total", matching.size());
        o.add("list", page);
        return Reply.envelope(o);
    }

    /** creators / versions ({key: label, value: filter}) and the 3D list of the file. */
    private Reply filters(Req req) {
        String ws = req.var("ws");
        String what = req.var("what");
        if (!"creators".equals(what) && !"versions".equals(what) && !"3d".equals(what)) {
            return null;
        }
        member(req, ws);
        DocApi.Node n = file(ws, req.var("fileId"));
        List<Viewpoint> list = viewpointsOf(n);
        if ("3d".equals(what)) {
            // 三维视点：每条带所属文件的 id（离线数据包按文件 id 保存）和视点名称
            JsonArray items = new JsonArray();
            for (Viewpoint v : list) {
                JsonObject o = new JsonObject();
                o.addProperty("fileId", n.id);
                o.addProperty("fileName", v.description);
                o.addProperty("workspaceId", ws);
                o.addProperty("viewpointId", v.id);
                o.addProperty("createTime", v.createTime);
                items.add(o);
            }
            return Reply.envelope(items);
        }
        JsonArray items = new JsonArray();
        if ("versions".equals(what)) {
            TreeSet<Integer> versions = new TreeSet<>();
            for (Viewpoint v : list) {
                versions.add(v.version);
            }
            for (int version : versions) {
                JsonObject o = new JsonObject();
                o.addProperty("key", "V" + version);
                o.addProperty("value", String.valueOf(version));
                items.add(o);
            }
        } else {
            Map<String, String> creators = new LinkedHashMap<>();
            for (Viewpoint v : list) {
                creators.putIfAbsent(v.creatorId, v.creator);
            }
            for (Map.Entry<String, String> c : creators.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("key", c.getValue());
                o.addProperty("value", c.getKey());
                items.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add(what, items);
        return Reply.envelope(o);
    }

    // ---------------------------------------------------------------- screenshots (G28)

    private Reply viewpointShot(Req req) {
        String ws = req.var("ws");
        member(req, ws);
        Viewpoint v = viewpoint(req.var("id"));
        if (v == null || !v.workspace.equals(ws)) {
            throw new ApiError(404, "视点不存在");
        }
        return new Reply(200, "image/png", picture(v.id));
    }

    /** The markup's screenshot as the viewer saved it: a picture drawn for that markup. */
    private Reply markupShot(Req req) {
        member(req, req.var("ws"));
        return new Reply(200, "image/png", picture(req.var("markId")));
    }

    /** A 320x200 PNG: sky, ground and a building whose colour and size follow the id. */
    static byte[] picture(String id) {
        int w = 320;
        int h = 200;
        int hash = id.hashCode();
        int[] building = {90 + (hash & 0x7f), 60 + ((hash >> 8) & 0x7f), 60 + ((hash >> 16) & 0x7f)};
        int left = 60 + Math.floorMod(hash, 80);
        int right = left + 100 + Math.floorMod(hash >> 4, 60);
        int top = 40 + Math.floorMod(hash >> 12, 60);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int[] c;
                if (y >= 160) {
                    c = new int[]{120, 150, 90};
                } else if (x >= left && x < right && y >= top) {
                    boolean window = (x - left) % 20 >= 6 && (x - left) % 20 < 14 && (y - top) % 24 >= 8 && (y - top) % 24 < 16;
                    c = window ? new int[]{230, 235, 250} : building;
                } else {
                    c = new int[]{150 + y / 4, 190 + y / 8, 235};
                }
                raw.write(c[0]);
                raw.write(c[1]);
                raw.write(c[2]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.writeBytes("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.writeBytes(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---------------------------------------------------------------- offline package (G18, G19)

    private JsonObject packageJson(Package p, String status, String ws, String fileId, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if ("success".equals(status)) {
            o.addProperty("downloadUrl", server.url() + "/document/api/" + ws + "/offline/" + fileId + "/" + p.name
                    + ".zip?access_token=" + token);
        }
        return o;
    }

    /** GET: the package's status; "not found" when none was asked for yet (the app then asks for one). */
    private Reply packageStatus(Req req) {
        String ws = req.var("ws");
        member(req, ws);
        DocApi.Node n = file(ws, req.var("fileId"));
        Package p;
        synchronized (this) {
            p = packages.get(n.id);
        }
        if (p == null) {
            throw new ApiError(404, "离线数据包不存在（not found）");
        }
        return packageReply(p, ws, n.id, req.token());
    }

    /** PUT: starts building the package (again, if the last build failed); answers its status. */
    private Reply buildPackage(Req req) {
        String ws = req.var("ws");
        member(req, ws);
        DocApi.Node n = file(ws, req.var("fileId"));
        Package p;
        boolean start = false;
        synchronized (this) {
            p = packages.get(n.id);
            if (p == null || "failed".equals(p.status)) {
                p = new Package(n.id);
                packages.put(n.id, p);
                start = true;
            }
        }
        // the answer says what the request found (a build just asked for is "processing"), before the build may end
        Reply reply = packageReply(p, ws, n.id, req.token());
        if (start) {
            Package building = p;
            Thread t = new Thread(() -> build(building, n), "stub-offline-build");
            t.setDaemon(true);
            t.start();
        }
        return reply;
    }

    /** The package's status in the envelope; its message says what the app shows while there is no zip. */
    private Reply packageReply(Package p, String ws, String fileId, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        String status = p.status;
        o.addProperty("message", "processing".equals(status) ? "数据包生成中，请稍后下载"
                : "failed".equals(status) ? "数据包生成失败" : "success");
        o.add("data", packageJson(p, status, ws, fileId, token));
        return Reply.ok(o);
    }

    /** The zip holds <name>/index.html (the app unzips it and opens that page offline). */
    private void build(Package p, DocApi.Node n) {
        try {
            StringBuilder body = new StringBuilder();
            body.append("<h3 id=\"file\">").append(esc(n.name)).append("</h3><p>离线模型</p><ul id=\"viewpoints\">");
            for (Viewpoint v : viewpointsOf(n)) {
                body.append("<li>").append(esc(v.description)).append("</li>");
            }
            body.append("</ul>");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(p.name + "/"));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(p.name + "/index.html"));
                zip.write(page(n.name, body.toString()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            p.zip = out.toByteArray();
            p.status = "success";
        } catch (IOException | RuntimeException e) {
            p.status = "failed";
        }
        server.log("offline package of " + n.id + ": " + p.status);
    }

    private Reply packageZip(Req req) {
        String ws = req.var("ws");
        member(req, ws);
        DocApi.Node n = file(ws, req.var("fileId"));
        Package p;
        synchronized (this) {
            p = packages.get(n.id);
        }
        if (p == null || !"success".equals(p.status) || !(p.name + ".zip").equals(req.var("name"))) {
            throw new ApiError(404, "离线数据包不存在");
        }
        return new Reply(200, "application/zip", p.zip);
    }
}
