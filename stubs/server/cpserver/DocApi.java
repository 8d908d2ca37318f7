/*
 * Document endpoints of the stub backend (stand-in for the app's server, which can't be had):
 * each workspace has a file tree kept in memory, starting with an empty root folder. Shapes follow
 * the app's parsers: service/RequestAPI reads the old /workspace/{ws}/file/... family as bare JSON
 * into bean/FileItem (Gson, field names as in FileItem).
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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
        final String parentId;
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
        s.route(null, "/workspace/{ws}/file/path", d::root);
        s.route(null, "/workspace/{ws}/file/id/{id}", d::byId);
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
        Node n;
        synchronized (this) {
            n = nodes.get(req.var("id"));
        }
        if (n == null || !n.workspace.equals(req.var("ws"))) {
            throw new ApiError(404, "文件不存在");
        }
        return folderRequest(req, n, u);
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
        o.addProperty("name", n.name);
        o.addProperty("fullName", n.name);
        int dot = n.name.lastIndexOf('.');
        String ext = !n.folder && dot > 0 ? n.name.substring(dot + 1) : "";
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
