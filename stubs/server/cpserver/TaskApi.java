/*
 * Task endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * Tasks kept in memory per workspace (server-api.md D2, D9, D11, D12), read by service/TaskService
 * (raw, "data" of the envelope) and by the member pickers (OkHttpUtils, the envelope unwrapped):
 * a new task (D2) is a draft with one step; members of the workspace are added to the task as
 * executors (type 1) or copy users (type 2) (D12), or to a step with a user type (D9); the task's
 * users (D11) are both. Whoever adds members has them in their recent picks (MemberApi).
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class TaskApi {

    /** Description length the app allows (TaskCreateActivity.WORD_LENGTH). */
    private static final int DESCRIPTION_MAX = 100;
    /** Names of the task types the app sends when none is chosen. */
    private static final Map<String, String> FLOW_NAMES = new LinkedHashMap<>();

    static {
        FLOW_NAMES.put("normalTask", "普通任务");
    }

    /** One user of a task or step: 1 executor, 2 copy user. */
    static final class TaskUser {
        final String userId;
        final int type;
        boolean executed;

        TaskUser(String userId, int type) {
            this.userId = userId;
            this.type = type;
        }
    }

    static final class Step {
        final String id;
        final String name;
        final List<TaskUser> users = new ArrayList<>();

        Step(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Task {
        String id;
        String workspace;
        String description;
        String originFlowId;
        int visibility;
        String estimatedEndTime = "";
        /** 1 draft, 2 running, 4 done, 32 stopped (bean TaskInfoBean). */
        int status = 1;
        String creator;
        long createTime;
        final List<Step> steps = new ArrayList<>();
        final List<TaskUser> users = new ArrayList<>();
    }

    private final Store store;
    private final MemberApi members;
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private int next = 0;

    private TaskApi(StubServer server) {
        this.store = server.store;
        this.members = MemberApi.of(server);
    }

    static void register(StubServer s) {
        TaskApi t = new TaskApi(s);
        s.route("POST", "/coqui/v2016/{ws}/task", t::create);
        s.route("GET", "/coqui/v2016/{ws}/task/{tid}/users/all/list", t::users);
        s.route("POST", "/coqui/v2016/{ws}/task/{tid}/users", t::addUsers);
        s.route("POST", "/coqui/v2016/{ws}/task/{tid}/phase/{pid}/user", t::addStepUsers);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private Task task(Req req) {
        Task t = tasks.get(req.var("tid"));
        if (t == null || !t.workspace.equals(req.var("ws"))) {
            throw new ApiError(404, "任务不存在");
        }
        return t;
    }

    /** The user type of a request: 1 executor or 2 copy user. */
    private static int userType(JsonElement e) {
        int type;
        try {
            type = e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            type = 0;
        }
        if (type != 1 && type != 2) {
            throw new ApiError(400, "人员类型不正确");
        }
        return type;
    }

    private String checkedMember(String ws, String userId) {
        if (empty(userId) || members.nameOf(ws, userId) == null) {
            throw new ApiError(400, "所选人员不是项目成员");
        }
        return userId;
    }

    /** Adds the user unless already there with this type; true when added. */
    private static boolean add(List<TaskUser> list, String userId, int type) {
        for (TaskUser u : list) {
            if (u.userId.equals(userId) && u.type == type) {
                return false;
            }
        }
        list.add(new TaskUser(userId, type));
        return true;
    }

    /** A user row as bean TaskInfoUserDetailBean reads it. */
    private JsonObject userRow(String ws, TaskUser u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        String name = members.nameOf(ws, u.userId);
        o.addProperty("userName", name == null ? "" : name);
        o.addProperty("type", u.type);
        o.addProperty("excuted", u.executed);
        return o;
    }

    /** The task as bean TaskInfoBean reads it. */
    private JsonObject taskRow(Task t) {
        Store.User creator = store.user(t.creator);
        Step current = t.steps.get(0);
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("description", t.description);
        o.addProperty("status", t.status);
        o.addProperty("visibility", t.visibility);
        o.addProperty("estimatedEndTime", t.estimatedEndTime);
        o.addProperty("creatorId", t.creator);
        o.addProperty("creatorName", creator != null ? creator.fullname : "");
        o.addProperty("originFlowId", t.originFlowId);
        o.addProperty("originFlowName", FLOW_NAMES.getOrDefault(t.originFlowId, t.originFlowId));
        o.addProperty("currentPhaseId", current.id);
        o.addProperty("currentPhaseName", current.name);
        o.addProperty("currentStepId", current.id);
        o.addProperty("createTime", t.createTime);
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    /** D2: {originFlowId, description, visibility, estimatedEndTime?} -> data.task, a draft. */
    private synchronized Reply create(Req req) {
        Store.User u = members.auth(req);
        String description = req.field("description");
        if (empty(description)) {
            throw new ApiError(400, "请输入任务描述");
        }
        if (description.length() > DESCRIPTION_MAX) {
            throw new ApiError(400, "任务描述不能超过" + DESCRIPTION_MAX + "个字");
        }
        String visibility = req.field("visibility");
        Task t = new Task();
        t.id = "t" + (++next);
        t.workspace = req.var("ws");
        t.description = description;
        t.originFlowId = empty(req.field("originFlowId")) ? "normalTask" : req.field("originFlowId");
        t.visibility = "2".equals(visibility) ? 2 : 1;
        String end = req.field("estimatedEndTime");
        t.estimatedEndTime = empty(end) ? "" : end;
        t.creator = u.id;
        t.createTime = System.currentTimeMillis();
        t.steps.add(new Step(t.id + "-s1", "执行"));
        tasks.put(t.id, t);
        JsonObject o = new JsonObject();
        o.add("task", taskRow(t));
        return Reply.envelope(o);
    }

    /** D11: data.taskUsers, the task's users and those of its steps (one row per user and type). */
    private synchronized Reply users(Req req) {
        members.auth(req);
        Task t = task(req);
        List<TaskUser> all = new ArrayList<>(t.users);
        for (Step s : t.steps) {
            for (TaskUser su : s.users) {
                boolean listed = false;
                for (TaskUser tu : all) {
                    listed |= tu.userId.equals(su.userId) && tu.type == su.type;
                }
                if (!listed) {
                    all.add(su);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (TaskUser tu : all) {
            list.add(userRow(t.workspace, tu));
        }
        JsonObject o = new JsonObject();
        o.add("taskUsers", list);
        return Reply.envelope(o);
    }

    /** D12: [{userId, type, organization}] -> data.newUsers, those not yet on the task. */
    private synchronized Reply addUsers(Req req) {
        Store.User u = members.auth(req);
        Task t = task(req);
        JsonElement body = req.body().get("json");
        if (body == null || !body.isJsonArray() || body.getAsJsonArray().size() == 0) {
            throw new ApiError(400, "请选择人员");
        }
        List<TaskUser> wanted = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw new ApiError(400, "请求数据格式错误");
            }
            JsonObject o = e.getAsJsonObject();
            String userId = o.has("userId") && !o.get("userId").isJsonNull() ? o.get("userId").getAsString() : null;
            wanted.add(new TaskUser(checkedMember(t.workspace, userId), userType(o.get("type"))));
        }
        JsonArray added = new JsonArray();
        List<String> picked = new ArrayList<>();
        for (TaskUser w : wanted) {
            if (add(t.users, w.userId, w.type)) {
                added.add(userRow(t.workspace, w));
            }
            picked.add(w.userId);
        }
        members.remember(t.workspace, u.id, picked);
        JsonObject o = new JsonObject();
        o.add("newUsers", added);
        return Reply.envelope(o);
    }

    /** D9: {userIds:[..], userType} -> data, the ids added to the step. */
    private synchronized Reply addStepUsers(Req req) {
        Store.User u = members.auth(req);
        Task t = task(req);
        Step step = null;
        for (Step s : t.steps) {
            if (s.id.equals(req.var("pid"))) {
                step = s;
            }
        }
        if (step == null) {
            throw new ApiError(404, "任务步骤不存在");
        }
        JsonElement ids = req.body().get("userIds");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new ApiError(400, "请选择人员");
        }
        int type = userType(req.body().get("userType"));
        List<String> picked = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            picked.add(checkedMember(t.workspace, e.isJsonNull() ? null : e.getAsString()));
        }
        JsonArray added = new JsonArray();
        for (String id : picked) {
            if (add(step.users, id, type)) {
                added.add(id);
            }
        }
        members.remember(t.workspace, u.id, picked);
        return Reply.envelope(added);
    }
}
