/*
 * Blueprint endpoints of the stub backend (stand-in for the app's server, which can't be had):
 * the blueprints ("scenes") of each workspace, each made from a PDF of the workspace's file tree
 * (DocApi) and keeping a copy of its bytes. Shapes follow the app's parsers: service/BlueprintService
 * reads the /field/{ws}/scene family as bare JSON ({"scenelist":[..]} for the list, the scene for
 * create), bean/BluePrintBean {id,name,description,issueCount}.
 *
 *   GET    /field/{ws}/scene?startSceneId=&pageSize=   list, newest first, after startSceneId
 *   POST   /field/{ws}/scene?fileId=   {name,description}   a new blueprint from a PDF document
 *   GET    /field/{ws}/scene/id/{id}?content      the PDF (also a PDF document by its file id: the
 *                                                 create screen previews the chosen file by it)
 *   GET    /field/{ws}/scene/id/{id}?thumbnail&dimension=96   a blank square PNG (no PDF renderer)
 *   PUT    /field/{ws}/scene/id/{id}   {name,description}   new name and description
 *   DELETE /field/{ws}/scene/id/{id}               the blueprint and its problems (ProblemApi)
 *
 * issueCount is the number of problems on the blueprint that the asking user sees (ProblemApi).
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class BlueprintApi {

    /** The app refuses larger PDFs (FileMoveActivity); the server does too. */
    private static final long MAX_SIZE = 10L * 1024 * 1024;
    private static final int DEFAULT_PAGE = 20;

    private static final Map<StubServer, BlueprintApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Scene {
        final String id;
        final String workspace;
        final String fileId;
        final String creator;
        final long createTime;
        final byte[] content;
        String name;
        String description = "";
        long updateTime;

        Scene(String id, String workspace, String fileId, String creator, byte[] content) {
            this.id = id;
            this.workspace = workspace;
            this.fileId = fileId;
            this.creator = creator;
            this.content = content;
            this.createTime = System.currentTimeMillis();
            this.updateTime = createTime;
        }
    }

    private final StubServer server;
    private final Map<String, Scene> scenes = new LinkedHashMap<>();

    private BlueprintApi(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        BlueprintApi b = new BlueprintApi(s);
        BY_SERVER.put(s, b);
        s.route("GET", "/field/{ws}/scene", b::list);
        s.route("POST", "/field/{ws}/scene", b::create);
        s.route("GET", "/field/{ws}/scene/id/{id}", b::get);
        s.route("PUT", "/field/{ws}/scene/id/{id}", b::edit);
        s.route("DELETE", "/field/{ws}/scene/id/{id}", b::delete);
    }

    static BlueprintApi of(StubServer s) {
        return BY_SERVER.get(s);
    }

    /** The name of the workspace's blueprint, or null when there is none of that id. */
    synchronized String sceneName(String ws, String id) {
        Scene sc = scenes.get(id);
        return sc != null && sc.workspace.equals(ws) ? sc.name : null;
    }

    // ---------------------------------------------------------------- requests

    private Store.User member(Req req) {
        Store.User u = server.store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        Store.Workspace w = server.store.workspace(req.var("ws"));
        if (w == null || !server.store.isMember(w.id, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        return u;
    }

    private synchronized Scene scene(Req req) {
        Scene sc = scenes.get(req.var("id"));
        if (sc == null || !sc.workspace.equals(req.var("ws"))) {
            throw new ApiError(404, "图纸不存在");
        }
        return sc;
    }

    private Reply list(Req req) {
        Store.User u = member(req);
        String ws = req.var("ws");
        String after = req.q("startSceneId");
        int size = DEFAULT_PAGE;
        String p = req.q("pageSize");
        if (p != null && !p.trim().isEmpty()) {
            try {
                size = Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "分页参数不正确");
            }
        }
        JsonArray items = new JsonArray();
        List<JsonObject> page = new ArrayList<>();
        synchronized (this) {
            List<Scene> all = new ArrayList<>();
            for (Scene sc : scenes.values()) {
                if (sc.workspace.equals(ws)) {
                    all.add(0, sc);
                }
            }
            boolean started = after == null || after.trim().isEmpty();
            for (Scene sc : all) {
                if (!started) {
                    started = sc.id.equals(after.trim());
                    continue;
                }
                if (page.size() >= size) {
                    break;
                }
                page.add(json(sc));
            }
        }
        // counted outside this lock: ProblemApi asks for scene names under its own
        for (JsonObject row : page) {
            row.addProperty("issueCount", ProblemApi.of(server).countOn(ws, row.get("id").getAsString(), u.id));
            items.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("scenelist", items);
        return Reply.ok(o);
    }

    private Reply create(Req req) {
        Store.User u = member(req);
        String ws = req.var("ws");
        String name = name(req);
        String fileId = req.q("fileId");
        DocApi.Node file = server.docs.node(fileId);
        if (file == null || file.folder || !file.workspace.equals(ws)) {
            throw new ApiError(404, "文件不存在");
        }
        if (!isPdf(file)) {
            throw new ApiError(400, "只能选择PDF文件创建图纸");
        }
        byte[] content = server.docs.content(file.id);
        if (content.length > MAX_SIZE) {
            throw new ApiError(400, "图纸文件不能超过10MB");
        }
        Scene sc = new Scene(UUID.randomUUID().toString().replace("-", ""), ws, file.id, u.id, content.clone());
        sc.name = name;
        sc.description = description(req);
        synchronized (this) {
            scenes.put(sc.id, sc);
        }
        return Reply.ok(json(sc));
    }

    private Reply get(Req req) {
        if (req.query.containsKey("thumbnail")) {
            // the image loader asks without the token; the id must still be a blueprint here
            scene(req);
            return thumbnail(req.q("dimension"));
        }
        member(req);
        if (req.query.containsKey("content")) {
            Scene sc;
            synchronized (this) {
                sc = scenes.get(req.var("id"));
            }
            if (sc != null && sc.workspace.equals(req.var("ws"))) {
                return new Reply(200, "application/pdf", sc.content);
            }
            DocApi.Node file = server.docs.node(req.var("id"));
            if (file == null || file.folder || !file.workspace.equals(req.var("ws"))) {
                throw new ApiError(404, "图纸不存在");
            }
            if (!isPdf(file)) {
                throw new ApiError(400, "只能选择PDF文件创建图纸");
            }
            return new Reply(200, "application/pdf", server.docs.content(file.id));
        }
        return null;
    }

    private Reply edit(Req req) {
        member(req);
        String name = name(req);
        String description = description(req);
        Scene sc = scene(req);
        synchronized (this) {
            sc.name = name;
            sc.description = description;
            sc.updateTime = System.currentTimeMillis();
        }
        return Reply.ok(json(sc));
    }

    private Reply delete(Req req) {
        member(req);
        Scene sc = scene(req);
        synchronized (this) {
            scenes.remove(sc.id);
        }
        ProblemApi.of(server).deleteOn(sc.workspace, sc.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", sc.id);
        o.addProperty("result", "success");
        return Reply.ok(o);
    }

    // ---------------------------------------------------------------- helpers

    private static String name(Req req) {
        String name = req.field("name");
        if (name == null || name.isEmpty()) {
            throw new ApiError(400, "请输入图纸名称");
        }
        return name;
    }

    /** The app leaves the key out when the description is empty: absent means empty. */
    private static String description(Req req) {
        String d = req.field("description");
        return d == null ? "" : d;
    }

    private static boolean isPdf(DocApi.Node file) {
        return file.name.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    private static JsonObject json(Scene sc) {
        JsonObject o = new JsonObject();
        o.addProperty("id", sc.id);
        o.addProperty("name", sc.name);
        o.addProperty("description", sc.description);
        o.addProperty("issueCount", 0);
        o.addProperty("fileId", sc.fileId);
        o.addProperty("workspaceId", sc.workspace);
        o.addProperty("creatorId", sc.creator);
        o.addProperty("size", sc.content.length);
        o.addProperty("createTime", sc.createTime);
        o.addProperty("updateTime", sc.updateTime);
        return o;
    }

    /** A white square PNG dimension pixels wide (96 when not given): the stub renders no PDF pages. */
    private static Reply thumbnail(String dimension) {
        int d = 96;
        if (dimension != null && !dimension.trim().isEmpty()) {
            try {
                d = Integer.parseInt(dimension.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "缩略图尺寸不正确");
            }
        }
        if (d < 1 || d > 1024) {
            throw new ApiError(400, "缩略图尺寸不正确");
        }
        BufferedImage img = new BufferedImage(d, d, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < d; y++) {
            for (int x = 0; x < d; x++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new ApiError(500, "缩略图生成失败");
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
