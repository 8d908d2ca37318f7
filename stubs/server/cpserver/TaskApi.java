/*
 * Task endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * Tasks kept in memory per workspace (server-api.md family D), read by service/TaskService (raw,
 * "data" of the envelope, or "msg" at the top) and by the member pickers (OkHttpUtils, the envelope
 * unwrapped). A task has the steps (phases) of its type; the task types are a fixed tree
 * (tasks-seed.json: the app has no job that makes them). A new task (D2) is a draft of the plain
 * type with one step, its creator as that step's executor; its type (which rebuilds the steps),
 * description, deadline and visibility are edited (D4); it is published (D6 actPublish) when every
 * step has an executor. Actions move a running task through its steps: the executors of the
 * current step pass it (when all have, the next step starts; after the last the task is done),
 * reject it to the previous or the first step, transfer their part to another member; the
 * creator terminates it, or archives it once done. The progress (D7) is the log of the steps
 * with their state and users. Members of the workspace are added to the task as executors
 * (type 1) or copy users (type 2) (D12, removed with D13), or to a step with a user type (D9,
 * removed with D10); the task's users (D11) are both. Whoever adds members has them in their
 * recent picks (MemberApi). Drafts are seen by their creator only; a private task by its users,
 * a public one by the whole workspace. The list (D1) has the app's presets and filters, in pages.
 *
 * The executor picker of the task filter browses the workspace's departments ("groups") and their
 * members, or searches both by name (C3-C6; the departments of members-seed.json, read here).
 * Attachments of the steps are AttachmentApi's.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class TaskApi {

    /** Description length the app allows (TaskCreateActivity.WORD_LENGTH). */
    private static final int DESCRIPTION_MAX = 100;
    /** The type a task has when the app names none. */
    private static final String DEFAULT_FLOW = "normalTask";

    // task states (bean TaskBean / TaskInfoBean); 16 is not kept: a running task past its deadline
    static final int DRAFT = 1;
    static final int RUNNING = 2;
    static final int DONE = 4;
    static final int ARCHIVED = 8;
    static final int DELAYED = 16;
    static final int STOPPED = 32;

    // step states in the progress (TaskProceedAdapter): 4 done, 2 current, 16 current and late, 0 not reached
    private static final int STEP_WAITING = 0;
    private static final int STEP_CURRENT = 2;
    private static final int STEP_DONE = 4;

    /** A task type: its steps' names. Type 1 is a plain task, 2 a workflow. */
    private static final class Flow {
        String id;
        String name;
        int type;
        List<String> phases = new ArrayList<>();
    }

    private static final class FlowGroup {
        String id;
        String name;
        List<Flow> flows = new ArrayList<>();
    }

    /** Shape of tasks-seed.json. */
    private static final class TaskSeed {
        List<FlowGroup> flowGroups = new ArrayList<>();
    }

    /** The parts of members-seed.json the executor picker browses. */
    private static final class GroupSeed {
        List<Department> departments = new ArrayList<>();
        List<Membership> members = new ArrayList<>();
    }

    private static final class Department {
        String id;
        String workspace;
        String parentId = "";
        String name;
    }

    private static final class Membership {
        String workspace;
        String user;
        String departmentId = "";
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

    /** One line of a step's log. */
    private static final class Op {
        final String id;
        final String userId;
        final String title;
        final String content;
        final long time = System.currentTimeMillis();

        Op(String id, String userId, String title, String content) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.content = content == null ? "" : content;
        }
    }

    static final class Step {
        final String id;
        final String name;
        final List<TaskUser> users = new ArrayList<>();
        final List<Op> ops = new ArrayList<>();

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
        /** Milliseconds as text, "" when none. */
        String estimatedEndTime = "";
        int status = DRAFT;
        String creator;
        long createTime;
        final List<Step> steps = new ArrayList<>();
        /** The step the task is at (running), or stopped at; after the last one when done. */
        int current;
        final List<TaskUser> users = new ArrayList<>();
        /** The log of the start (created, published) and of the end (archived). */
        final List<Op> startOps = new ArrayList<>();
        final List<Op> endOps = new ArrayList<>();
        /** Who has run an action on the task's steps (the "done by me" list). */
        final Set<String> actedBy = new HashSet<>();
    }

    private final Store store;
    private final MemberApi members;
    private final Map<String, Flow> flows = new LinkedHashMap<>();
    private final List<FlowGroup> flowGroups;
    private final List<Department> departments;
    private final List<Membership> memberships;
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private int next = 0;
    private int nextOp = 0;

    private TaskApi(StubServer server) {
        this.store = server.store;
        this.members = MemberApi.of(server);
        TaskSeed seed = read("tasks-seed.json", TaskSeed.class);
        flowGroups = seed.flowGroups;
        for (FlowGroup g : flowGroups) {
            for (Flow f : g.flows) {
                flows.put(f.id, f);
            }
        }
        GroupSeed groups = read("members-seed.json", GroupSeed.class);
        departments = groups.departments;
        memberships = groups.members;
    }

    private static <T> T read(String name, Class<T> type) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException(name + " not found next to cpserver.StubServer");
            }
            return StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(StubServer s) {
        TaskApi t = new TaskApi(s);
        s.route("POST", "/coqui/v2016/{ws}/task/list", t::list);
        s.route("POST", "/coqui/v2016/{ws}/task", t::create);
        s.route("GET", "/coqui/v2016/{ws}/task/{tid}", t::detail);
        s.route("PUT", "/coqui/v2016/{ws}/task/{tid}", t::edit);
        s.route("DELETE", "/coqui/v2016/{ws}/task/{tid}", t::delete);
        s.route("POST", "/coqui/v2016/{ws}/task/{tid}/action/{code}", t::action);
        s.route("GET", "/coqui/v2016/{ws}/task/{tid}/progress", t::progress);
        s.route("GET", "/coqui/v2016/{ws}/task/{tid}/users/all/list", t::users);
        s.route("POST", "/coqui/v2016/{ws}/task/{tid}/users", t::addUsers);
        s.route("DELETE", "/coqui/v2016/{ws}/task/{tid}/users/{uid}", t::removeUser);
        s.route("GET", "/coqui/v2016/{ws}/task/{tid}/phase/{pid}/user", t::stepUsers);
        s.route("POST", "/coqui/v2016/{ws}/task/{tid}/phase/{pid}/user", t::addStepUsers);
        s.route("DELETE", "/coqui/v2016/{ws}/task/{tid}/phase/{pid}/user", t::removeStepUsers);
        s.route("GET", "/coqui/v2016/{ws}/flow/dropListWithGroup", t::types);
        s.route("GET", "/workspace/{ws}/group", t::groups);
        s.route("GET", "/workspace/{ws}/group/{gid}/member", t::groupMembers);
        s.route("GET", "/workspace/{ws}/groups/search", t::searchGroups);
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

    /** The task, which the user must be allowed to see. */
    private Task visibleTask(Req req, Store.User u) {
        Task t = task(req);
        if (!visible(t, u.id)) {
            throw new ApiError(403, "您没有查看该任务的权限");
        }
        return t;
    }

    private Step step(Task t, String id) {
        for (Step s : t.steps) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        throw new ApiError(404, "任务步骤不存在");
    }

    private Flow flow(String id) {
        return flows.get(id);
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

    private String name(String ws, String userId) {
        String n = members.nameOf(ws, userId);
        if (n == null) {
            Store.User u = store.user(userId);
            n = u != null ? u.fullname : "";
        }
        return n;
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

    private static boolean has(List<TaskUser> list, String userId, int type) {
        for (TaskUser u : list) {
            if (u.userId.equals(userId) && (type == 0 || u.type == type)) {
                return true;
            }
        }
        return false;
    }

    private Op op(String userId, String title, String content) {
        return new Op("op" + (++nextOp), userId, title, content);
    }

    private static long endMillis(Task t) {
        try {
            return empty(t.estimatedEndTime) ? 0 : Long.parseLong(t.estimatedEndTime);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The state the app is shown: a running task past its deadline is late (16). */
    private static int status(Task t) {
        if (t.status == RUNNING && endMillis(t) > 0 && endMillis(t) < System.currentTimeMillis()) {
            return DELAYED;
        }
        return t.status;
    }

    private static boolean ended(Task t) {
        return t.status == DONE || t.status == ARCHIVED || t.status == STOPPED;
    }

    private static boolean running(Task t) {
        return t.status == RUNNING;
    }

    /** The step the task is at, or null when it is past the last one (done). */
    private static Step currentStep(Task t) {
        return t.current < t.steps.size() ? t.steps.get(t.current) : null;
    }

    /** The step whose ids the app is given as the current phase and step (attachments go there). */
    private static Step shownStep(Task t) {
        Step s = currentStep(t);
        return s != null ? s : t.steps.get(t.steps.size() - 1);
    }

    private static boolean involved(Task t, String userId) {
        if (has(t.users, userId, 0)) {
            return true;
        }
        for (Step s : t.steps) {
            if (has(s.users, userId, 0)) {
                return true;
            }
        }
        return false;
    }

    private boolean visible(Task t, String userId) {
        if (t.creator.equals(userId)) {
            return true;
        }
        if (t.status == DRAFT) {
            return false;
        }
        return t.visibility == 2 || involved(t, userId);
    }

    private boolean isWorkspaceCreator(Task t, String userId) {
        Store.Workspace w = store.workspace(t.workspace);
        return w != null && userId.equals(w.creator);
    }

    /** The creator of the task or of the workspace: they manage its users. */
    private boolean manager(Task t, String userId) {
        return t.creator.equals(userId) || isWorkspaceCreator(t, userId);
    }

    /** An executor of the current step who has not yet passed it. */
    private static boolean pendingExecutor(Task t, String userId) {
        Step s = currentStep(t);
        if (!running(t) || s == null) {
            return false;
        }
        for (TaskUser u : s.users) {
            if (u.type == 1 && u.userId.equals(userId) && !u.executed) {
                return true;
            }
        }
        return false;
    }

    private static boolean currentExecutor(Task t, String userId) {
        Step s = currentStep(t);
        return running(t) && s != null && has(s.users, userId, 1);
    }

    /** Whether the user may change who is on this step: not a step already passed, task not ended. */
    private boolean canChangeStepUsers(Task t, Step s, String userId) {
        if (ended(t)) {
            return false;
        }
        if (running(t) && t.steps.indexOf(s) < t.current) {
            return false;
        }
        return manager(t, userId) || has(s.users, userId, 1);
    }

    private boolean canAddTaskUser(Task t, String userId) {
        return !ended(t) && (manager(t, userId) || currentExecutor(t, userId));
    }

    // ---------------------------------------------------------------- shapes

    /** A user row as bean TaskInfoUserDetailBean reads it. */
    private JsonObject userRow(String ws, TaskUser u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("userName", name(ws, u.userId));
        o.addProperty("type", u.type);
        o.addProperty("excuted", u.executed);
        return o;
    }

    private JsonArray userRows(String ws, List<TaskUser> users) {
        JsonArray a = new JsonArray();
        for (TaskUser u : users) {
            a.add(userRow(ws, u));
        }
        return a;
    }

    /** The task as bean TaskInfoBean reads it. */
    private JsonObject taskRow(Task t) {
        Flow f = flow(t.originFlowId);
        Step shown = shownStep(t);
        String phaseName;
        if (t.status == STOPPED) {
            phaseName = "已终止";
        } else if (t.status == DONE || t.status == ARCHIVED) {
            phaseName = "结束";
        } else {
            phaseName = shown.name;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("description", t.description);
        o.addProperty("status", status(t));
        o.addProperty("type", f != null ? f.type : 1);
        o.addProperty("visibility", t.visibility);
        o.addProperty("estimatedEndTime", t.estimatedEndTime);
        o.addProperty("creatorId", t.creator);
        o.addProperty("creatorName", name(t.workspace, t.creator));
        o.addProperty("originFlowId", t.originFlowId);
        o.addProperty("originFlowName", f != null ? f.name : t.originFlowId);
        o.addProperty("currentPhaseId", shown.id);
        o.addProperty("currentPhaseName", phaseName);
        o.addProperty("currentStepId", shown.id);
        o.addProperty("createTime", t.createTime);
        return o;
    }

    /** A list row as bean TaskBean reads it: executors are the names of the current step's. */
    private JsonObject listRow(Task t) {
        Flow f = flow(t.originFlowId);
        JsonArray executors = new JsonArray();
        for (TaskUser u : shownStep(t).users) {
            if (u.type == 1) {
                executors.add(name(t.workspace, u.userId));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("description", t.description);
        o.addProperty("status", status(t));
        o.addProperty("type", f != null ? f.type : 1);
        o.addProperty("estimatedEndTime", t.estimatedEndTime);
        o.add("executors", executors);
        o.addProperty("creatorName", name(t.workspace, t.creator));
        return o;
    }

    private static JsonObject actionRow(String code, String title, boolean directSubmit, String confirmText) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("title", title);
        o.addProperty("needConfirm", confirmText != null);
        o.addProperty("confirmText", confirmText == null ? "" : confirmText);
        // 0 nothing, 1 reload the task, 3 close the page
        o.addProperty("afterClickType", 3);
        o.addProperty("directSubmit", directSubmit);
        o.add("subActionList", new JsonArray());
        return o;
    }

    /** The actions the user may run on the task now (bean TaskActionBean), in the order shown. */
    private JsonArray actions(Task t, String userId) {
        JsonArray list = new JsonArray();
        if (t.status == DRAFT && t.creator.equals(userId)) {
            list.add(actionRow("actPublish", "发布", true, null));
        }
        if (running(t)) {
            if (pendingExecutor(t, userId)) {
                list.add(actionRow("actPass", "通过", true, "确定通过当前步骤？"));
                if (t.current > 0) {
                    JsonObject reject = actionRow("actReject", "退回", true, null);
                    JsonArray sub = new JsonArray();
                    sub.add(actionRow("actRejectPrestep", "退回上一步", true, "确定退回到上一步？"));
                    if (t.current > 1) {
                        sub.add(actionRow("actRejectFirst", "退回第一步", true, "确定退回到第一步？"));
                    }
                    reject.add("subActionList", sub);
                    list.add(reject);
                }
                list.add(actionRow("actTransfer", "转办", false, "确定把任务转给所选成员？"));
            }
            if (manager(t, userId)) {
                list.add(actionRow("actTermination", "终止", true, "终止后任务不能再执行，确定终止？"));
            }
        }
        if (t.status == DONE && manager(t, userId)) {
            list.add(actionRow("actArchive", "归档", true, "确定归档该任务？"));
        }
        return list;
    }

    private static Set<String> codes(JsonArray actions) {
        Set<String> codes = new HashSet<>();
        for (JsonElement e : actions) {
            JsonObject a = e.getAsJsonObject();
            JsonArray sub = a.getAsJsonArray("subActionList");
            if (sub.size() > 0) {
                codes.addAll(codes(sub));
            } else {
                codes.add(a.get("code").getAsString());
            }
        }
        return codes;
    }

    /** What the user may change on the task (bean TaskUiControlBean). */
    private JsonObject uiControl(Task t, String userId) {
        boolean draft = t.status == DRAFT && t.creator.equals(userId);
        boolean edit = draft || (running(t) && manager(t, userId));
        JsonObject o = new JsonObject();
        o.addProperty("canGuidang", t.status == DONE && manager(t, userId));
        o.addProperty("canDelTask", draft);
        o.addProperty("canEditDescription", edit);
        o.addProperty("canEditTaskType", draft);
        o.addProperty("canEditEstimatedEndTime", edit);
        o.addProperty("canEditVisibility", edit);
        o.addProperty("canShowTaskUser", true);
        o.addProperty("canAddTaskUser", canAddTaskUser(t, userId));
        o.addProperty("canShowAttachment", true);
        o.addProperty("canAddAttachment", draft || currentExecutor(t, userId) || (running(t) && manager(t, userId)));
        o.addProperty("canShowProgress", true);
        o.addProperty("canShowActualTime", false);
        o.addProperty("canShowOption", true);
        o.addProperty("canShowPendingItem", false);
        o.addProperty("canAddPendingItem", false);
        o.addProperty("canShowAnnotation", false);
        o.addProperty("canAddAnnotation", false);
        o.addProperty("canExportPDF", false);
        return o;
    }

    /** The user's part in the task (bean TaskRoleBean). */
    private JsonObject role(Task t, String userId) {
        boolean executed = false;
        for (Step s : t.steps) {
            for (TaskUser u : s.users) {
                executed |= u.type == 1 && u.userId.equals(userId) && u.executed;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("isWorkspaceCreator", isWorkspaceCreator(t, userId));
        o.addProperty("isWorkspaceAdmin", isWorkspaceCreator(t, userId));
        o.addProperty("isTaskUser", involved(t, userId));
        o.addProperty("isTaskCreator", t.creator.equals(userId));
        o.addProperty("isTaskExcutor", currentExecutor(t, userId));
        o.addProperty("isExcuted", executed || t.actedBy.contains(userId));
        o.addProperty("isTaskObserver", isObserver(t, userId));
        return o;
    }

    private static boolean isObserver(Task t, String userId) {
        if (has(t.users, userId, 2)) {
            return true;
        }
        for (Step s : t.steps) {
            if (has(s.users, userId, 2)) {
                return true;
            }
        }
        return false;
    }

    private int stepState(Task t, int index) {
        switch (t.status) {
            case DONE:
            case ARCHIVED:
                return STEP_DONE;
            case RUNNING:
                if (index < t.current) {
                    return STEP_DONE;
                }
                if (index == t.current) {
                    return status(t) == DELAYED ? DELAYED : STEP_CURRENT;
                }
                return STEP_WAITING;
            case STOPPED:
                return index < t.current ? STEP_DONE : STEP_WAITING;
            default:
                return STEP_WAITING;
        }
    }

    private JsonObject opRow(String ws, Op op) {
        JsonObject o = new JsonObject();
        o.addProperty("id", op.id);
        o.addProperty("userName", name(ws, op.userId));
        o.addProperty("opTitle", op.title);
        o.addProperty("content", op.content);
        o.addProperty("opTime", op.time);
        o.addProperty("type", 1);
        o.addProperty("objectData", "");
        return o;
    }

    private JsonObject phaseRow(Task t, String id, String name, int state, List<Op> ops, List<TaskUser> users) {
        JsonArray opRows = new JsonArray();
        for (Op op : ops) {
            opRows.add(opRow(t.workspace, op));
        }
        JsonObject o = new JsonObject();
        o.addProperty("phaseId", id);
        o.addProperty("phaseName", name);
        o.addProperty("state", state);
        o.add("operations", opRows);
        o.add("userList", userRows(t.workspace, users));
        return o;
    }

    /** A reply with the text the app reads at the top ("msg") beside the envelope's data. */
    private static Reply msgReply(String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", "success");
        o.addProperty("msg", msg);
        o.add("data", data);
        return Reply.ok(o);
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---------------------------------------------------------------- task lifecycle

    /** Gives the task the steps of its type; a step keeps the users of the step it replaces. */
    private void buildSteps(Task t, Flow f) {
        List<Step> old = new ArrayList<>(t.steps);
        t.steps.clear();
        for (int i = 0; i < f.phases.size(); i++) {
            Step s = new Step(t.id + "-s" + (i + 1), f.phases.get(i));
            if (i < old.size()) {
                s.users.addAll(old.get(i).users);
            }
            t.steps.add(s);
        }
        if (!has(t.steps.get(0).users, t.creator, 1) && executors(t.steps.get(0)) == 0) {
            t.steps.get(0).users.add(new TaskUser(t.creator, 1));
        }
        t.current = 0;
    }

    private static int executors(Step s) {
        int n = 0;
        for (TaskUser u : s.users) {
            if (u.type == 1) {
                n++;
            }
        }
        return n;
    }

    /** Makes step index the current one; it and the steps after it are to be run again. */
    private static void moveTo(Task t, int index) {
        t.current = index;
        for (int i = index; i < t.steps.size(); i++) {
            for (TaskUser u : t.steps.get(i).users) {
                u.executed = false;
            }
        }
    }

    /** The current step is passed: the next one starts, or the task is done after the last. */
    private static void advance(Task t) {
        if (t.current + 1 < t.steps.size()) {
            moveTo(t, t.current + 1);
        } else {
            t.current = t.steps.size();
            t.status = DONE;
        }
    }

    private static boolean allExecuted(Step s) {
        boolean any = false;
        for (TaskUser u : s.users) {
            if (u.type == 1) {
                any = true;
                if (!u.executed) {
                    return false;
                }
            }
        }
        return any;
    }

    // ---------------------------------------------------------------- endpoints: tasks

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
        String flowId = empty(req.field("originFlowId")) ? DEFAULT_FLOW : req.field("originFlowId");
        Flow f = flow(flowId);
        if (f == null) {
            throw new ApiError(400, "任务类型不存在");
        }
        Task t = new Task();
        t.id = "t" + (++next);
        t.workspace = req.var("ws");
        t.description = description;
        t.originFlowId = flowId;
        t.visibility = "2".equals(req.field("visibility")) ? 2 : 1;
        t.estimatedEndTime = endTime(req.field("estimatedEndTime"));
        t.creator = u.id;
        t.createTime = System.currentTimeMillis();
        buildSteps(t, f);
        t.startOps.add(op(u.id, "创建任务", ""));
        tasks.put(t.id, t);
        MessageApi.notifyTask(store, t, u.id, "创建了任务");
        return Reply.envelope(wrap("task", taskRow(t)));
    }

    private static String endTime(String value) {
        if (empty(value) || "0".equals(value)) {
            return "";
        }
        try {
            long ms = Long.parseLong(value);
            if (ms < 0) {
                throw new NumberFormatException();
            }
            return String.valueOf(ms);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "截止时间格式不正确");
        }
    }

    /** D3: data{taskInfo, estimatedEndTime, role, actions, uiControl} for the asking user. */
    private synchronized Reply detail(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        JsonObject o = new JsonObject();
        o.add("taskInfo", taskRow(t));
        o.addProperty("estimatedEndTime", t.estimatedEndTime);
        o.add("role", role(t, u.id));
        o.add("actions", actions(t, u.id));
        o.add("uiControl", uiControl(t, u.id));
        return Reply.envelope(o);
    }

    /** D4: one of description, originFlowId (drafts), estimatedEndTime, visibility -> data.task. */
    private synchronized Reply edit(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        JsonObject ui = uiControl(t, u.id);
        JsonObject body = req.body();
        if (body.has("description")) {
            check(ui, "canEditDescription", "当前不能修改任务描述");
            String d = req.field("description");
            if (empty(d)) {
                throw new ApiError(400, "请输入任务描述");
            }
            if (d.length() > DESCRIPTION_MAX) {
                throw new ApiError(400, "任务描述不能超过" + DESCRIPTION_MAX + "个字");
            }
            t.description = d;
        } else if (body.has("originFlowId")) {
            check(ui, "canEditTaskType", "当前不能修改任务类型");
            Flow f = flow(req.field("originFlowId"));
            if (f == null) {
                throw new ApiError(400, "任务类型不存在");
            }
            t.originFlowId = f.id;
            buildSteps(t, f);
        } else if (body.has("estimatedEndTime")) {
            check(ui, "canEditEstimatedEndTime", "当前不能修改截止时间");
            t.estimatedEndTime = endTime(req.field("estimatedEndTime"));
        } else if (body.has("visibility")) {
            check(ui, "canEditVisibility", "当前不能修改可见性");
            String v = req.field("visibility");
            if (!"1".equals(v) && !"2".equals(v)) {
                throw new ApiError(400, "可见性不正确");
            }
            t.visibility = Integer.parseInt(v);
        } else {
            throw new ApiError(400, "没有要修改的内容");
        }
        return Reply.envelope(wrap("task", taskRow(t)));
    }

    private static void check(JsonObject ui, String flag, String message) {
        if (!ui.get(flag).getAsBoolean()) {
            throw new ApiError(403, message);
        }
    }

    /** D5: the creator deletes a draft -> {msg}. */
    private synchronized Reply delete(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        if (!t.creator.equals(u.id)) {
            throw new ApiError(403, "只有任务创建人可以删除任务");
        }
        if (t.status != DRAFT) {
            throw new ApiError(403, "只能删除未发布的任务");
        }
        tasks.remove(t.id);
        return msgReply("删除成功", new JsonObject());
    }

    /**
     * D6: runs an action. Body {map:{taskId, option, assigneeId?}} or {taskId, option}; the option
     * (the note) is logged with it. -> {msg, data.task}.
     */
    private synchronized Reply action(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        JsonObject body = req.body();
        JsonObject map = body.has("map") && body.get("map").isJsonObject() ? body.getAsJsonObject("map") : body;
        String option = text(map, "option");
        if (option.length() > 200) {
            throw new ApiError(400, "意见不能超过200字");
        }
        String code = req.var("code");
        if ("actToNextPhase".equals(code)) {
            nextPhase(t, u);
        } else {
            if (!codes(actions(t, u.id)).contains(code)) {
                throw new ApiError(403, "当前不能执行该操作");
            }
            Step s = currentStep(t);
            switch (code) {
                case "actPublish":
                    publish(t, u);
                    break;
                case "actPass":
                    for (TaskUser tu : s.users) {
                        if (tu.type == 1 && tu.userId.equals(u.id)) {
                            tu.executed = true;
                        }
                    }
                    s.ops.add(op(u.id, "通过", option));
                    if (allExecuted(s)) {
                        advance(t);
                    }
                    break;
                case "actRejectPrestep":
                    s.ops.add(op(u.id, "退回上一步", option));
                    moveTo(t, t.current - 1);
                    break;
                case "actRejectFirst":
                    s.ops.add(op(u.id, "退回第一步", option));
                    moveTo(t, 0);
                    break;
                case "actTransfer":
                    transfer(t, s, u, text(map, "assigneeId"), option);
                    break;
                case "actTermination":
                    s.ops.add(op(u.id, "终止", option));
                    t.status = STOPPED;
                    break;
                case "actArchive":
                    t.endOps.add(op(u.id, "归档", option));
                    t.status = ARCHIVED;
                    break;
                default:
                    throw new ApiError(400, "不支持的操作");
            }
        }
        t.actedBy.add(u.id);
        MessageApi.notifyTask(store, t, u.id, "处理了任务");
        return msgReply("操作成功", wrap("task", taskRow(t)));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private void publish(Task t, Store.User u) {
        if (empty(t.description)) {
            throw new ApiError(400, "请输入任务描述");
        }
        for (Step s : t.steps) {
            if (executors(s) == 0) {
                throw new ApiError(400, "请为步骤“" + s.name + "”设置执行人");
            }
        }
        t.startOps.add(op(u.id, "发布", ""));
        t.status = RUNNING;
        moveTo(t, 0);
    }

    private void transfer(Task t, Step s, Store.User u, String assigneeId, String option) {
        if (empty(assigneeId)) {
            throw new ApiError(400, "请选择转办人");
        }
        checkedMember(t.workspace, assigneeId);
        if (assigneeId.equals(u.id)) {
            throw new ApiError(400, "不能转办给自己");
        }
        for (int i = 0; i < s.users.size(); i++) {
            TaskUser tu = s.users.get(i);
            if (tu.type == 1 && tu.userId.equals(u.id)) {
                s.users.remove(i);
                break;
            }
        }
        add(s.users, assigneeId, 1);
        s.ops.add(op(u.id, "转办", "转办给" + name(t.workspace, assigneeId)
                + (option.isEmpty() ? "" : "：" + option)));
        if (allExecuted(s)) {
            advance(t);
        }
    }

    /** After the last pending executor of the step is removed, its manager moves the task on. */
    private void nextPhase(Task t, Store.User u) {
        if (!running(t)) {
            throw new ApiError(403, "任务不在进行中");
        }
        if (!manager(t, u.id)) {
            throw new ApiError(403, "当前不能执行该操作");
        }
        Step s = currentStep(t);
        if (!allExecuted(s)) {
            throw new ApiError(400, "当前步骤还有未执行的执行人");
        }
        s.ops.add(op(u.id, "进入下一步", ""));
        advance(t);
    }

    /** D7: data{canShowStep, progressList}: the start, each step with its users and log, the end. */
    private synchronized Reply progress(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        JsonArray list = new JsonArray();
        List<TaskUser> starter = Collections.singletonList(new TaskUser(t.creator, 1));
        list.add(phaseRow(t, "start_id", "发起", STEP_DONE, t.startOps, starter));
        for (int i = 0; i < t.steps.size(); i++) {
            Step s = t.steps.get(i);
            list.add(phaseRow(t, s.id, s.name, stepState(t, i), s.ops, s.users));
        }
        boolean finished = t.status == DONE || t.status == ARCHIVED;
        list.add(phaseRow(t, "end", "结束", finished ? STEP_DONE : STEP_WAITING, t.endOps,
                Collections.<TaskUser>emptyList()));
        JsonObject o = new JsonObject();
        o.addProperty("canShowStep", true);
        o.add("progressList", list);
        return Reply.envelope(o);
    }

    // ---------------------------------------------------------------- endpoints: users

    /** D11: data.taskUsers, the task's users and those of its steps (one row per user and type). */
    private synchronized Reply users(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        List<TaskUser> all = new ArrayList<>(t.users);
        for (Step s : t.steps) {
            for (TaskUser su : s.users) {
                if (!has(all, su.userId, su.type)) {
                    all.add(su);
                }
            }
        }
        return Reply.envelope(wrap("taskUsers", userRows(t.workspace, all)));
    }

    /** D12: [{userId, type, organization}] -> data.newUsers, those not yet on the task. */
    private synchronized Reply addUsers(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        if (!canAddTaskUser(t, u.id)) {
            throw new ApiError(403, "当前不能添加任务参与人");
        }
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
        return Reply.envelope(wrap("newUsers", added));
    }

    /**
     * D13: the user leaves the task's users, and the copy users of the steps not yet passed
     * -> data.deletedUser. An executor of a step is changed on the step (D10).
     */
    private synchronized Reply removeUser(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        if (ended(t) || !manager(t, u.id)) {
            throw new ApiError(403, "当前不能删除任务参与人");
        }
        String userId = req.var("uid");
        TaskUser removed = null;
        for (int i = t.users.size() - 1; i >= 0; i--) {
            if (t.users.get(i).userId.equals(userId)) {
                removed = t.users.remove(i);
            }
        }
        for (int k = 0; k < t.steps.size(); k++) {
            if (running(t) && k < t.current) {
                continue;
            }
            List<TaskUser> su = t.steps.get(k).users;
            for (int i = su.size() - 1; i >= 0; i--) {
                if (su.get(i).userId.equals(userId) && su.get(i).type == 2) {
                    removed = su.remove(i);
                }
            }
        }
        if (removed == null) {
            if (involved(t, userId)) {
                throw new ApiError(400, "该人员是流程执行人，请在流程中删除");
            }
            throw new ApiError(404, "该人员不是任务参与人");
        }
        return Reply.envelope(wrap("deletedUser", userRow(t.workspace, removed)));
    }

    /** D8: data{canDeleteUser, userList}, the users of a step. */
    private synchronized Reply stepUsers(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        Step s = step(t, req.var("pid"));
        JsonObject o = new JsonObject();
        o.addProperty("canDeleteUser", canChangeStepUsers(t, s, u.id));
        o.add("userList", userRows(t.workspace, s.users));
        return Reply.envelope(o);
    }

    /** D9: {userIds:[..], userType} -> data, the ids added to the step. */
    private synchronized Reply addStepUsers(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        Step step = step(t, req.var("pid"));
        if (!canChangeStepUsers(t, step, u.id)) {
            throw new ApiError(403, "当前不能修改该步骤的人员");
        }
        List<String> picked = stepUserIds(req, t);
        int type = userType(req.body().get("userType"));
        JsonArray added = new JsonArray();
        for (String id : picked) {
            if (add(step.users, id, type)) {
                added.add(id);
            }
        }
        members.remember(t.workspace, u.id, picked);
        return Reply.envelope(added);
    }

    /** D10: {userIds:[u], userType} -> data, the ids removed; a step keeps one executor at least. */
    private synchronized Reply removeStepUsers(Req req) {
        Store.User u = members.auth(req);
        Task t = visibleTask(req, u);
        Step step = step(t, req.var("pid"));
        if (!canChangeStepUsers(t, step, u.id)) {
            throw new ApiError(403, "当前不能修改该步骤的人员");
        }
        List<String> ids = stepUserIds(req, t);
        int type = userType(req.body().get("userType"));
        List<TaskUser> remaining = new ArrayList<>(step.users);
        JsonArray removed = new JsonArray();
        for (String id : ids) {
            for (int i = remaining.size() - 1; i >= 0; i--) {
                if (remaining.get(i).userId.equals(id) && remaining.get(i).type == type) {
                    remaining.remove(i);
                    removed.add(id);
                }
            }
        }
        if (removed.size() == 0) {
            throw new ApiError(404, "该人员不在此步骤中");
        }
        if (type == 1 && executorsIn(remaining) == 0) {
            throw new ApiError(400, "您不可以删除最后一个执行人");
        }
        step.users.clear();
        step.users.addAll(remaining);
        return Reply.envelope(removed);
    }

    private static int executorsIn(List<TaskUser> users) {
        int n = 0;
        for (TaskUser u : users) {
            if (u.type == 1) {
                n++;
            }
        }
        return n;
    }

    private List<String> stepUserIds(Req req, Task t) {
        JsonElement ids = req.body().get("userIds");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new ApiError(400, "请选择人员");
        }
        List<String> picked = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            picked.add(checkedMember(t.workspace, e.isJsonNull() ? null : e.getAsString()));
        }
        return picked;
    }

    // ---------------------------------------------------------------- endpoint: list

    /**
     * D1: {page, pageSize, type, status, endTime?} with one preset (meExecuted 0 to do / 1 done by
     * me, all, meCreated, observers{members}) or executors{members, departments} -> data.taskList,
     * the tasks the user sees, newest first. Archived tasks are listed only with status 8.
     */
    private synchronized Reply list(Req req) {
        Store.User u = members.auth(req);
        String ws = req.var("ws");
        JsonObject q = req.body();
        int page = number(q, "page", 1);
        int pageSize = number(q, "pageSize", 10);
        if (page < 1 || pageSize < 1) {
            throw new ApiError(400, "分页参数不正确");
        }
        int type = number(q, "type", 0);
        int statusFilter = number(q, "status", 0);
        long endBefore = q.has("endTime") ? (long) number(q, "endTime", 0L) : 0;
        Set<String> executorIds = executorFilter(ws, q.get("executors"));
        Set<String> observerIds = idsOf(q.get("observers"), "members");

        List<Task> found = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (!t.workspace.equals(ws) || !visible(t, u.id)) {
                continue;
            }
            Flow f = flow(t.originFlowId);
            if (type != 0 && (f == null ? 1 : f.type) != type) {
                continue;
            }
            int st = status(t);
            if (statusFilter == 0 ? t.status == ARCHIVED
                    : statusFilter == RUNNING ? st != RUNNING && st != DELAYED : st != statusFilter) {
                continue;
            }
            if (endBefore > 0 && (endMillis(t) == 0 || endMillis(t) >= endBefore)) {
                continue;
            }
            if (q.has("meExecuted")) {
                int me = number(q, "meExecuted", 0);
                if (me == 0 ? !pendingExecutor(t, u.id) : !t.actedBy.contains(u.id)) {
                    continue;
                }
            }
            if (q.has("meCreated") && "true".equals(q.get("meCreated").getAsString()) && !t.creator.equals(u.id)) {
                continue;
            }
            if (!observerIds.isEmpty() && !anyObserver(t, observerIds)) {
                continue;
            }
            if (executorIds != null && !anyExecutor(t, executorIds)) {
                continue;
            }
            found.add(t);
        }
        Collections.reverse(found);
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * pageSize; i < found.size() && i < page * pageSize; i++) {
            rows.add(listRow(found.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", found.size());
        o.add("taskList", rows);
        return Reply.envelope(o);
    }

    private static long number(JsonObject q, String key, long dflt) {
        if (!q.has(key) || q.get(key).isJsonNull()) {
            return dflt;
        }
        try {
            String v = q.get(key).getAsString().trim();
            return v.isEmpty() ? dflt : Long.parseLong(v);
        } catch (RuntimeException e) {
            throw new ApiError(400, "查询条件不正确");
        }
    }

    private static int number(JsonObject q, String key, int dflt) {
        return (int) number(q, key, (long) dflt);
    }

    private static Set<String> idsOf(JsonElement holder, String key) {
        Set<String> ids = new HashSet<>();
        if (holder != null && holder.isJsonObject() && holder.getAsJsonObject().has(key)) {
            JsonElement a = holder.getAsJsonObject().get(key);
            if (a.isJsonArray()) {
                for (JsonElement e : a.getAsJsonArray()) {
                    if (!e.isJsonNull() && !e.getAsString().isEmpty()) {
                        ids.add(e.getAsString());
                    }
                }
            }
        }
        return ids;
    }

    /** The members the executors filter names, with those of the departments (and below); null when none. */
    private Set<String> executorFilter(String ws, JsonElement executors) {
        Set<String> ids = idsOf(executors, "members");
        Set<String> deps = idsOf(executors, "departments");
        if (ids.isEmpty() && deps.isEmpty()) {
            return null;
        }
        for (String d : deps) {
            List<String> tree = new ArrayList<>();
            tree.add(d);
            for (int i = 0; i < tree.size(); i++) {
                for (Department c : childrenOf(ws, tree.get(i))) {
                    tree.add(c.id);
                }
            }
            for (Membership m : memberships) {
                if (m.workspace.equals(ws) && tree.contains(m.departmentId)) {
                    ids.add(m.user);
                }
            }
        }
        return ids;
    }

    private static boolean anyExecutor(Task t, Set<String> ids) {
        for (Step s : t.steps) {
            for (TaskUser u : s.users) {
                if (u.type == 1 && ids.contains(u.userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyObserver(Task t, Set<String> ids) {
        for (String id : ids) {
            if (isObserver(t, id)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- endpoint: types

    /** D18: data.flowList, the type groups with their types (bean TaskTypeBean); keywords keeps the types named so. */
    private synchronized Reply types(Req req) {
        members.auth(req);
        String keywords = req.q("keywords");
        String k = keywords == null ? "" : keywords.trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (FlowGroup g : flowGroups) {
            JsonArray items = new JsonArray();
            for (Flow f : g.flows) {
                if (k.isEmpty() || f.name.toLowerCase(Locale.ROOT).contains(k)) {
                    items.add(typeRow(f.id, f.name, new JsonArray()));
                }
            }
            if (k.isEmpty() || items.size() > 0) {
                list.add(typeRow(g.id, g.name, items));
            }
        }
        return Reply.envelope(wrap("flowList", list));
    }

    private static JsonObject typeRow(String id, String name, JsonArray items) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("name", name);
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("items", items);
        return o;
    }

    // ---------------------------------------------------------------- endpoints: groups (executor picker)

    private List<Department> childrenOf(String ws, String parentId) {
        List<Department> list = new ArrayList<>();
        for (Department d : departments) {
            if (d.workspace.equals(ws) && d.parentId.equals(parentId)) {
                list.add(d);
            }
        }
        return list;
    }

    private static JsonObject groupRow(Department d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("name", d.name);
        return o;
    }

    private JsonObject executorRow(String ws, String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        o.addProperty("memberId", userId);
        o.addProperty("realName", name(ws, userId));
        o.add("avatarPath", new JsonArray());
        return o;
    }

    /** The workspace's members: those placed in the seed, then the asking account. */
    private List<String> memberIds(String ws, Store.User caller) {
        List<String> ids = new ArrayList<>();
        for (Membership m : memberships) {
            if (m.workspace.equals(ws) && members.nameOf(ws, m.user) != null && !ids.contains(m.user)) {
                ids.add(m.user);
            }
        }
        if (!ids.contains(caller.id)) {
            ids.add(caller.id);
        }
        return ids;
    }

    /** C3 (?recursive): the top departments; C4 (?parentId=g): those right under g. Bare arrays. */
    private synchronized Reply groups(Req req) {
        members.auth(req);
        String ws = req.var("ws");
        String parent = req.q("parentId");
        if (parent == null && req.q("recursive") == null) {
            throw new ApiError(400, "请指定上级部门");
        }
        JsonArray list = new JsonArray();
        for (Department d : childrenOf(ws, parent == null ? "" : parent)) {
            list.add(groupRow(d));
        }
        return Reply.ok(list);
    }

    /** C5: the members of a department (bean ExecutorBean). */
    private synchronized Reply groupMembers(Req req) {
        members.auth(req);
        String ws = req.var("ws");
        String gid = req.var("gid");
        boolean known = false;
        for (Department d : departments) {
            known |= d.workspace.equals(ws) && d.id.equals(gid);
        }
        if (!known) {
            throw new ApiError(404, "部门不存在");
        }
        JsonArray list = new JsonArray();
        for (Membership m : memberships) {
            if (m.workspace.equals(ws) && gid.equals(m.departmentId) && members.nameOf(ws, m.user) != null) {
                list.add(executorRow(ws, m.user));
            }
        }
        return Reply.ok(list);
    }

    /** C6: ?q=k, departments (type "1") and members (type "2") whose name has k: [{id, name, type}]. */
    private synchronized Reply searchGroups(Req req) {
        Store.User u = members.auth(req);
        String ws = req.var("ws");
        String k = req.q("q") == null ? "" : req.q("q").trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) {
            throw new ApiError(400, "请输入搜索内容");
        }
        JsonArray list = new JsonArray();
        for (Department d : departments) {
            if (d.workspace.equals(ws) && d.name.toLowerCase(Locale.ROOT).contains(k)) {
                JsonObject o = groupRow(d);
                o.addProperty("type", "1");
                list.add(o);
            }
        }
        for (String id : memberIds(ws, u)) {
            String n = name(ws, id);
            if (n.toLowerCase(Locale.ROOT).contains(k)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("name", n);
                o.addProperty("type", "2");
                list.add(o);
            }
        }
        return Reply.ok(list);
    }
}
