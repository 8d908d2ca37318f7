/*
 * Document endpoints of the stub backend (stand-in for the app's server, which can't be had):
 * each workspace has a file tree kept in memory, starting with an empty root folder. Shapes follow
 * the app's parsers: service/RequestAPI reads the old /workspace/{ws}/file/... family as bare JSON
 * into bean/FileItem (Gson, field names as in FileItem). Uploads (?file, raw body or multipart) keep
 * the bytes, ?move moves items between folders, /document/id/file/{id}?download gives the bytes back
 * (a Range request gets its part). ?rename renames, DELETE deletes (ids split by ","), ?public /
 * ?unpublic give a file a public link (/document/token/{token} gives its bytes) or take it back;
 * favourites are kept per user (/document/id/file/{ids}?favorite|unfavorite, /workspace/{ws}/favorites),
 * shares per workspace (created on /document/v2017/ws/{ws}/shares, listed with the public links on
 * /document/ws/{ws}/public, cancelled on /document/publicInfo/delete), and /workspace/{ws}/quota
 * counts the bytes stored. /document/api/project/{ws}/file/query finds files by name or extension,
 * /document/file/preview/{id}/check says whether the phone has memory enough to view a model online,
 * /v3/doc/{ws}/file/children?fileId= lists a folder (the folders picked for download are walked so).
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class DocApi {

    /** What a workspace member may do with a file (the app checks these names). */
    private static final String[] PRIVILEGES = {"create", "update", "delete", "download", "public"};

    static final class Node {
        final String id;
        final String workspace;
        String parentId;
        final boolean folder;
        final String creator;
        final long createTime;
        String name;
        long updateTime;
        byte[] content = new byte[0];
        /** Its revision: 1 for the first content, one more for each upload over the same name; 0 for a folder. */
        int revision;
        /** The token of its public link, or null when it is not public; who made it public. */
        String publicToken;
        String publicBy;

        Node(String id, String workspace, String parentId, boolean folder, String name, String creator) {
            this.id = id;
            this.workspace = workspace;
            this.parentId = parentId;
            this.folder = folder;
            this.name = name;
            this.creator = creator;
            this.createTime = System.currentTimeMillis();
            this.updateTime = createTime;
        }
    }

    /** A link to one or more files, with a validity and an optional password. */
    static final class Share {
        String token;
        String workspace;
        String creator;
        List<String> fileIds = new ArrayList<>();
        List<String> privileges = new ArrayList<>();
        String password;
        /** End of validity in ms, 0 = no end. */
        long expireTime;
        long createTime;
        String title;
    }

    private final StubServer server;
    private final Store store;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    /** user id -> ids of the user's favourite files and folders */
    private final Map<String, Set<String>> favorites = new LinkedHashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private DocApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer s) {
        DocApi d = new DocApi(s);
        s.docs = d;
        s.route(null, "/workspace/{ws}/file/path", d::root);
        s.route(null, "/workspace/{ws}/file/id/{id}", d::byId);
        s.route("GET", "/document/id/file/{id}", d::download);
        s.route("POST", "/document/id/file/{id}", d::favorite);
        s.route("GET", "/workspace/{ws}/favorites", d::favorites);
        s.route("GET", "/workspace/{ws}/public", d::publicFiles);
        s.route("GET", "/workspace/{ws}/quota", d::quota);
        s.route("POST", "/document/v2017/ws/{ws}/shares", d::createShare);
        s.route("GET", "/document/ws/{ws}/public", d::shares);
        s.route("POST", "/document/publicInfo/delete", d::unshare);
        s.route("GET", "/document/token/{token}", d::publicLink);
        s.route("POST", "/document/api/project/{ws}/file/query", d::search);
        s.route("GET", "/document/file/preview/{id}/check", d::previewCheck);
        s.route("GET", "/v3/doc/{ws}/file/children", d::childrenV3);
    }

    // ---------------------------------------------------------------- for the other endpoint families

    /** The file or folder of this id, or null. */
    synchronized Node node(String id) {
        return id == null ? null : nodes.get(id);
    }

    /**
     * Puts a file into a folder of the workspace (parentId null or "" = its root), as an upload does:
     * a file of the same name there gets the new content.
     */
    Node addFile(String ws, String parentId, String name, byte[] content, String creatorUserId) {
        Node parent;
        if (parentId == null || parentId.isEmpty()) {
            parent = rootOf(ws);
        } else {
            parent = node(parentId);
            if (parent == null || !parent.workspace.equals(ws)) {
                throw new ApiError(404, "文件夹不存在");
            }
        }
        return store(parent, name, content, creatorUserId);
    }

    /** The bytes of a file, or null when there is no such file. */
    synchronized byte[] content(String id) {
        Node n = nodes.get(id);
        return n == null || n.folder ? null : n.content;
    }

    // ---------------------------------------------------------------- tree

    private synchronized Node rootOf(String ws) {
        String id = "root-" + ws;
        Node root = nodes.get(id);
        if (root == null) {
            root = new Node(id, ws, "", true, "", "");
            nodes.put(id, root);
        }
        return root;
    }

    private synchronized List<Node> children(Node folder) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.parentId.equals(folder.id)) {
                list.add(n);
            }
        }
        return list;
    }

    private synchronized Node create(Node parent, String name, boolean folder, String creator) {
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "名称不能为空");
        }
        for (Node n : children(parent)) {
            if (n.name.equals(name.trim())) {
                throw new ApiError(409, "同名文件已存在");
            }
        }
        Node n = new Node(UUID.randomUUID().toString().replace("-", ""), parent.workspace, parent.id, folder,
                name.trim(), creator);
        nodes.put(n.id, n);
        parent.updateTime = n.createTime;
        return n;
    }

    private synchronized Node store(Node parent, String name, byte[] content, String creator) {
        if (!parent.folder) {
            throw new ApiError(400, "不是文件夹");
        }
        if (name != null) {
            for (Node c : children(parent)) {
                if (c.name.equals(name.trim())) {
                    if (c.folder) {
                        throw new ApiError(409, "同名文件夹已存在");
                    }
                    c.content = content;
                    c.revision++;
                    c.updateTime = System.currentTimeMillis();
                    parent.updateTime = c.updateTime;
                    countUsed(parent.workspace);
                    return c;
                }
            }
        }
        Node n = create(parent, name, false, creator);
        n.content = content;
        n.revision = 1;
        countUsed(parent.workspace);
        return n;
    }

    /** Bytes of all files of the workspace, kept in its storageUsed (also shown by the workspace's meta). */
    private synchronized long countUsed(String ws) {
        long used = 0;
        for (Node n : nodes.values()) {
            if (n.workspace.equals(ws) && !n.folder) {
                used += n.content.length;
            }
        }
        Store.Workspace w = store.workspace(ws);
        if (w != null) {
            w.storageUsed = used;
        }
        return used;
    }

    /** Renames a file or folder; a sibling of the same name is refused. */
    private synchronized Node rename(Node n, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "名称不能为空");
        }
        if (n.parentId.isEmpty()) {
            throw new ApiError(400, "根目录不能重命名");
        }
        Node parent = nodes.get(n.parentId);
        if (parent != null) {
            for (Node c : children(parent)) {
                if (c != n && c.name.equals(name.trim())) {
                    throw new ApiError(409, "同名文件已存在");
                }
            }
            parent.updateTime = System.currentTimeMillis();
        }
        n.name = name.trim();
        n.updateTime = System.currentTimeMillis();
        return n;
    }

    /** Deletes the files and folders (ids split by ","), folders with everything in them. */
    private synchronized void delete(String ws, String ids) {
        List<Node> doomed = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            Node n = nodes.get(id.trim());
            if (n == null || !n.workspace.equals(ws)) {
                throw new ApiError(404, "文件不存在");
            }
            if (n.parentId.isEmpty()) {
                throw new ApiError(400, "根目录不能删除");
            }
            doomed.add(n);
        }
        if (doomed.isEmpty()) {
            throw new ApiError(400, "请选择要删除的文件");
        }
        long now = System.currentTimeMillis();
        for (Node n : doomed) {
            Node parent = nodes.get(n.parentId);
            if (parent != null) {
                parent.updateTime = now;
            }
            List<Node> gone = new ArrayList<>();
            for (Node x : nodes.values()) {
                if (within(x, n)) {
                    gone.add(x);
                }
            }
            for (Node x : gone) {
                nodes.remove(x.id);
                for (Set<String> f : favorites.values()) {
                    f.remove(x.id);
                }
            }
        }
        countUsed(ws);
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The address of a public link, on this server (it gives the file's bytes to anyone). */
    private String linkOf(String token) {
        return server.url() + "/document/token/" + token;
    }

    /** Is folder a or one of its sub folders the node b? */
    private synchronized boolean within(Node b, Node a) {
        Node n = b;
        while (n != null) {
            if (n.id.equals(a.id)) {
                return true;
            }
            n = nodes.get(n.parentId);
        }
        return false;
    }

    /** Moves the nodes (ids split by ",") into the folder target ("" = root). */
    private synchronized Node move(String ws, String ids, String target) {
        Node to = target == null || target.isEmpty() ? rootOf(ws) : nodes.get(target);
        if (to == null || !to.workspace.equals(ws) || !to.folder) {
            throw new ApiError(404, "目标文件夹不存在");
        }
        List<Node> moving = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            Node n = nodes.get(id.trim());
            if (n == null || !n.workspace.equals(ws) || n.parentId.isEmpty()) {
                throw new ApiError(404, "文件不存在");
            }
            if (n.folder && within(to, n)) {
                throw new ApiError(400, "不能移动到自身或其子文件夹");
            }
            for (Node c : children(to)) {
                if (c != n && c.name.equals(n.name)) {
                    throw new ApiError(409, "目标文件夹已有同名文件：" + n.name);
                }
            }
            moving.add(n);
        }
        if (moving.isEmpty()) {
            throw new ApiError(400, "请选择要移动的文件");
        }
        long now = System.currentTimeMillis();
        for (Node n : moving) {
            Node from = nodes.get(n.parentId);
            if (from != null) {
                from.updateTime = now;
            }
            n.parentId = to.id;
            n.updateTime = now;
        }
        to.updateTime = now;
        return moving.get(0);
    }

    // ---------------------------------------------------------------- requests

    private Store.User member(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        Store.Workspace w = store.workspace(req.var("ws"));
        if (w == null || !store.isMember(w.id, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        return u;
    }

    private Reply root(Req req) {
        Store.User u = member(req);
        return folderRequest(req, rootOf(req.var("ws")), u);
    }

    private Reply byId(Req req) {
        Store.User u = member(req);
        String ws = req.var("ws");
        if (req.query.containsKey("move")) {
            return Reply.ok(item(move(ws, req.var("id"), req.q("target")), u.id));
        }
        if ("DELETE".equals(req.method)) {
            delete(ws, req.var("id"));
            JsonObject o = new JsonObject();
            o.addProperty("result", "success");
            return Reply.ok(o);
        }
        Node n;
        synchronized (this) {
            n = nodes.get(req.var("id"));
        }
        if (n == null && req.var("id").equals("root-" + ws)) {
            n = rootOf(ws);
        }
        if (n == null || !n.workspace.equals(ws)) {
            throw new ApiError(404, "文件不存在");
        }
        if (req.query.containsKey("file")) {
            if (!"POST".equals(req.method) && !"PUT".equals(req.method)) {
                throw new ApiError(405, "不支持的请求方式");
            }
            return Reply.ok(item(upload(req, n, u), u.id));
        }
        if (req.query.containsKey("rename")) {
            return Reply.ok(item(rename(n, req.q("name")), u.id));
        }
        if (req.query.containsKey("public") || req.query.containsKey("unpublic")) {
            synchronized (this) {
                if (n.parentId.isEmpty()) {
                    throw new ApiError(400, "根目录不能公开");
                }
                if (req.query.containsKey("public")) {
                    if (n.publicToken == null) {
                        n.publicToken = randomToken(8);
                        n.publicBy = u.id;
                    }
                } else {
                    n.publicToken = null;
                    n.publicBy = null;
                }
            }
            return Reply.ok(item(n, u.id));
        }
        return folderRequest(req, n, u);
    }

    /** ?file&size=&name= : the file is the whole body or the first file part of a multipart body. */
    private Node upload(Req req, Node parent, Store.User u) {
        byte[] data = req.rawBody;
        String name = req.q("name");
        if (req.contentType.startsWith("multipart/")) {
            Part p = filePart(req);
            if (p == null) {
                throw new ApiError(400, "没有上传的文件");
            }
            data = p.data;
            if (name == null || name.trim().isEmpty()) {
                name = p.filename;
            }
        }
        String size = req.q("size");
        if (size != null && !size.isEmpty()) {
            long expected;
            try {
                expected = Long.parseLong(size.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "文件大小不正确");
            }
            if (expected != data.length) {
                throw new ApiError(400, "文件上传不完整");
            }
        }
        return store(parent, name, data, u.id);
    }

    private static final class Part {
        String filename;
        byte[] data;
    }

    /** The first part of a multipart/form-data body that carries a filename (else the first part). */
    private static Part filePart(Req req) {
        String ct = req.contentType;
        int b = ct.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = ct.substring(b + 9);
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        boundary = boundary.trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] body = req.rawBody;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Part first = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) {
                break;
            }
            // Content-Disposition holds the file name in UTF-8 (OkHttp writes it so)
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.data = Arrays.copyOfRange(body, headEnd + 4, next);
            int f = head.indexOf("filename=\"");
            if (f >= 0) {
                int end = head.indexOf('"', f + 10);
                p.filename = end > f ? head.substring(f + 10, end) : null;
                return p;
            }
            if (first == null) {
                first = p;
            }
            pos = next + 2;
        }
        return first;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * ?download : the file's bytes, or the part a Range header asks for (Content-Length is set by the server core);
     * ?preview / ?view : the online view, answered by MarkupApi.
     */
    private Reply download(Req req) {
        if (req.query.containsKey("preview") || req.query.containsKey("view")) {
            // the online view of the file (G26) is MarkupApi's page
            return MarkupApi.of(server).previewPage(req);
        }
        if (!req.query.containsKey("download")) {
            return null;
        }
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        Node n = node(req.var("id"));
        if (n == null || n.folder) {
            throw new ApiError(404, "文件不存在");
        }
        if (!store.isMember(n.workspace, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        byte[] data;
        synchronized (this) {
            data = n.content;
        }
        return Reply.bytes(req, data, "application/octet-stream");
    }

    /** ?children lists a folder, ?meta gives the item, ?folder&name= makes a folder in it. */
    private Reply folderRequest(Req req, Node n, Store.User u) {
        if (req.query.containsKey("children")) {
            if (!n.folder) {
                throw new ApiError(400, "不是文件夹");
            }
            JsonArray list = new JsonArray();
            for (Node c : children(n)) {
                list.add(item(c, u.id));
            }
            // {"children":[..]}, the shape FileListActivity reads (RequestAPI takes the list under that key)
            JsonObject o = new JsonObject();
            o.add("children", list);
            return Reply.ok(o);
        }
        if (req.query.containsKey("folder")) {
            if (!n.folder) {
                throw new ApiError(400, "不是文件夹");
            }
            return Reply.ok(item(create(n, req.q("name"), true, u.id), u.id));
        }
        if (req.query.containsKey("meta")) {
            return Reply.ok(item(n, u.id));
        }
        return null;
    }

    /** The item as the user sees it (isFavorite is the user's own). */
    private synchronized JsonObject item(Node n, String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("objectId", n.id);
        int dot = n.name.lastIndexOf('.');
        String ext = !n.folder && dot > 0 ? n.name.substring(dot + 1) : "";
        // as the app's Util.resetFileExtension keeps them: the name without, the full name with the extension
        o.addProperty("name", ext.isEmpty() ? n.name : n.name.substring(0, dot));
        o.addProperty("fullName", n.name);
        o.addProperty("fileName", n.name);
        o.addProperty("extension", ext);
        o.addProperty("suffix", ext);
        o.addProperty("folder", n.folder);
        o.addProperty("isFolder", n.folder);
        o.addProperty("size", n.content.length);
        o.addProperty("length", n.content.length);
        o.addProperty("revisionNumber", n.revision);
        o.addProperty("createTime", n.createTime);
        o.addProperty("updateTime", n.updateTime);
        o.addProperty("parentId", n.parentId);
        o.addProperty("workspaceId", n.workspace);
        o.addProperty("projectId", n.workspace);
        int folders = 0;
        int count = 0;
        if (n.folder) {
            for (Node c : children(n)) {
                count++;
                if (c.folder) {
                    folders++;
                }
            }
        }
        o.addProperty("count", count);
        o.addProperty("folderCount", folders);
        o.addProperty("hasFolder", folders > 0);
        JsonArray privileges = new JsonArray();
        for (String p : PRIVILEGES) {
            privileges.add(p);
        }
        o.add("privileges", privileges);
        // the app reads "" as "not public"
        o.addProperty("publicURL", n.publicToken == null ? "" : linkOf(n.publicToken));
        o.addProperty("publicToken", n.publicToken == null ? "" : n.publicToken);
        o.addProperty("publiced", n.publicToken != null);
        Set<String> fav = favorites.get(userId);
        o.addProperty("isFavorite", fav != null && fav.contains(n.id));
        return o;
    }


    // ---------------------------------------------------------------- favourites

    /** The signed-in user, for the calls that name no workspace. */
    private Store.User user(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    /**
     * ?favorite (form ids, else the ids in the path) adds favourites and answers their ids;
     * ?unfavorite (json fileId, else the path) removes them and answers "success".
     */
    private Reply favorite(Req req) {
        boolean add = req.query.containsKey("favorite");
        if (!add && !req.query.containsKey("unfavorite")) {
            return null;
        }
        Store.User u = user(req);
        String ids = req.field(add ? "ids" : "fileId");
        if (ids == null || ids.isEmpty()) {
            ids = req.var("id");
        }
        JsonArray done = new JsonArray();
        synchronized (this) {
            List<Node> picked = new ArrayList<>();
            for (String id : ids.split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                Node n = nodes.get(id.trim());
                if (n == null) {
                    if (add) {
                        throw new ApiError(404, "文件不存在");
                    }
                    continue;
                }
                if (!store.isMember(n.workspace, u.id)) {
                    throw new ApiError(403, "不是该工作空间的成员");
                }
                picked.add(n);
            }
            if (add && picked.isEmpty()) {
                throw new ApiError(400, "请选择要收藏的文件");
            }
            Set<String> fav = favorites.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
            for (Node n : picked) {
                if (add) {
                    fav.add(n.id);
                } else {
                    fav.remove(n.id);
                }
                done.add(n.id);
            }
        }
        if (add) {
            return Reply.ok(done);
        }
        return new Reply(200, "text/plain; charset=utf-8", "success".getBytes(StandardCharsets.UTF_8));
    }

    /** The user's favourites in the workspace. */
    private Reply favorites(Req req) {
        Store.User u = member(req);
        JsonArray list = new JsonArray();
        synchronized (this) {
            Set<String> fav = favorites.get(u.id);
            if (fav != null) {
                for (String id : fav) {
                    Node n = nodes.get(id);
                    if (n != null && n.workspace.equals(req.var("ws"))) {
                        list.add(item(n, u.id));
                    }
                }
            }
        }
        return Reply.ok(list);
    }

    // ---------------------------------------------------------------- public links, shares, quota

    /** The workspace's files and folders that have a public link. */
    private Reply publicFiles(Req req) {
        Store.User u = member(req);
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Node n : nodes.values()) {
                if (n.workspace.equals(req.var("ws")) && n.publicToken != null) {
                    list.add(item(n, u.id));
                }
            }
        }
        return Reply.ok(list);
    }

    /** {storageQuota, storageUsed} in bytes. */
    private Reply quota(Req req) {
        member(req);
        Store.Workspace w = store.workspace(req.var("ws"));
        long used = countUsed(w.id);
        JsonObject o = new JsonObject();
        o.addProperty("storageQuota", w.storageQuota);
        o.addProperty("storageUsed", used);
        return Reply.ok(o);
    }

    /**
     * A share of the files in fileIdList: privilegeList kept, a password made when password is set,
     * expireTime (ms) kept. Answered as data.sharing {token, title, password, ...}.
     */
    private Reply createShare(Req req) {
        Store.User u = member(req);
        String ws = req.var("ws");
        JsonObject b = req.body();
        Share sh = new Share();
        synchronized (this) {
            if (b.has("fileIdList") && b.get("fileIdList").isJsonArray()) {
                for (JsonElement e : b.getAsJsonArray("fileIdList")) {
                    Node n = e.isJsonNull() ? null : nodes.get(e.getAsString());
                    if (n == null || !n.workspace.equals(ws)) {
                        throw new ApiError(404, "文件不存在");
                    }
                    sh.fileIds.add(n.id);
                }
            }
            if (sh.fileIds.isEmpty()) {
                throw new ApiError(400, "请选择要分享的文件");
            }
            if (b.has("privilegeList") && b.get("privilegeList").isJsonArray()) {
                for (JsonElement e : b.getAsJsonArray("privilegeList")) {
                    sh.privileges.add(e.getAsString());
                }
            }
            String expire = req.field("expireTime");
            if (expire != null && !expire.isEmpty()) {
                try {
                    sh.expireTime = Long.parseLong(expire);
                } catch (NumberFormatException e) {
                    throw new ApiError(400, "有效期不正确");
                }
            }
            String password = req.field("password");
            if (password != null && !password.isEmpty() && !"false".equals(password)) {
                sh.password = String.format("%04d", random.nextInt(10000));
            }
            Node first = nodes.get(sh.fileIds.get(0));
            sh.title = sh.fileIds.size() == 1 ? first.name : first.name + " 等" + sh.fileIds.size() + "个文件";
            sh.token = randomToken(8);
            sh.workspace = ws;
            sh.creator = u.id;
            sh.createTime = System.currentTimeMillis();
            shares.put(sh.token, sh);
        }
        JsonObject data = new JsonObject();
        data.add("sharing", shareJson(sh));
        return Reply.envelope(data);
    }

    private static JsonObject shareJson(Share sh) {
        JsonObject o = new JsonObject();
        o.addProperty("token", sh.token);
        o.addProperty("title", sh.title);
        o.addProperty("password", sh.password);
        o.addProperty("workspaceId", sh.workspace);
        o.addProperty("expireTime", sh.expireTime);
        o.addProperty("createTime", sh.createTime);
        JsonArray ids = new JsonArray();
        for (String id : sh.fileIds) {
            ids.add(id);
        }
        o.add("fileIdList", ids);
        JsonArray p = new JsonArray();
        for (String x : sh.privileges) {
            p.add(x);
        }
        o.add("privilegeList", p);
        return o;
    }

    /** The user's public links and shares (still valid) in the workspace, newest first. */
    private Reply shares(Req req) {
        Store.User u = member(req);
        String ws = req.var("ws");
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        synchronized (this) {
            for (Node n : nodes.values()) {
                if (n.workspace.equals(ws) && n.publicToken != null && u.id.equals(n.publicBy)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("token", n.publicToken);
                    o.addProperty("title", n.name);
                    o.add("password", com.google.gson.JsonNull.INSTANCE);
                    o.addProperty("url", linkOf(n.publicToken));
                    list.add(o);
                }
            }
            for (Share sh : shares.values()) {
                if (sh.workspace.equals(ws) && sh.creator.equals(u.id) && (sh.expireTime == 0 || sh.expireTime > now)) {
                    list.add(0, shareJson(sh));
                }
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return Reply.ok(a);
    }

    /** json {id: tokens split by ",", workspaceId}: cancels those shares and public links; answers the tokens cancelled. */
    private Reply unshare(Req req) {
        Store.User u = user(req);
        String tokens = req.field("id");
        if (tokens == null || tokens.replace(",", "").trim().isEmpty()) {
            throw new ApiError(400, "请选择要取消的分享");
        }
        JsonArray done = new JsonArray();
        synchronized (this) {
            for (String t : tokens.split(",")) {
                String token = t.trim();
                if (token.isEmpty()) {
                    continue;
                }
                Share sh = shares.get(token);
                if (sh != null && sh.creator.equals(u.id)) {
                    shares.remove(token);
                    done.add(token);
                    continue;
                }
                for (Node n : nodes.values()) {
                    if (token.equals(n.publicToken) && u.id.equals(n.publicBy)) {
                        n.publicToken = null;
                        n.publicBy = null;
                        done.add(token);
                        break;
                    }
                }
            }
        }
        return Reply.ok(done);
    }

    /** A public link: the file's bytes, without signing in. */
    private Reply publicLink(Req req) {
        byte[] data = null;
        synchronized (this) {
            for (Node n : nodes.values()) {
                if (req.var("token").equals(n.publicToken)) {
                    if (n.folder) {
                        throw new ApiError(400, "文件夹不能直接下载");
                    }
                    data = n.content;
                }
            }
        }
        if (data == null) {
            throw new ApiError(404, "链接已失效");
        }
        return Reply.bytes(req, data, "application/octet-stream");
    }

    // ---------------------------------------------------------------- search, online view check, v3 list

    /** ?fileId= : the folder's files and folders, as a bare list (pageIndex -1 = all of them). */
    private Reply childrenV3(Req req) {
        Store.User u = member(req);
        Node n = node(req.q("fileId"));
        if (n == null || !n.workspace.equals(req.var("ws"))) {
            throw new ApiError(404, "文件夹不存在");
        }
        if (!n.folder) {
            throw new ApiError(400, "不是文件夹");
        }
        JsonArray list = new JsonArray();
        for (Node c : children(n)) {
            list.add(item(c, u.id));
        }
        return Reply.ok(list);
    }

    /**
     * json {name}: the workspace's files whose full name holds the keyword (case ignored, so "doc"
     * finds the .doc files too), by name. The matched part is wrapped in
     * <span class='highlight-search'>, which the app turns into a coloured font (name, shown as
     * HTML) or strips (fullName, the name it opens with).
     */
    private Reply search(Req req) {
        Store.User u = member(req);
        String ws = req.var("ws");
        String key = req.field("name");
        if (key == null || key.isEmpty()) {
            throw new ApiError(400, "请输入要搜索的文件名");
        }
        List<Node> found = new ArrayList<>();
        synchronized (this) {
            for (Node n : nodes.values()) {
                if (!n.workspace.equals(ws) || n.folder) {
                    continue;
                }
                if (find(n.name, key) >= 0) {
                    found.add(n);
                }
            }
        }
        found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        JsonArray list = new JsonArray();
        for (Node n : found) {
            JsonObject o = item(n, u.id);
            int at = find(n.name, key);
            String before = n.name.substring(0, at);
            String hit = n.name.substring(at, at + key.length());
            String after = n.name.substring(at + key.length());
            o.addProperty("name", escape(before) + HIGHLIGHT + escape(hit) + "</span>" + escape(after));
            o.addProperty("fullName", before + HIGHLIGHT + hit + "</span>" + after);
            list.add(o);
        }
        return Reply.envelope(list);
    }

    private static final String HIGHLIGHT = "<span class='highlight-search'>";

    /** Where the keyword first stands in the name, case ignored; -1 when it does not. */
    private static int find(String name, String key) {
        for (int i = 0; i + key.length() <= name.length(); i++) {
            if (name.regionMatches(true, i, key, 0, key.length())) {
                return i;
            }
        }
        return -1;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * "true" when the phone can view the model online: the viewer needs about four times the file's
     * size in memory, taken from freeMemory, else totalMemory (bytes); unknown memory counts as enough.
     */
    private Reply previewCheck(Req req) {
        user(req);
        Node n = node(req.var("id"));
        if (n == null || n.folder) {
            throw new ApiError(404, "文件不存在");
        }
        long memory = number(req.q("freeMemory"));
        if (memory <= 0) {
            memory = number(req.q("totalMemory"));
        }
        long size;
        synchronized (this) {
            size = n.content.length;
        }
        boolean ok = memory <= 0 || size * 4 <= memory;
        return new Reply(200, "text/plain; charset=utf-8", String.valueOf(ok).getBytes(StandardCharsets.UTF_8));
    }

    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
