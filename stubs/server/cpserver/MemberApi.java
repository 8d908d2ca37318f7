/*
 * Member and department endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * Each workspace has a department tree and its members with their department (members-seed.json,
 * read here: the app has no job that makes departments or adds members). A member is either an
 * account of the Store (its name follows the account) or a person of that seed, who has no log-in.
 * The asking account is always listed in its own workspace (without a department when the seed
 * places it in none).
 *
 * Shapes follow the app's parsers (server-api.md C7-C14), all enveloped:
 * members list / search / by department -> data.memberList.items (bean User, UserBean and
 * DeparmentUserBean read userId, displayName), department children -> data.departmentList
 * (bean DepartmentBean: id, name, childDepartmentNum), member detail -> data.member, basic info ->
 * data [..], recent picks -> data [{id, name}]. Recent picks are the members that a user last added
 * to a task or a step (TaskApi calls remember), newest first. The member detail carries extendsData
 * (hasSignName from the signature endpoints, isWorkspaceCreator, isWorkspaceAdmin, departRole).
 *
 * The older members tab reads GET /workspace/{ws}/group/@all/member (C2): a bare array of
 * {memberId, realName, groupId, workspaceId, avatarPath[], memberStatus, role, email, mobile,
 * creator{id, accountName, displayName}, createTime}. Avatars (A10, account host)
 * GET /avatar/show/{userId}/{size} are drawn here: a square PNG of that size in a colour of the user.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class MemberApi {

    /** How many recent picks a user keeps per workspace. */
    private static final int HISTORY_SIZE = 10;

    private static final Map<StubServer, MemberApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    static final class Department {
        String id;
        String workspace;
        String parentId = "";
        String name;
    }

    /** A person of the seed who is not an account. */
    static final class Person {
        String id;
        String fullname = "";
        String mobile = "";
        String email = "";
    }

    static final class Membership {
        String workspace;
        String user;
        String departmentId = "";
        String title = "";
    }

    /** Shape of members-seed.json. */
    private static final class Seed {
        List<Department> departments = new ArrayList<>();
        List<Person> people = new ArrayList<>();
        List<Membership> members = new ArrayList<>();
    }

    private final StubServer server;
    private final Store store;
    private final Map<String, Department> departments = new LinkedHashMap<>();
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final List<Membership> members = new ArrayList<>();
    /** "ws|userId" -> the user ids picked, newest first. */
    private final Map<String, LinkedList<String>> history = new LinkedHashMap<>();

    private MemberApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        try (InputStream in = StubServer.class.getResourceAsStream("members-seed.json")) {
            if (in == null) {
                throw new IOException("members-seed.json not found next to cpserver.StubServer");
            }
            Seed seed = StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            for (Department d : seed.departments) {
                departments.put(d.id, d);
            }
            for (Person p : seed.people) {
                people.put(p.id, p);
            }
            members.addAll(seed.members);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(StubServer s) {
        MemberApi m = new MemberApi(s);
        BY_SERVER.put(s, m);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/members", m::members);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/members/history", m::recent);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/members/basicinfo", m::basicInfo);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/members/item/{uid}", m::member);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/depts/item/{id}/children", m::children);
        s.route("GET", "/workspace/{ws}/group/@all/member", m::allMembers);
        s.route("GET", "/avatar/show/{uid}/{size}", m::avatar);
    }

    /** The member endpoints of this server (for the task endpoints, which add members to tasks). */
    static MemberApi of(StubServer s) {
        return BY_SERVER.get(s);
    }

    // ---------------------------------------------------------------- for the other endpoint families

    /** The display name of a member of the workspace, or null when the user is not one. */
    synchronized String nameOf(String ws, String userId) {
        if (!isMember(ws, userId)) {
            return null;
        }
        return fullname(userId);
    }

    /** Records that the user picked these members in the workspace (the picker's recent list). */
    synchronized void remember(String ws, String pickerId, List<String> pickedIds) {
        LinkedList<String> list = history.computeIfAbsent(ws + "|" + pickerId, k -> new LinkedList<>());
        for (String id : pickedIds) {
            list.remove(id);
            list.addFirst(id);
        }
        while (list.size() > HISTORY_SIZE) {
            list.removeLast();
        }
    }

    /** The token's user, who must be a member of the path's workspace. */
    Store.User auth(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        Store.Workspace w = store.workspace(req.var("ws"));
        if (w == null) {
            throw new ApiError(404, "项目不存在");
        }
        if (!store.isMember(w.id, u.id)) {
            throw new ApiError(403, "您不是该项目的成员");
        }
        return u;
    }

    // ---------------------------------------------------------------- state

    private boolean isMember(String ws, String userId) {
        if (userId == null) {
            return false;
        }
        for (Membership m : members) {
            if (m.workspace.equals(ws) && m.user.equals(userId)) {
                return true;
            }
        }
        return store.isMember(ws, userId);
    }

    private String fullname(String userId) {
        Store.User u = store.user(userId);
        if (u != null) {
            return u.fullname;
        }
        Person p = people.get(userId);
        return p != null ? p.fullname : "";
    }

    /** The workspace's members: those of the seed, then the accounts of the workspace not in it. */
    private List<Membership> membersOf(String ws, Store.User caller) {
        List<Membership> list = new ArrayList<>();
        for (Membership m : members) {
            if (m.workspace.equals(ws) && (store.user(m.user) != null || people.containsKey(m.user))) {
                list.add(m);
            }
        }
        boolean listed = false;
        for (Membership m : list) {
            listed |= m.user.equals(caller.id);
        }
        if (!listed) {
            Membership m = new Membership();
            m.workspace = ws;
            m.user = caller.id;
            list.add(m);
        }
        return list;
    }

    private Membership membership(String ws, String userId, Store.User caller) {
        for (Membership m : membersOf(ws, caller)) {
            if (m.user.equals(userId)) {
                return m;
            }
        }
        return null;
    }

    private Department department(String ws, String id) {
        Department d = departments.get(id);
        return d != null && d.workspace.equals(ws) ? d : null;
    }

    private List<Department> childrenOf(String ws, String parentId) {
        List<Department> list = new ArrayList<>();
        for (Department d : departments.values()) {
            if (d.workspace.equals(ws) && d.parentId.equals(parentId)) {
                list.add(d);
            }
        }
        return list;
    }

    /** The department and, when recursive, all departments under it. */
    private List<String> subtree(String ws, String id, boolean recursive) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        for (int i = 0; recursive && i < ids.size(); i++) {
            for (Department d : childrenOf(ws, ids.get(i))) {
                ids.add(d.id);
            }
        }
        return ids;
    }

    /** The ancestors of a department from the top, the department itself last. */
    private List<Department> path(String ws, String departmentId) {
        List<Department> list = new ArrayList<>();
        Department d = department(ws, departmentId);
        while (d != null && !list.contains(d)) {
            list.add(0, d);
            d = department(ws, d.parentId);
        }
        return list;
    }

    // ---------------------------------------------------------------- shapes

    /** A member row with the fields of beans User, UserBean and DeparmentUserBean. */
    private JsonObject row(Membership m) {
        Store.Workspace w = store.workspace(m.workspace);
        Store.User account = store.user(m.user);
        Person person = people.get(m.user);
        boolean creator = w != null && m.user.equals(w.creator);
        Department d = department(m.workspace, m.departmentId);
        JsonObject o = new JsonObject();
        o.addProperty("userId", m.user);
        o.addProperty("displayName", fullname(m.user));
        o.addProperty("email", account != null ? account.email : person.email);
        o.addProperty("mobile", account != null ? account.mobile : person.mobile);
        o.addProperty("workspaceId", m.workspace);
        o.addProperty("role", creator ? 1 : 3);
        o.addProperty("creator", creator);
        o.addProperty("creatorOrAdmin", creator);
        o.addProperty("status", 1);
        o.addProperty("title", m.title == null ? "" : m.title);
        o.addProperty("departmentId", d != null ? d.id : "");
        o.addProperty("departmentName", d != null ? d.name : "");
        o.addProperty("hideEmail", false);
        o.addProperty("hideMobile", false);
        return o;
    }

    private JsonObject departmentRow(Department d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("name", d.name);
        o.addProperty("childDepartmentNum", childrenOf(d.workspace, d.id).size());
        return o;
    }

    private static boolean matches(JsonObject row, String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        for (String f : new String[]{"displayName", "mobile", "email"}) {
            if (row.get(f).getAsString().toLowerCase(Locale.ROOT).contains(k)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * The workspace's members (C7, C12), searched by keywords (name, phone, e-mail), or a
     * department's own members (C8), with the departments under it when recursive=1 (C9).
     * Ordered by role, then name.
     */
    private synchronized Reply members(Req req) {
        Store.User u = auth(req);
        String ws = req.var("ws");
        String keywords = req.q("keywords");
        String departmentId = req.q("departmentId");
        List<String> inDepartments = null;
        if (departmentId != null && !departmentId.isEmpty()) {
            if (department(ws, departmentId) == null) {
                throw new ApiError(404, "部门不存在");
            }
            inDepartments = subtree(ws, departmentId, "1".equals(req.q("recursive")));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Membership m : membersOf(ws, u)) {
            if (inDepartments != null && !inDepartments.contains(m.departmentId)) {
                continue;
            }
            JsonObject row = row(m);
            if (keywords != null && !keywords.trim().isEmpty() && !matches(row, keywords.trim())) {
                continue;
            }
            rows.add(row);
        }
        rows.sort((a, b) -> {
            int c = Integer.compare(a.get("role").getAsInt(), b.get("role").getAsInt());
            return c != 0 ? c : a.get("displayName").getAsString().compareTo(b.get("displayName").getAsString());
        });
        JsonArray items = new JsonArray();
        rows.forEach(items::add);
        JsonObject memberList = new JsonObject();
        memberList.addProperty("total", items.size());
        memberList.add("items", items);
        JsonObject o = new JsonObject();
        o.add("memberList", memberList);
        return Reply.envelope(o);
    }

    /** C13: the members the user last picked in this workspace, who are still members. */
    private synchronized Reply recent(Req req) {
        Store.User u = auth(req);
        String ws = req.var("ws");
        JsonArray list = new JsonArray();
        for (String id : history.getOrDefault(ws + "|" + u.id, new LinkedList<>())) {
            if (membership(ws, id, u) != null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("name", fullname(id));
                list.add(o);
            }
        }
        return Reply.envelope(list);
    }

    /** C14: memberIds=a,b -> the rows of those who are members. */
    private synchronized Reply basicInfo(Req req) {
        Store.User u = auth(req);
        String ids = req.q("memberIds");
        if (ids == null || ids.trim().isEmpty()) {
            throw new ApiError(400, "请指定成员");
        }
        JsonArray list = new JsonArray();
        for (String id : ids.split(",")) {
            Membership m = membership(req.var("ws"), id.trim(), u);
            if (m != null) {
                list.add(row(m));
            }
        }
        return Reply.envelope(list);
    }

    /** C11: one member, with the department's ancestors (top first). */
    private synchronized Reply member(Req req) {
        Store.User u = auth(req);
        String ws = req.var("ws");
        Membership m = membership(ws, req.var("uid"), u);
        if (m == null) {
            throw new ApiError(404, "成员不存在");
        }
        JsonObject row = row(m);
        JsonArray ancestors = new JsonArray();
        for (Department d : path(ws, m.departmentId)) {
            JsonObject a = new JsonObject();
            a.addProperty("id", d.id);
            a.addProperty("name", d.name);
            ancestors.add(a);
        }
        row.add("departmentAncestors", ancestors);
        Store.Workspace w = store.workspace(ws);
        boolean creator = w != null && m.user.equals(w.creator);
        JsonObject extendsData = new JsonObject();
        extendsData.addProperty("hasSignName", SignApi.hasSign(server, m.user));
        extendsData.addProperty("isWorkspaceCreator", creator);
        extendsData.addProperty("isWorkspaceAdmin", creator);
        extendsData.add("departRole", new JsonArray());
        row.add("extendsData", extendsData);
        JsonObject o = new JsonObject();
        o.add("member", row);
        return Reply.envelope(o);
    }

    /** C10: the departments right under a department; the workspace's id names the top. */
    private synchronized Reply children(Req req) {
        auth(req);
        String ws = req.var("ws");
        String id = req.var("id");
        String parent;
        if (id.equals(ws)) {
            parent = "";
        } else if (department(ws, id) != null) {
            parent = id;
        } else {
            throw new ApiError(404, "部门不存在");
        }
        JsonArray list = new JsonArray();
        for (Department d : childrenOf(ws, parent)) {
            list.add(departmentRow(d));
        }
        JsonObject o = new JsonObject();
        o.add("departmentList", list);
        return Reply.envelope(o);
    }

    /** C2: all members of the workspace, as the members tab reads them (bare array). */
    private synchronized Reply allMembers(Req req) {
        Store.User u = auth(req);
        String ws = req.var("ws");
        Store.Workspace w = store.workspace(ws);
        Store.User creator = store.user(w.creator);
        JsonArray list = new JsonArray();
        for (Membership m : membersOf(ws, u)) {
            JsonObject row = row(m);
            JsonObject o = new JsonObject();
            o.addProperty("memberId", m.user);
            o.addProperty("realName", row.get("displayName").getAsString());
            o.addProperty("groupId", row.get("departmentId").getAsString());
            o.addProperty("workspaceId", ws);
            JsonArray avatars = new JsonArray();
            avatars.add(server.url() + "/avatar/show/" + m.user + "/48");
            avatars.add(server.url() + "/avatar/show/" + m.user + "/120");
            o.add("avatarPath", avatars);
            o.addProperty("memberStatus", "1");
            o.addProperty("role", row.get("role").getAsString());
            o.addProperty("email", row.get("email").getAsString());
            o.addProperty("mobile", row.get("mobile").getAsString());
            JsonObject c = new JsonObject();
            c.addProperty("id", w.creator);
            c.addProperty("accountName", creator != null ? creator.username : "");
            c.addProperty("displayName", creator != null ? creator.fullname : "");
            o.add("creator", c);
            o.addProperty("createTime", String.valueOf(w.createTime));
            list.add(o);
        }
        return Reply.ok(list);
    }

    /** A10: the avatar of an account or seed person, a square PNG of the asked size in the user's colour. */
    private Reply avatar(Req req) throws IOException {
        String id = req.var("uid");
        if (store.user(id) == null && !people.containsKey(id)) {
            throw new ApiError(404, "用户不存在");
        }
        int size;
        try {
            size = Integer.parseInt(req.var("size"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "头像尺寸不正确");
        }
        if (size < 16 || size > 512) {
            throw new ApiError(400, "头像尺寸不正确");
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (id.hashCode() & 0xBFBFBF);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
