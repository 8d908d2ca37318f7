/*
 * Markup endpoints of the stub backend (stand-in for the app's server, which can't be had), and the
 * online preview page of a file.
 *
 * Markups are drawn in the web model viewer, which the app only shows; so each file of the document
 * tree (DocApi) that can be marked up gets the small set in markups-seed.json the first time its
 * markups are asked for, and from then on they live in memory: closed, reopened, deleted. Comments
 * are made by the app: a comment is published at once, or first kept as a draft that gathers
 * attachments (a cloud file, or an uploaded file kept here) and is published later; only published
 * comments are listed and counted.
 *
 * Shapes follow the app's parsers (server-api.md H1-H12, all enveloped and read through RequestAPI
 * "commonMethod"): the list {total, list[MarkupDetailsBean]}, the filters {versions|creators:
 * [{key: label, value: filter}]}, a markup MarkupDetailsBean, comments [MarkupCommentBean], an
 * attachment AttachmentsBean {id, name, fileId, workspaceId}. G23 (may the file be shared) answers
 * {privilege: [..]}. previewPage answers G26 (/document/id/file/{id}?preview | ?view): a small HTML
 * page naming the file (the web renderer is not rebuilt); it is reached through DocApi's route of
 * that path.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class MarkupApi {

    private static final String BASE = "/document/api/{ws}/markups";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(Store.ZONE);
    /** What a workspace member may do with a file (as DocApi lists them). */
    private static final String[] PRIVILEGES = {"create", "update", "delete", "download", "public"};

    private static final Map<StubServer, MarkupApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** Shape of markups-seed.json. */
    private static final class Seed {
        List<String> extensions = new ArrayList<>();
        List<SeedMarkup> markups = new ArrayList<>();
    }

    private static final class SeedMarkup {
        String description;
        String creatorId;
        int version;
        int state;
        long minutesAgo;
    }

    private static final class Markup {
        final String id = newId();
        String workspace;
        String fileId;
        String fileName;
        int version;
        int state;
        String creatorId;
        String creatorName;
        long createTime;
        String description;
    }

    private static final class Comment {
        final String id = newId();
        String markupId;
        String workspace;
        String workspaceName;
        String authorId;
        String authorName;
        String content = "";
        JsonArray at = new JsonArray();
        String link = "";
        String customData = "";
        long createTime;
        boolean published;
        final List<Attachment> attachments = new ArrayList<>();
    }

    /** A cloud file (content null: the bytes stay in the document tree) or an uploaded file. */
    private static final class Attachment {
        final String id = newId();
        String name;
        String fileId;
        String workspace;
        byte[] content;
    }

    private final StubServer server;
    private final Store store;
    private final Seed seed;
    /** file id -> its markups (seeded on first use) */
    private final Map<String, List<Markup>> markups = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();

    private MarkupApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        this.seed = loadSeed();
    }

    static void register(StubServer s) {
        MarkupApi m = new MarkupApi(s);
        BY_SERVER.put(s, m);
        // literal segments (comment, fileId) before the {markupId} routes of the same length
        s.route("GET", BASE, m::list);
        s.route("GET", BASE + "/fileId/{fileId}/{what}", m::filters);
        s.route("GET", BASE + "/comment", m::comments);
        s.route("POST", BASE + "/comment", m::createComment);
        s.route("PUT", BASE + "/comment", m::updateDraft);
        s.route("POST", BASE + "/comment/{cid}", m::publish);
        s.route("DELETE", BASE + "/comment/{cid}", m::deleteComment);
        s.route("PUT", BASE + "/comment/{cid}/attachment", m::attachCloudFile);
        s.route("POST", BASE + "/comment/{cid}/attachment", m::uploadAttachment);
        s.route("DELETE", BASE + "/comment/{cid}/attachment/{aid}", m::deleteAttachment);
        s.route("GET", BASE + "/{markupId}", m::markup);
        s.route("DELETE", BASE + "/{markupId}", m::deleteMarkup);
        s.route("PUT", BASE + "/{markupId}/state", m::setState);
        // may the file be shared (G23)
        s.route("GET", "/document/api/file/{fileId}/privileges", m::privileges);
    }

    /** The markup endpoints of this server (DocApi sends the preview requests of a file here). */
    static MarkupApi of(StubServer s) {
        return BY_SERVER.get(s);
    }

    private static Seed loadSeed() {
        try (InputStream in = MarkupApi.class.getResourceAsStream("markups-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("markups-seed.json not found next to cpserver.MarkupApi");
            }
            return StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("markups-seed.json could not be read", e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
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

    /** The member's name in the workspace: an account's full name, or a person of the member seed. */
    private String nameOf(String ws, String userId) {
        MemberApi members = MemberApi.of(server);
        String name = members == null ? null : members.nameOf(ws, userId);
        if (name == null && store.isMember(ws, userId)) {
            Store.User u = store.user(userId);
            name = u == null ? null : u.fullname;
        }
        return name;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The file (not a folder) of the workspace. */
    private DocApi.Node file(String ws, String fileId) {
        DocApi.Node n = server.docs == null ? null : server.docs.node(fileId);
        if (n == null || n.folder || !n.workspace.equals(ws)) {
            throw new ApiError(404, "文件不存在");
        }
        return n;
    }

    /** The file's markups, newest first; a file that can be marked up gets the seed set on first use. */
    private synchronized List<Markup> markupsOf(DocApi.Node n) {
        List<Markup> list = markups.get(n.id);
        if (list == null) {
            list = new ArrayList<>();
            if (seed.extensions.contains(extension(n.name))) {
                long now = System.currentTimeMillis();
                for (SeedMarkup s : seed.markups) {
                    Markup m = new Markup();
                    m.workspace = n.workspace;
                    m.fileId = n.id;
                    m.fileName = n.name;
                    m.version = s.version;
                    m.state = s.state;
                    String name = s.creatorId == null || s.creatorId.isEmpty() ? null : nameOf(n.workspace, s.creatorId);
                    m.creatorId = name == null ? n.creator : s.creatorId;
                    m.creatorName = name == null ? nameOf(n.workspace, n.creator) : name;
                    m.createTime = now - s.minutesAgo * 60_000L;
                    m.description = s.description;
                    list.add(m);
                }
                list.sort(Comparator.comparingLong((Markup m) -> m.createTime).reversed());
            }
            markups.put(n.id, list);
        }
        return new ArrayList<>(list);
    }

    /** The markup of the workspace, else 404. */
    private synchronized Markup markup(String ws, String id) {
        for (List<Markup> list : markups.values()) {
            for (Markup m : list) {
                if (m.id.equals(id) && m.workspace.equals(ws)) {
                    return m;
                }
            }
        }
        throw new ApiError(404, "批注不存在");
    }

    private synchronized int commentCount(Markup m) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.published && c.markupId.equals(m.id)) {
                n++;
            }
        }
        return n;
    }

    /** The comment of the workspace written by this user, else 404 / 403. */
    private synchronized Comment ownComment(String ws, String id, Store.User u) {
        Comment c = comments.get(id);
        if (c == null || !c.workspace.equals(ws)) {
            throw new ApiError(404, "评论不存在");
        }
        if (!c.authorId.equals(u.id)) {
            throw new ApiError(403, "只能修改自己的评论");
        }
        return c;
    }

    private static void mustBeCreator(Markup m, Store.User u) {
        if (!m.creatorId.equals(u.id)) {
            throw new ApiError(403, "只有批注的创建人可以这样做");
        }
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

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        return o;
    }

    private JsonObject json(Markup m, Store.User u) {
        JsonObject o = new JsonObject();
        int dot = m.fileName.lastIndexOf('.');
        o.addProperty("markupId", m.id);
        o.addProperty("name", dot < 0 ? m.fileName : m.fileName.substring(0, dot));
        o.addProperty("subjectType", dot < 0 ? "" : m.fileName.substring(dot + 1));
        o.addProperty("subjectVersion", String.valueOf(m.version));
        o.addProperty("fileId", m.fileId);
        o.addProperty("workspaceId", m.workspace);
        o.addProperty("rev", m.version);
        o.addProperty("state", m.state);
        o.addProperty("canDelete", m.creatorId.equals(u.id));
        o.addProperty("creatorId", m.creatorId);
        o.addProperty("creatorName", m.creatorName);
        o.addProperty("createTime", TIME.format(Instant.ofEpochMilli(m.createTime)));
        o.addProperty("description", m.description);
        o.addProperty("commentNum", commentCount(m));
        return o;
    }

    private static JsonObject json(Attachment a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("fileId", a.fileId);
        o.addProperty("workspaceId", a.workspace);
        return o;
    }

    private JsonObject json(Comment c, Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("objectId", c.markupId);
        o.addProperty("authorId", c.authorId);
        o.addProperty("authorName", c.authorName);
        o.addProperty("workspaceId", c.workspace);
        o.addProperty("workspaceName", c.workspaceName);
        o.addProperty("serviceId", "markup");
        o.addProperty("serviceName", "批注服务");
        o.addProperty("content", c.content);
        o.add("at", c.at.deepCopy());
        o.addProperty("link", c.link);
        o.addProperty("customData", c.customData);
        o.addProperty("createTime", TIME.format(Instant.ofEpochMilli(c.createTime)));
        o.addProperty("canDelete", c.authorId.equals(u.id));
        JsonArray list = new JsonArray();
        for (Attachment a : c.attachments) {
            list.add(json(a));
        }
        o.add("attachments", list);
        return o;
    }

    // ---------------------------------------------------------------- markups (H1-H5)

    /** H1 ?fileId=&pageIndex=(from 1)&pageSize=[&rev=][&creatorId=][&state=] */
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
        String state = req.q("state");
        List<Markup> matching = new ArrayList<>();
        for (Markup m : markupsOf(n)) {
            if (rev != null && !rev.isEmpty() && !rev.equals(String.valueOf(m.version))) {
                continue;
            }
            if (creatorId != null && !creatorId.isEmpty() && !creatorId.equals(m.creatorId)) {
                continue;
            }
            if (state != null && !state.isEmpty() && !state.equals(String.valueOf(m.state))) {
                continue;
            }
            matching.add(m);
        }
        JsonArray page = new JsonArray();
        long from = (long) (pageIndex - 1) * pageSize;
        for (long i = from; i < matching.size() && i < from + pageSize; i++) {
            page.add(json(matching.get((int) i), u));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", matching.size());
        o.add("list", page);
        return Reply.envelope(o);
    }

    /** H2, H3: the versions and the creators among the file's markups. */
    private Reply filters(Req req) {
        String ws = req.var("ws");
        String what = req.var("what");
        if (!"versions".equals(what) && !"creators".equals(what)) {
            return null;
        }
        member(req, ws);
        List<Markup> list = markupsOf(file(ws, req.var("fileId")));
        JsonArray items = new JsonArray();
        if ("versions".equals(what)) {
            TreeSet<Integer> versions = new TreeSet<>();
            for (Markup m : list) {
                versions.add(m.version);
            }
            for (int v : versions) {
                JsonObject o = new JsonObject();
                o.addProperty("key", "V" + v);
                o.addProperty("value", String.valueOf(v));
                items.add(o);
            }
        } else {
            Map<String, String> creators = new LinkedHashMap<>();
            for (Markup m : list) {
                creators.putIfAbsent(m.creatorId, m.creatorName);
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

    /** H4 GET */
    private Reply markup(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        Markup m = markup(ws, req.var("markupId"));
        synchronized (this) {
            return Reply.envelope(json(m, u));
        }
    }

    /** H4 DELETE: the markup and its comments are gone. */
    private Reply deleteMarkup(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        synchronized (this) {
            Markup m = markup(ws, req.var("markupId"));
            mustBeCreator(m, u);
            markups.get(m.fileId).remove(m);
            comments.values().removeIf(c -> c.markupId.equals(m.id));
        }
        return Reply.envelope(success());
    }

    /** H5 {state: 0 open | 1 closed} */
    private Reply setState(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        String state = req.field("state");
        if (!"0".equals(state) && !"1".equals(state)) {
            throw new ApiError(400, "批注状态不正确");
        }
        synchronized (this) {
            Markup m = markup(ws, req.var("markupId"));
            mustBeCreator(m, u);
            m.state = Integer.parseInt(state);
        }
        return Reply.envelope(success());
    }

    // ---------------------------------------------------------------- comments (H6-H9)

    /** H6 ?objectId={markupId}: the published comments, oldest first. */
    private Reply comments(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        Markup m = markup(ws, req.q("objectId"));
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Comment c : comments.values()) {
                if (c.published && c.markupId.equals(m.id)) {
                    list.add(json(c, u));
                }
            }
        }
        return Reply.envelope(list);
    }

    /** Content, @-members, link and custom data of a comment from the app's MarkupCommentBean. */
    private void fill(Comment c, JsonObject body, String ws) {
        String content = text(body, "content");
        c.content = content == null ? "" : content.trim();
        JsonArray at = new JsonArray();
        JsonElement list = body.get("at");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String userId = e.isJsonObject() ? text(e.getAsJsonObject(), "userId") : null;
                String name = userId == null ? null : nameOf(ws, userId);
                if (name == null) {
                    throw new ApiError(400, "@ 的人不是本项目的成员");
                }
                JsonObject o = new JsonObject();
                o.addProperty("userId", userId);
                o.addProperty("userName", name);
                at.add(o);
            }
        }
        c.at = at;
        String link = text(body, "link");
        c.link = link == null ? "" : link;
        String data = text(body, "customData");
        c.customData = data == null ? "" : data;
    }

    private static void mustHaveContent(Comment c) {
        if (c.content.isEmpty()) {
            throw new ApiError(400, "评论内容不能为空");
        }
    }

    private static void mustBeOpen(Markup m) {
        if (m.state == 1) {
            throw new ApiError(400, "批注已关闭，不能评论");
        }
    }

    /** H7 (?action=publish): a published comment; H8: a draft, which may still be empty. */
    private Reply createComment(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        JsonObject body = req.body();
        boolean publish = "publish".equals(req.q("action"));
        Comment c = new Comment();
        c.workspace = ws;
        c.workspaceName = store.workspace(ws).name;
        c.authorId = u.id;
        c.authorName = nameOf(ws, u.id);
        fill(c, body, ws);
        if (publish) {
            mustHaveContent(c);
        }
        synchronized (this) {
            Markup m = markup(ws, text(body, "objectId"));
            mustBeOpen(m);
            c.markupId = m.id;
            c.createTime = System.currentTimeMillis();
            c.published = publish;
            comments.put(c.id, c);
            if (publish) MessageApi.notifyMarkup(store, ws, u.id, m.id, m.fileId, m.fileName, c.content, c.at);
            return Reply.envelope(json(c, u));
        }
    }

    /** H8 PUT: the draft {id, ...} gets the new content, @-members, link and custom data. */
    private Reply updateDraft(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        JsonObject body = req.body();
        synchronized (this) {
            Comment c = ownComment(ws, text(body, "id"), u);
            if (c.published) {
                throw new ApiError(400, "评论已发布，不能修改");
            }
            fill(c, body, ws);
        }
        return Reply.envelope(success());
    }

    /** H9 POST ?action=publish: the draft is published (with its attachments). */
    private Reply publish(Req req) {
        if (!"publish".equals(req.q("action"))) {
            return null;
        }
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        synchronized (this) {
            Comment c = ownComment(ws, req.var("cid"), u);
            if (c.published) {
                throw new ApiError(400, "评论已发布");
            }
            mustHaveContent(c);
            mustBeOpen(markup(ws, c.markupId));
            c.published = true;
            c.createTime = System.currentTimeMillis();
            MessageApi.notifyMarkup(store, ws, u.id, c.markupId, markup(ws, c.markupId).fileId, markup(ws, c.markupId).fileName, c.content, c.at);
        }
        return Reply.envelope(success());
    }

    /** H9 DELETE */
    private Reply deleteComment(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        synchronized (this) {
            Comment c = ownComment(ws, req.var("cid"), u);
            comments.remove(c.id);
        }
        return Reply.envelope(success());
    }

    // ---------------------------------------------------------------- attachments (H10-H12)

    /** H10 {fileId, workspaceId}: a cloud file of a workspace the user is a member of. */
    private Reply attachCloudFile(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        String fileWs = req.field("workspaceId");
        if (fileWs == null || fileWs.isEmpty()) {
            fileWs = ws;
        }
        member(req, fileWs);
        DocApi.Node n = file(fileWs, req.field("fileId"));
        Attachment a = new Attachment();
        a.name = n.name;
        a.fileId = n.id;
        a.workspace = fileWs;
        synchronized (this) {
            ownComment(ws, req.var("cid"), u).attachments.add(a);
        }
        return Reply.envelope(json(a));
    }

    /** H11: the file part of a multipart body (or the whole body, named by ?fileName= / ?name=). */
    private Reply uploadAttachment(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        Attachment a = new Attachment();
        a.workspace = ws;
        a.fileId = newId();
        if (req.contentType.startsWith("multipart/")) {
            String[] part = filePart(req);
            if (part == null) {
                throw new ApiError(400, "没有上传的文件");
            }
            a.name = part[0];
            a.content = part[1].getBytes(StandardCharsets.ISO_8859_1);
        } else {
            a.name = req.q("fileName") != null ? req.q("fileName") : req.q("name");
            a.content = req.rawBody;
        }
        if (a.name == null || a.name.trim().isEmpty() || a.content.length == 0) {
            throw new ApiError(400, "没有上传的文件");
        }
        a.name = a.name.trim();
        synchronized (this) {
            ownComment(ws, req.var("cid"), u).attachments.add(a);
        }
        return Reply.envelope(json(a));
    }

    /** H12 */
    private Reply deleteAttachment(Req req) {
        String ws = req.var("ws");
        Store.User u = member(req, ws);
        synchronized (this) {
            Comment c = ownComment(ws, req.var("cid"), u);
            if (!c.attachments.removeIf(a -> a.id.equals(req.var("aid")))) {
                throw new ApiError(404, "附件不存在");
            }
        }
        return Reply.envelope(success());
    }

    /**
     * {file name, bytes as ISO-8859-1 text} of the first part of a multipart/form-data body that
     * carries a file name, or null.
     */
    private static String[] filePart(Req req) {
        int b = req.contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = req.contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so the positions found are byte positions
        String body = new String(req.rawBody, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            int headEnd = body.indexOf("\r\n\r\n", start);
            int next = headEnd < 0 ? -1 : body.indexOf("\r\n" + delim, headEnd + 4);
            if (body.startsWith("--", start) || next < 0) {
                return null;
            }
            // the headers hold the file name in UTF-8
            String head = new String(Arrays.copyOfRange(req.rawBody, start, headEnd), StandardCharsets.UTF_8);
            int f = head.indexOf("filename=\"");
            if (f >= 0) {
                int end = head.indexOf('"', f + 10);
                return new String[] {head.substring(f + 10, end), body.substring(headEnd + 4, next)};
            }
            pos = next + 2;
        }
        return null;
    }

    // ---------------------------------------------------------------- files: privileges (G23), preview (G26)

    /** G23: what the member may do with the file; "public" lets the viewer offer sharing. */
    private Reply privileges(Req req) {
        Store.User u = user(req);
        DocApi.Node n = server.docs == null ? null : server.docs.node(req.var("fileId"));
        if (n == null || n.folder) {
            throw new ApiError(404, "文件不存在");
        }
        member(req, n.workspace);
        JsonArray list = new JsonArray();
        for (String p : PRIVILEGES) {
            list.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("fileId", n.id);
        o.addProperty("userId", u.id);
        o.add("privilege", list);
        return Reply.envelope(o);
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

    /**
     * G26 /document/id/file/{id}?preview | ?view[&rev=][&markid=]: the online view of a file of the
     * document tree or of an uploaded comment attachment, for a member of its workspace (signed in
     * by tokenLogin, whose redirect carries access_token).
     */
    Reply previewPage(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            return Reply.html(401, page("在线预览", "<p>登录已失效，请重新登录</p>"));
        }
        String id = req.var("id");
        String name;
        String ws;
        byte[] content;
        DocApi.Node n = server.docs == null ? null : server.docs.node(id);
        if (n != null && !n.folder) {
            name = n.name;
            ws = n.workspace;
            content = server.docs.content(n.id);
        } else {
            Attachment a = uploaded(id);
            if (a == null) {
                return Reply.html(404, page("在线预览", "<p>文件不存在</p>"));
            }
            name = a.name;
            ws = a.workspace;
            content = a.content;
        }
        if (!store.isMember(ws, u.id)) {
            return Reply.html(403, page("在线预览", "<p>不是该工作空间的成员</p>"));
        }
        StringBuilder body = new StringBuilder();
        body.append("<h3 id=\"file\">").append(esc(name)).append("</h3>");
        body.append("<p id=\"mode\">").append(req.query.containsKey("view") ? "模型浏览" : "在线预览").append("</p>");
        String rev = req.q("rev");
        if (rev != null && !rev.isEmpty()) {
            body.append("<p id=\"rev\">版本：V").append(esc(rev)).append("</p>");
        }
        String markId = req.q("markid");
        if (markId != null && !markId.isEmpty()) {
            Markup m;
            try {
                m = markup(ws, markId);
            } catch (ApiError e) {
                return Reply.html(404, page(name, "<p>批注不存在</p>"));
            }
            body.append("<p id=\"markup\">批注：").append(esc(m.description)).append("</p>");
        }
        body.append("<p id=\"size\">大小：").append(content == null ? 0 : content.length).append(" 字节</p>");
        String ext = extension(name);
        if (content != null && Arrays.asList("txt", "csv", "json", "xml", "html", "md").contains(ext)) {
            String text = new String(content, StandardCharsets.UTF_8);
            body.append("<pre id=\"content\">").append(esc(text.length() > 4000 ? text.substring(0, 4000) : text))
                    .append("</pre>");
        }
        return Reply.html(200, page(name, body.toString()));
    }

    private synchronized Attachment uploaded(String fileId) {
        for (Comment c : comments.values()) {
            for (Attachment a : c.attachments) {
                if (a.content != null && a.fileId.equals(fileId)) {
                    return a;
                }
            }
        }
        return null;
    }
}
