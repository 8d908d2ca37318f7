/*
 * Construction problem endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * Problems are kept in memory per workspace, each placed on a blueprint (a scene of BlueprintApi) at
 * a page and point, with its executors (members of the workspace), its pictures, its activity feed
 * and its comments. A private problem is seen only by its creator and its executors. Shapes follow
 * service/ProblemService's parsers (bare JSON; times in milliseconds; priority 1 紧急, 2 重要,
 * 3 一般; status and phaseId 0..3 待处理, 处理中, 已解决, 已关闭) and service/TaskService's for the
 * executor and picture requests, which go to the task paths:
 *
 *   POST   /field/{ws}/problem   {sceneId, meta:{description, createTime, endTime, priority, status,
 *                                 privacy, coordinateAxis{page,x,y}, executor:[{userId}]}}  -> {id}
 *   GET    /field/{ws}/problem?startProblemId=&pageSize=&sceneId=   {problemlist:[..]}, newest first;
 *                                 an empty sceneId lists the whole workspace
 *   GET    /field/{ws}/problem/{pid}                 the problem with executor, attachment, phaselist
 *   DELETE /field/{ws}/problem/{pid}                 {result:"success"} (creator only)
 *   GET    /field/{ws}/problem/{pid}/resource/{rid}  a picture's bytes
 *   DELETE /field/{ws}/problem/{pid}/resource/{rid}  {result:"success"}
 *   PUT    /workspace/{ws}/task/{pid}   one of {priority}, {phaseId}, {privacy}, {expireTime} -> the problem
 *   GET    /workspace/{ws}/task/{pid}/activity       the feed, newest first
 *   GET    /workspace/{ws}/task/{pid}/comment?pageCount=&page=   comments, newest first, page from 1
 *   POST   /workspace/{ws}/task/{pid}/comment  {content}   the new comment
 *   POST   /workspace/{ws}/task/{pid}/executor  [{userId}]   the users newly added
 *   DELETE /workspace/{ws}/task/{pid}/executor/{uid}  {result:"success"}
 *   POST   /workspace/{ws}/task/{pid}/attachment?filename=&size=   (multipart "file") the new picture
 *
 * The task paths answer only for problem ids ("p.."); other ids are left to the next route (null).
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class ProblemApi {

    private static final Map<StubServer, ProblemApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** Description length the app allows (ProblemCreateActivity.MaxNum). */
    private static final int DESCRIPTION_MAX = 100;
    private static final int DEFAULT_PAGE = 10;
    /** A problem may hold as many pictures as the app shows (9). */
    private static final int PICTURES_MAX = 9;
    private static final String[] PHASES = {"待处理", "处理中", "已解决", "已关闭"};
    private static final String[] PRIORITIES = {"", "紧急", "重要", "一般"};

    static final class Picture {
        String id;
        String name;
        byte[] data;
        String creator;
        long createTime;
    }

    static final class Comment {
        String id;
        String content;
        String creator;
        long createTime;
    }

    static final class Activity {
        String id;
        String actor;
        String text;
        long time;
    }

    static final class Problem {
        String id;
        String workspace;
        String sceneId;
        String description;
        String creator;
        long createTime;
        long endTime;
        int priority;
        int status;
        boolean privacy;
        int page;
        double x;
        double y;
        final List<String> executors = new ArrayList<>();
        final List<Picture> pictures = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        final List<Activity> feed = new ArrayList<>();
    }

    private final StubServer server;
    private final Store store;
    private final MemberApi members;
    private final Map<String, Problem> problems = new LinkedHashMap<>();
    private int next = 0;

    private ProblemApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        this.members = MemberApi.of(server);
    }

    static ProblemApi of(StubServer s) {
        return BY_SERVER.get(s);
    }

    static void register(StubServer s) {
        ProblemApi p = new ProblemApi(s);
        BY_SERVER.put(s, p);
        s.route("POST", "/field/{ws}/problem", p::create);
        s.route("GET", "/field/{ws}/problem", p::list);
        s.route("GET", "/field/{ws}/problem/{pid}", p::detail);
        s.route("DELETE", "/field/{ws}/problem/{pid}", p::delete);
        s.route("GET", "/field/{ws}/problem/{pid}/resource/{rid}", p::picture);
        s.route("DELETE", "/field/{ws}/problem/{pid}/resource/{rid}", p::deletePicture);
        s.route("PUT", "/workspace/{ws}/task/{pid}", p::edit);
        s.route("GET", "/workspace/{ws}/task/{pid}/activity", p::feed);
        s.route("GET", "/workspace/{ws}/task/{pid}/comment", p::comments);
        s.route("POST", "/workspace/{ws}/task/{pid}/comment", p::comment);
        s.route("POST", "/workspace/{ws}/task/{pid}/executor", p::addExecutors);
        s.route("DELETE", "/workspace/{ws}/task/{pid}/executor/{uid}", p::deleteExecutor);
        s.route("POST", "/workspace/{ws}/task/{pid}/attachment", p::upload);
    }

    // ---------------------------------------------------------------- for BlueprintApi

    /** How many problems of the blueprint the user sees. */
    synchronized int countOn(String ws, String sceneId, String userId) {
        int n = 0;
        for (Problem p : problems.values()) {
            if (p.workspace.equals(ws) && p.sceneId.equals(sceneId) && visible(p, userId)) {
                n++;
            }
        }
        return n;
    }

    /** A deleted blueprint takes its problems with it. */
    synchronized void deleteOn(String ws, String sceneId) {
        problems.values().removeIf(p -> p.workspace.equals(ws) && p.sceneId.equals(sceneId));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isProblemId(String id) {
        return id != null && id.startsWith("p");
    }

    private static boolean visible(Problem p, String userId) {
        return !p.privacy || p.creator.equals(userId) || p.executors.contains(userId);
    }

    /** The problem of the path that the user sees, else 404. */
    private Problem problem(Req req, Store.User u) {
        Problem p = problems.get(req.var("pid"));
        if (p == null || !p.workspace.equals(req.var("ws")) || !visible(p, u.id)) {
            throw new ApiError(404, "问题不存在或已被删除");
        }
        return p;
    }

    private String name(String ws, String userId) {
        String n = members.nameOf(ws, userId);
        if (n == null) {
            Store.User su = store.user(userId);
            n = su != null ? su.fullname : "";
        }
        return n;
    }

    /** A user as ProblemService reads it: id, displayName, userName, email, mobile. */
    private JsonObject user(String ws, String userId) {
        Store.User su = store.user(userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        o.addProperty("displayName", name(ws, userId));
        o.addProperty("userName", su != null ? su.username : userId);
        o.addProperty("email", su != null ? su.email : "");
        o.addProperty("mobile", su != null ? su.mobile : "");
        return o;
    }

    private JsonObject scene(Problem p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.sceneId);
        String name = BlueprintApi.of(server).sceneName(p.workspace, p.sceneId);
        o.addProperty("name", name == null ? "" : name);
        return o;
    }

    private JsonObject axis(Problem p) {
        JsonObject o = new JsonObject();
        o.addProperty("page", p.page);
        o.addProperty("x", p.x);
        o.addProperty("y", p.y);
        return o;
    }

    private String pictureUrl(Problem p, Picture pic) {
        return server.url() + "/field/" + p.workspace + "/problem/" + p.id + "/resource/" + pic.id + "?content";
    }

    private JsonObject pictureRow(Problem p, Picture pic) {
        JsonObject o = new JsonObject();
        o.addProperty("id", pic.id);
        o.addProperty("name", pic.name);
        o.addProperty("size", String.valueOf(pic.data.length));
        o.addProperty("downloadUrl", pictureUrl(p, pic));
        o.addProperty("thumbnailUrl", pictureUrl(p, pic));
        o.addProperty("createTime", String.valueOf(pic.createTime));
        return o;
    }

    /** The fields that the list, the detail and the edit answer all carry. */
    private JsonObject base(Problem p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("description", p.description);
        o.addProperty("createTime", String.valueOf(p.createTime));
        o.addProperty("endTime", String.valueOf(p.endTime));
        o.add("creator", user(p.workspace, p.creator));
        o.addProperty("priority", p.priority);
        o.addProperty("status", p.status);
        o.addProperty("privacy", p.privacy ? 1 : 0);
        return o;
    }

    private JsonObject listRow(Problem p) {
        JsonObject o = base(p);
        o.add("scene", scene(p));
        o.add("coordinateAxis", axis(p));
        o.addProperty("thumbnailUrl", p.pictures.isEmpty() ? "" : pictureUrl(p, p.pictures.get(0)));
        return o;
    }

    private JsonObject detailRow(Problem p) {
        JsonObject o = base(p);
        o.addProperty("phaseId", String.valueOf(p.status));
        JsonArray executors = new JsonArray();
        for (String id : p.executors) {
            executors.add(user(p.workspace, id));
        }
        o.add("executor", executors);
        o.add("scene", scene(p));
        o.add("coordinateAxis", axis(p));
        JsonArray pictures = new JsonArray();
        for (Picture pic : p.pictures) {
            pictures.add(pictureRow(p, pic));
        }
        o.add("attachment", pictures);
        JsonArray phases = new JsonArray();
        for (int i = 0; i < PHASES.length; i++) {
            JsonObject ph = new JsonObject();
            ph.addProperty("id", String.valueOf(i));
            ph.addProperty("name", PHASES[i]);
            phases.add(ph);
        }
        o.add("phaselist", phases);
        return o;
    }

    private void log(Problem p, String actorId, String text) {
        Activity a = new Activity();
        a.id = p.id + "-a" + (p.feed.size() + 1);
        a.actor = actorId;
        a.text = name(p.workspace, actorId) + " " + text;
        a.time = System.currentTimeMillis();
        p.feed.add(0, a);
    }

    /** "2024-05-06", "2024-5-6" or milliseconds; the day's start in the server's time zone. */
    private static long date(String value, String what) {
        if (empty(value)) {
            throw new ApiError(400, "请选择" + what);
        }
        String v = value.trim();
        if (v.matches("\\d{9,}")) {
            return Long.parseLong(v);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d", Locale.ROOT);
        f.setLenient(false);
        try {
            return f.parse(v).getTime();
        } catch (ParseException e) {
            throw new ApiError(400, what + "格式不正确");
        }
    }

    private static int priority(JsonElement e) {
        int v;
        try {
            v = e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            v = 0;
        }
        if (v < 1 || v > 3) {
            throw new ApiError(400, "问题等级不正确");
        }
        return v;
    }

    private static int status(JsonElement e) {
        int v;
        try {
            v = e == null || e.isJsonNull() ? -1 : e.getAsInt();
        } catch (RuntimeException ex) {
            v = -1;
        }
        if (v < 0 || v >= PHASES.length) {
            throw new ApiError(400, "问题状态不正确");
        }
        return v;
    }

    private static boolean privacy(JsonElement e) {
        try {
            int v = e == null || e.isJsonNull() ? -1 : e.getAsInt();
            if (v == 0 || v == 1) {
                return v == 1;
            }
        } catch (RuntimeException ex) {
            // below
        }
        throw new ApiError(400, "问题权限不正确");
    }

    private String checkedMember(String ws, String userId) {
        if (empty(userId) || members.nameOf(ws, userId) == null) {
            throw new ApiError(400, "所选人员不是项目成员");
        }
        return userId;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject result(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("result", value);
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized Reply create(Req req) {
        Store.User u = members.auth(req);
        String ws = req.var("ws");
        JsonObject body = req.body();
        String sceneId = text(body, "sceneId");
        if (empty(sceneId) || BlueprintApi.of(server).sceneName(ws, sceneId) == null) {
            throw new ApiError(404, "图纸不存在");
        }
        JsonElement m = body.get("meta");
        if (m == null || !m.isJsonObject()) {
            throw new ApiError(400, "请求数据格式错误");
        }
        JsonObject meta = m.getAsJsonObject();
        String description = text(meta, "description");
        if (empty(description)) {
            throw new ApiError(400, "问题描述不能为空");
        }
        description = description.trim();
        if (description.length() > DESCRIPTION_MAX) {
            throw new ApiError(400, "问题描述不能超过" + DESCRIPTION_MAX + "个字");
        }
        Problem p = new Problem();
        p.workspace = ws;
        p.sceneId = sceneId;
        p.description = description;
        p.creator = u.id;
        p.createTime = System.currentTimeMillis();
        long start = date(text(meta, "createTime"), "创建日期");
        p.endTime = date(text(meta, "endTime"), "截止日期");
        if (p.endTime < start) {
            throw new ApiError(400, "截止日期不能早于创建日期");
        }
        p.priority = priority(meta.get("priority"));
        p.status = status(meta.get("status"));
        p.privacy = privacy(meta.get("privacy"));
        JsonElement a = meta.get("coordinateAxis");
        if (a == null || !a.isJsonObject()) {
            throw new ApiError(400, "请在图纸上选择问题的位置");
        }
        try {
            JsonObject axis = a.getAsJsonObject();
            p.page = axis.get("page").getAsInt();
            p.x = axis.get("x").getAsDouble();
            p.y = axis.get("y").getAsDouble();
        } catch (RuntimeException e) {
            throw new ApiError(400, "问题位置不正确");
        }
        if (p.page < 0) {
            throw new ApiError(400, "问题位置不正确");
        }
        JsonElement ex = meta.get("executor");
        if (ex != null && ex.isJsonArray()) {
            for (JsonElement e : ex.getAsJsonArray()) {
                String id = e.isJsonObject() ? text(e.getAsJsonObject(), "userId") : null;
                id = checkedMember(ws, id);
                if (!p.executors.contains(id)) {
                    p.executors.add(id);
                }
            }
        }
        p.id = "p" + (++next);
        problems.put(p.id, p);
        log(p, u.id, "创建了问题：" + p.description);
        if (!p.executors.isEmpty()) {
            members.remember(ws, u.id, p.executors);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        return Reply.ok(o);
    }

    private synchronized Reply list(Req req) {
        Store.User u = members.auth(req);
        String ws = req.var("ws");
        String scene = req.q("sceneId");
        String after = req.q("startProblemId");
        int size = DEFAULT_PAGE;
        if (!empty(req.q("pageSize"))) {
            try {
                size = Integer.parseInt(req.q("pageSize").trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "分页参数不正确");
            }
        }
        List<Problem> all = new ArrayList<>();
        for (Problem p : problems.values()) {
            if (p.workspace.equals(ws) && (empty(scene) || p.sceneId.equals(scene.trim())) && visible(p, u.id)) {
                all.add(0, p);
            }
        }
        JsonArray items = new JsonArray();
        boolean started = empty(after);
        for (Problem p : all) {
            if (!started) {
                started = p.id.equals(after.trim());
                continue;
            }
            if (items.size() >= size) {
                break;
            }
            items.add(listRow(p));
        }
        JsonObject o = new JsonObject();
        o.add("problemlist", items);
        return Reply.ok(o);
    }

    private synchronized Reply detail(Req req) {
        Store.User u = members.auth(req);
        return Reply.ok(detailRow(problem(req, u)));
    }

    private synchronized Reply delete(Req req) {
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        Store.Workspace w = store.workspace(p.workspace);
        if (!p.creator.equals(u.id) && (w == null || !u.id.equals(w.creator))) {
            throw new ApiError(403, "只有问题的创建人可以删除问题");
        }
        problems.remove(p.id);
        return Reply.ok(result("success"));
    }

    private synchronized Reply picture(Req req) {
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        for (Picture pic : p.pictures) {
            if (pic.id.equals(req.var("rid"))) {
                return Reply.bytes(req, pic.data, contentType(pic.name));
            }
        }
        throw new ApiError(404, "图片不存在");
    }

    private synchronized Reply deletePicture(Req req) {
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        for (Picture pic : p.pictures) {
            if (pic.id.equals(req.var("rid"))) {
                p.pictures.remove(pic);
                log(p, u.id, "删除了图片 " + pic.name);
                return Reply.ok(result("success"));
            }
        }
        throw new ApiError(404, "图片不存在");
    }

    /** One field a request: priority, phaseId, privacy or expireTime (ProblemBasicActivity.editTask). */
    private synchronized Reply edit(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        JsonObject body = req.body();
        if (body.has("priority")) {
            p.priority = priority(body.get("priority"));
            log(p, u.id, "将问题等级改为 " + PRIORITIES[p.priority]);
        } else if (body.has("phaseId")) {
            p.status = status(body.get("phaseId"));
            log(p, u.id, "将问题状态改为 " + PHASES[p.status]);
        } else if (body.has("privacy")) {
            p.privacy = privacy(body.get("privacy"));
            log(p, u.id, "将问题设为" + (p.privacy ? "私有" : "公开"));
        } else if (body.has("expireTime")) {
            long end = date(text(body, "expireTime"), "截止日期");
            if (end < dayStart(p.createTime)) {
                throw new ApiError(400, "截止日期不能早于创建日期");
            }
            p.endTime = end;
            log(p, u.id, "将截止日期改为 " + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(end));
        } else {
            throw new ApiError(400, "没有要修改的内容");
        }
        JsonObject o = base(p);
        JsonObject phase = new JsonObject();
        phase.addProperty("id", String.valueOf(p.status));
        phase.addProperty("name", PHASES[p.status]);
        o.add("phase", phase);
        return Reply.ok(o);
    }

    private static long dayStart(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        try {
            return f.parse(f.format(time)).getTime();
        } catch (ParseException e) {
            return time;
        }
    }

    private synchronized Reply feed(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        JsonArray list = new JsonArray();
        for (Activity a : p.feed) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("activityName", "problem");
            o.addProperty("activityType", "problem");
            o.addProperty("actorId", a.actor);
            o.addProperty("actorName", name(p.workspace, a.actor));
            o.addProperty("receivers", "");
            JsonObject item = new JsonObject();
            item.addProperty("itemId", p.id);
            item.addProperty("itemName", p.description);
            item.addProperty("itemType", "problem");
            o.add("item", item);
            o.addProperty("displayContent", a.text);
            o.addProperty("plainDisplayContent", a.text);
            o.addProperty("publishTime", String.valueOf(a.time));
            o.addProperty("createTime", String.valueOf(a.time));
            list.add(o);
        }
        return Reply.ok(list);
    }

    private JsonObject commentRow(Problem p, Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("content", c.content);
        o.addProperty("createTime", String.valueOf(c.createTime));
        o.add("creator", user(p.workspace, c.creator));
        return o;
    }

    private synchronized Reply comments(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        int size = DEFAULT_PAGE;
        int page = 1;
        try {
            if (!empty(req.q("pageCount"))) {
                size = Integer.parseInt(req.q("pageCount").trim());
            }
            if (!empty(req.q("page"))) {
                page = Integer.parseInt(req.q("page").trim());
            }
        } catch (NumberFormatException e) {
            throw new ApiError(400, "分页参数不正确");
        }
        if (size < 1 || page < 1) {
            throw new ApiError(400, "分页参数不正确");
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < p.comments.size() && list.size() < size; i++) {
            list.add(commentRow(p, p.comments.get(i)));
        }
        return Reply.ok(list);
    }

    private synchronized Reply comment(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        String content = text(req.body(), "content");
        if (empty(content)) {
            throw new ApiError(400, "评论内容不能为空");
        }
        Comment c = new Comment();
        c.id = p.id + "-c" + (p.comments.size() + 1);
        c.content = content.trim();
        c.creator = u.id;
        c.createTime = System.currentTimeMillis();
        p.comments.add(0, c);
        log(p, u.id, "发表了评论：" + c.content);
        return Reply.ok(commentRow(p, c));
    }

    private synchronized Reply addExecutors(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        JsonElement body = req.body().get("json");
        if (body == null || !body.isJsonArray() || body.getAsJsonArray().size() == 0) {
            throw new ApiError(400, "请选择执行人");
        }
        List<String> wanted = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray()) {
            wanted.add(checkedMember(p.workspace, e.isJsonObject() ? text(e.getAsJsonObject(), "userId") : null));
        }
        JsonArray added = new JsonArray();
        for (String id : wanted) {
            if (!p.executors.contains(id)) {
                p.executors.add(id);
                added.add(user(p.workspace, id));
                log(p, u.id, "添加了执行人 " + name(p.workspace, id));
            }
        }
        members.remember(p.workspace, u.id, wanted);
        return Reply.ok(added);
    }

    private synchronized Reply deleteExecutor(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        String id = req.var("uid");
        if (!p.executors.remove(id)) {
            throw new ApiError(404, "该成员不是问题的执行人");
        }
        log(p, u.id, "移除了执行人 " + name(p.workspace, id));
        return Reply.ok(result("success"));
    }

    private synchronized Reply upload(Req req) {
        if (!isProblemId(req.var("pid"))) {
            return null;
        }
        Store.User u = members.auth(req);
        Problem p = problem(req, u);
        if (p.pictures.size() >= PICTURES_MAX) {
            throw new ApiError(400, "每个问题最多" + PICTURES_MAX + "张图片");
        }
        byte[][] part = filePart(req);
        if (part == null || part[1].length == 0) {
            throw new ApiError(400, "请选择要上传的图片");
        }
        String name = req.q("filename");
        if (empty(name)) {
            name = new String(part[0], StandardCharsets.UTF_8);
        }
        if (empty(name)) {
            throw new ApiError(400, "文件名不能为空");
        }
        String size = req.q("size");
        if (!empty(size) && !size.trim().equals(String.valueOf(part[1].length))) {
            throw new ApiError(400, "图片上传不完整");
        }
        Picture pic = new Picture();
        pic.id = p.id + "-r" + (++next);
        pic.name = name.trim();
        pic.data = part[1];
        pic.creator = u.id;
        pic.createTime = System.currentTimeMillis();
        p.pictures.add(pic);
        log(p, u.id, "上传了图片 " + pic.name);
        return Reply.ok(pictureRow(p, pic));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".bmp")) {
            return "image/bmp";
        }
        return "image/jpeg";
    }

    /** {file name, bytes} of the first part with a filename of a multipart body, else of the whole body. */
    private static byte[][] filePart(Req req) {
        String ct = req.contentType;
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || b < 0) {
            return req.rawBody.length == 0 ? null : new byte[][]{new byte[0], req.rawBody};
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
            int f = head.indexOf("filename=\"");
            if (f >= 0) {
                String name = head.substring(f + 10, Math.max(f + 10, head.indexOf('"', f + 10)));
                return new byte[][]{name.getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(body, headEnd + 4, end)};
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
