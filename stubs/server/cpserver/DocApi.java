/*
 * Document endpoints of the stub backend (stand-in for the app's server, which can't be had):
 * each workspace has a file tree kept in memory, starting with an empty root folder. Shapes follow
 * the app's parsers: service/RequestAPI reads the old /workspace/{ws}/file/... family as bare JSON
 * into bean/FileItem (Gson, field names as in FileItem). Uploads (?file, raw body or multipart) keep
 * the bytes, ?move moves items between folders, /document/id/file/{id}?download gives the bytes back.
 * A Range request is answered with the whole file (200): Req does not carry the Range header.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

    private final Store store;
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    private DocApi(StubServer server) {
        this.store = server.store;
    }

    static void register(StubServer s) {
        DocApi d = new DocApi(s);
        s.docs = d;
        s.route(null, "/workspace/{ws}/file/path", d::root);
        s.route(null, "/workspace/{ws}/file/id/{id}", d::byId);
        s.route("GET", "/document/id/file/{id}", d::download);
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
                    c.updateTime = System.currentTimeMillis();
                    parent.updateTime = c.updateTime;
                    return c;
                }
            }
        }
        Node n = create(parent, name, false, creator);
        n.content = content;
        return n;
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
            return Reply.ok(item(move(ws, req.var("id"), req.q("target"))));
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
            return Reply.ok(item(upload(req, n, u)));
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

    /** ?download : the file's bytes, or the part a Range header asks for (Content-Length is set by the server core). */
    private Reply download(Req req) {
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
                list.add(item(c));
            }
            return Reply.ok(list);
        }
        if (req.query.containsKey("folder")) {
            if (!n.folder) {
                throw new ApiError(400, "不是文件夹");
            }
            return Reply.ok(item(create(n, req.q("name"), true, u.id)));
        }
        if (req.query.containsKey("meta")) {
            return Reply.ok(item(n));
        }
        return null;
    }

    private JsonObject item(Node n) {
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
        return o;
    }
}
