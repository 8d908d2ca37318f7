/*
 * Form, template and case endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * The workspace's application menu (groups of applications), the applications' form templates and
 * the sub-form templates come from forms-seed.json: the app has no job that creates them. Form
 * instances (cases), their sub-form instances, their workflow state and the files uploaded into
 * them are kept in memory and change with each request: a draft saved is listed among the drafts,
 * a case submitted waits for the assignees of its next stage, an approval moves it on, a reject
 * sends it back, a picture uploaded can be downloaded. Shapes follow the app's parsers: bean
 * TemplateBean (fastjson, field names as in the bean) inside the {"code","message","data"}
 * envelope; ApplicationFragment's ApplicationGroupBean for the menu.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class FormApi {

    /** Instance states (bean TemplateBean.STATE_*). */
    static final int STATE_DRAFT_NOT_PUBLISH = -2;
    static final int STATE_DRAFT = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_FINISHED = 2;
    static final int STATE_STOPPED = 16;

    /** Workflow operation codes (bean TemplateBean.OPERATE_*). */
    static final int OP_SUBMIT = 1;
    static final int OP_AGREE = 2;
    static final int OP_CONFIRM = 3;
    static final int OP_RESERVE = 5;
    static final int OP_REJECT = 100;

    /** Case-list filters (CaseListActivity's filterType). */
    static final int FILTER_PENDING = 1;
    static final int FILTER_DONE_BY_ME = 2;
    static final int FILTER_MINE = 4;
    static final int FILTER_COPIED = 8;
    static final int FILTER_ALL = 16;
    static final int FILTER_FINISHED = 32;
    static final int FILTER_STOPPED = 48;

    /** A file uploaded into a form (pictures and local files). */
    private static final class FormFile {
        final String id;
        final String name;
        final byte[] content;
        final long createAt;

        FormFile(String id, String name, byte[] content) {
            this.id = id;
            this.name = name;
            this.content = content;
            this.createAt = System.currentTimeMillis();
        }
    }

    /** Shape of forms-seed.json. */
    private static final class Seed {
        JsonArray menuGroups = new JsonArray();
        JsonArray templates = new JsonArray();
        JsonArray componentTemplates = new JsonArray();
    }

    private final StubServer server;
    private final Store store;
    /** Menu groups of each workspace, in seed order ("workspace" names the workspace). */
    private final List<JsonObject> menuGroups = new ArrayList<>();
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();
    private final Map<String, JsonObject> componentTemplates = new LinkedHashMap<>();
    /** Form instances by _id, oldest first. */
    private final Map<String, JsonObject> instances = new LinkedHashMap<>();
    /** Sub-form instances by _id; "instanceId" names the form they belong to. */
    private final Map<String, JsonObject> components = new LinkedHashMap<>();
    private final Map<String, FormFile> files = new LinkedHashMap<>();

    private FormApi(StubServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        try (InputStream in = StubServer.class.getResourceAsStream("forms-seed.json")) {
            if (in == null) {
                throw new IOException("forms-seed.json not found next to cpserver.StubServer");
            }
            Seed seed = StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            for (JsonElement e : seed.menuGroups) {
                menuGroups.add(e.getAsJsonObject());
            }
            for (JsonElement e : seed.templates) {
                templates.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
            }
            for (JsonElement e : seed.componentTemplates) {
                componentTemplates.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
            }
        }
    }

    static void register(StubServer s) {
        FormApi f;
        try {
            f = new FormApi(s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // application menu
        s.route("GET", "/workspace/api/v2017/ws/{ws}/menu/group/list", f::menu);
        // templates
        s.route("GET", "/form/api/application/{app}/template", f::templatesOfApp);
        s.route("POST", "/form/api/template/search", f::templateSearch);
        s.route("GET", "/form/api/template/component/{id}", f::componentTemplate);
        // instances: the literal segments before /instance/{id}
        s.route("POST", "/form/api/instance/search", f::search);
        s.route("POST", "/form/api/instance/workflow/execute", f::execute);
        s.route("POST", "/form/api/instance/workflow/execute/check", f::check);
        s.route("PUT", "/form/api/instance/workflow/stage", f::updateStage);
        s.route("GET", "/form/api/instance/component/{id}", f::componentInstance);
        s.route("PUT", "/form/api/instance/component", f::updateComponent);
        s.route("POST", "/form/api/instance", f::create);
        s.route("PUT", "/form/api/instance", f::update);
        s.route("DELETE", "/form/api/instance", f::delete);
        s.route("GET", "/form/api/instance/{id}", f::instance);
        s.route("POST", "/form/api/instance/{id}/copy", f::copy);
        s.route("POST", "/form/api/instance/{id}/workflow", f::setWorkflow);
        s.route("PUT", "/form/api/instance/{id}/file", f::linkFile);
        s.route("POST", "/form/api/instance/{id}/file", f::uploadFile);
        s.route("DELETE", "/form/api/instance/{id}/file/{fid}", f::deleteFile);
        s.route("GET", "/form/api/uuid", f::uuid);
        // files of a form
        s.route("GET", "/form/api/thumbnail/{ws}/{fid}", f::thumbnail);
        s.route("GET", "/form/instance/{id}/file/{fid}", f::download);
        s.route("GET", "/form/instance/{id}/file/{fid}/{rev}/preview", f::preview);
    }

    // ---------------------------------------------------------------- helpers

    private Store.User auth(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    private void member(String ws, Store.User u) {
        if (ws == null || store.workspace(ws) == null) {
            throw new ApiError(404, "项目不存在");
        }
        if (!store.isMember(ws, u.id)) {
            throw new ApiError(403, "您不是该项目的成员");
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            try {
                return (long) Double.parseDouble(e.getAsString());
            } catch (NumberFormatException ex2) {
                return def;
            }
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && ("true".equals(e.getAsString()) || "1".equals(e.getAsString()));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private String displayName(String userId) {
        Store.User u = store.user(userId);
        return u == null ? userId : u.fullname;
    }

    private static JsonObject user(String id, String name) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("name", name);
        a.addProperty("type", "user");
        a.addProperty("operationCode", 0);
        a.addProperty("operationTime", 0);
        return a;
    }

    private JsonObject instanceOf(String id, Store.User u) {
        JsonObject inst = id == null ? null : instances.get(id);
        if (inst == null) {
            throw new ApiError(404, "表单不存在或已删除");
        }
        member(str(inst, "workspaceId"), u);
        return inst;
    }

    private static int state(JsonObject inst) {
        return (int) num(inst, "state", STATE_DRAFT_NOT_PUBLISH);
    }

    private static boolean isDraft(JsonObject inst) {
        int s = state(inst);
        return s == STATE_DRAFT || s == STATE_DRAFT_NOT_PUBLISH;
    }

    private static JsonArray stages(JsonObject inst) {
        return array(object(inst, "workflow"), "stages");
    }

    private static int stageIndex(JsonArray stages, long id) {
        for (int i = 0; i < stages.size(); i++) {
            if (num(stages.get(i).getAsJsonObject(), "id", -1) == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isUserIn(JsonArray users, String userId) {
        for (JsonElement e : users) {
            if (e.isJsonObject() && userId.equals(str(e.getAsJsonObject(), "id"))) {
                return true;
            }
        }
        return false;
    }

    /** The answer the app reads: the stored instance with the fields worked out at reading time. */
    private static JsonObject view(JsonObject inst) {
        JsonObject v = inst.deepCopy();
        long deadline = num(inst, "deadline", 0);
        v.addProperty("expired", deadline > 0 && deadline < System.currentTimeMillis() && state(inst) == STATE_RUNNING);
        v.remove("instanceId");
        return v;
    }

    // ---------------------------------------------------------------- application menu

    private Reply menu(Req req) {
        Store.User u = auth(req);
        String ws = req.var("ws");
        member(ws, u);
        JsonArray groups = new JsonArray();
        synchronized (this) {
            for (JsonObject g : menuGroups) {
                if (ws.equals(str(g, "workspace"))) {
                    JsonObject copy = g.deepCopy();
                    copy.remove("workspace");
                    groups.add(copy);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("groupList", groups);
        return Reply.envelope(o);
    }

    /** The workspace of an application, from the menu. */
    private synchronized String workspaceOfApp(String appId) {
        for (JsonObject g : menuGroups) {
            for (JsonElement m : array(g, "menuList")) {
                if (appId != null && appId.equals(str(object(m.getAsJsonObject(), "detail"), "id"))) {
                    return str(g, "workspace");
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- templates

    private Reply templatesOfApp(Req req) {
        Store.User u = auth(req);
        String app = req.var("app");
        String ws = workspaceOfApp(app);
        if (ws == null) {
            throw new ApiError(404, "应用不存在");
        }
        member(ws, u);
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject t : templates.values()) {
                if (app.equals(str(t, "applicationId"))) {
                    list.add(t.deepCopy());
                }
            }
        }
        return Reply.envelope(list);
    }

    private Reply templateSearch(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        String id = str(b, "_id");
        JsonArray list = new JsonArray();
        synchronized (this) {
            JsonObject t = id == null ? null : templates.get(id);
            if (t != null) {
                member(str(t, "workspaceId"), u);
                list.add(t.deepCopy());
            }
        }
        return Reply.envelope(list);
    }

    private Reply componentTemplate(Req req) {
        auth(req);
        synchronized (this) {
            JsonObject t = componentTemplates.get(req.var("id"));
            if (t == null) {
                throw new ApiError(404, "子表单不存在");
            }
            return Reply.envelope(t.deepCopy());
        }
    }

    // ---------------------------------------------------------------- sub-form instances

    /** A new sub-form instance made from its template, belonging to the form instanceId. */
    private JsonObject newComponent(JsonObject template, String instanceId) {
        JsonObject c = new JsonObject();
        String id = newId();
        c.addProperty("_id", id);
        c.addProperty("name", str(template, "name"));
        c.addProperty("templateComponentId", str(template, "_id"));
        c.addProperty("instanceId", instanceId);
        c.add("layout", object(template, "layout").deepCopy());
        c.add("components", new JsonObject());
        c.add("UserSelectObjData", new JsonObject());
        c.add("UploadData", new JsonObject());
        components.put(id, c);
        return c;
    }

    /**
     * Each sub-form field of a form points to a sub-form instance of its own: entries that still
     * name a sub-form template (a new form, a new data-table row) get a new instance; a copy gets
     * copies of the original's.
     */
    private JsonObject instantiateComponents(JsonObject map, String instanceId, boolean copy) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject ref = e.getValue().getAsJsonObject();
            String id = str(ref, "id");
            JsonObject existing = id == null ? null : components.get(id);
            JsonObject c;
            if (existing != null && !copy && instanceId.equals(str(existing, "instanceId"))) {
                c = existing;
            } else if (existing != null) {
                c = existing.deepCopy();
                c.addProperty("_id", newId());
                c.addProperty("instanceId", instanceId);
                components.put(str(c, "_id"), c);
            } else {
                String tid = componentTemplates.containsKey(id) ? id : str(ref, "templateComponentId");
                JsonObject t = tid == null ? null : componentTemplates.get(tid);
                if (t == null) {
                    continue;
                }
                c = newComponent(t, instanceId);
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", str(c, "_id"));
            out.addProperty("name", str(c, "name"));
            out.addProperty("templateComponentId", str(c, "templateComponentId"));
            result.add(e.getKey(), out);
        }
        return result;
    }

    private Reply componentInstance(Req req) {
        Store.User u = auth(req);
        synchronized (this) {
            JsonObject c = components.get(req.var("id"));
            if (c == null) {
                throw new ApiError(404, "子表单不存在");
            }
            instanceOf(str(c, "instanceId"), u);
            return Reply.envelope(view(c));
        }
    }

    private Reply updateComponent(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject c = components.get(str(b, "_id"));
            if (c == null) {
                throw new ApiError(404, "子表单不存在");
            }
            JsonObject inst = instanceOf(str(c, "instanceId"), u);
            if (state(inst) == STATE_FINISHED || state(inst) == STATE_STOPPED) {
                throw new ApiError(400, "流程已结束，不能修改");
            }
            for (String key : new String[]{"layout", "UserSelectObjData", "UploadData", "MarkupObjData", "fieldValues", "refValues"}) {
                if (b.has(key) && !b.get(key).isJsonNull()) {
                    c.add(key, b.get(key).deepCopy());
                }
            }
            if (b.has("components") && b.get("components").isJsonObject()) {
                c.add("components", instantiateComponents(b.getAsJsonObject("components"), str(c, "instanceId"), false));
            }
            return Reply.envelope(view(c));
        }
    }

    // ---------------------------------------------------------------- instances

    private Reply create(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        String name = str(b, "name");
        if (empty(name == null ? null : name.trim())) {
            throw new ApiError(400, "请输入表单名称");
        }
        synchronized (this) {
            JsonObject t = templates.get(str(b, "templateId"));
            if (t == null) {
                throw new ApiError(404, "流程模板不存在");
            }
            String ws = str(t, "workspaceId");
            member(ws, u);
            JsonObject inst = b.deepCopy();
            String id = newId();
            inst.addProperty("_id", id);
            inst.addProperty("name", name.trim());
            inst.addProperty("templateId", str(t, "_id"));
            inst.addProperty("applicationId", str(t, "applicationId"));
            inst.addProperty("workspaceId", ws);
            inst.addProperty("authorId", u.id);
            inst.addProperty("authorName", u.fullname);
            inst.addProperty("createdAt", System.currentTimeMillis());
            int state = (int) num(b, "state", STATE_DRAFT_NOT_PUBLISH);
            inst.addProperty("state", state == STATE_DRAFT ? STATE_DRAFT : STATE_DRAFT_NOT_PUBLISH);
            inst.addProperty("updateAssigneeParticipator", bool(t, "updateAssigneeParticipator"));
            inst.addProperty("related", true);
            if (!inst.has("layout") || !inst.get("layout").isJsonObject()) {
                inst.add("layout", object(t, "layout").deepCopy());
            }
            if (!inst.has("workflow") || stages(inst).size() == 0) {
                inst.add("workflow", object(t, "workflow").deepCopy());
            }
            JsonArray stages = stages(inst);
            if (stages.size() == 0) {
                throw new ApiError(400, "流程模板没有设置步骤");
            }
            for (JsonElement e : stages) {
                JsonObject st = e.getAsJsonObject();
                st.addProperty("state", 0);
            }
            // the first stage is the author's: the proceed list shows its first assignee as the creator
            JsonArray first = new JsonArray();
            first.add(user(u.id, u.fullname));
            stages.get(0).getAsJsonObject().add("assignees", first);
            inst.addProperty("currentStage", num(stages.get(0).getAsJsonObject(), "id", 0));
            inst.add("timeline", new JsonArray());
            inst.add("components", instantiateComponents(object(b.has("components") ? b : t, "components"), id, false));
            for (String key : new String[]{"UserSelectObjData", "UploadData", "MarkupObjData", "fieldValues"}) {
                if (!inst.has(key) || !inst.get(key).isJsonObject()) {
                    inst.add(key, new JsonObject());
                }
            }
            if (!inst.has("refValues") || !inst.get("refValues").isJsonArray()) {
                inst.add("refValues", new JsonArray());
            }
            instances.put(id, inst);
            return Reply.envelope(view(inst));
        }
    }

    /**
     * Saves what the body carries (a whole draft, or a part: its member selections, its uploads,
     * its sub-forms, one data-table field). The workflow's progress changes only through execute;
     * a draft's assignees and copy users change with the workflow sent.
     */
    private Reply update(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject inst = instanceOf(str(b, "_id"), u);
            int state = state(inst);
            if (state == STATE_FINISHED || state == STATE_STOPPED) {
                throw new ApiError(400, "流程已结束，不能修改");
            }
            if (b.has("name")) {
                String name = str(b, "name");
                if (empty(name == null ? null : name.trim())) {
                    throw new ApiError(400, "请输入表单名称");
                }
                inst.addProperty("name", name.trim());
            }
            if (b.has("deadline")) {
                inst.addProperty("deadline", num(b, "deadline", 0));
            }
            for (String key : new String[]{"layout", "UserSelectObjData", "UploadData", "MarkupObjData", "fieldValues", "refValues"}) {
                if (b.has(key) && !b.get(key).isJsonNull()) {
                    inst.add(key, b.get(key).deepCopy());
                }
            }
            if (b.has("components") && b.get("components").isJsonObject()) {
                inst.add("components", instantiateComponents(b.getAsJsonObject("components"), str(inst, "_id"), false));
            }
            if (b.has("workflow") && b.get("workflow").isJsonObject()) {
                mergeWorkflow(inst, array(b.getAsJsonObject("workflow"), "stages"));
            }
            // an unpublished form (-2) becomes a draft (0) when the user saves it; a saved draft
            // stays listed among the drafts, and a running case keeps its state
            if (b.has("state") && state == STATE_DRAFT_NOT_PUBLISH && num(b, "state", state) == STATE_DRAFT) {
                inst.addProperty("state", STATE_DRAFT);
            }
            return Reply.envelope(view(inst));
        }
    }

    /**
     * Takes the assignees and copy users of each stage sent (matched by id); the progress (stage
     * state, what each assignee did) stays the server's. A draft also takes the stages' field
     * rights, which new data-table rows extend.
     */
    private void mergeWorkflow(JsonObject inst, JsonArray incoming) {
        JsonArray stages = stages(inst);
        boolean draft = isDraft(inst);
        for (JsonElement e : incoming) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject in = e.getAsJsonObject();
            int i = stageIndex(stages, num(in, "id", -1));
            if (i <= 0) {
                continue; // the author's stage keeps its assignee
            }
            JsonObject st = stages.get(i).getAsJsonObject();
            if (num(st, "state", 0) == 1 && !draft) {
                continue; // a stage that is done keeps its people
            }
            if (in.has("assignees") && in.get("assignees").isJsonArray()) {
                st.add("assignees", mergeUsers(array(st, "assignees"), in.getAsJsonArray("assignees")));
            }
            if (in.has("participators") && in.get("participators").isJsonArray()) {
                st.add("participators", mergeUsers(array(st, "participators"), in.getAsJsonArray("participators")));
            }
            if (draft) {
                for (String key : new String[]{"readableFields", "writableFields"}) {
                    if (in.has(key) && in.get(key).isJsonArray()) {
                        st.add(key, in.get(key).deepCopy());
                    }
                }
            }
        }
    }

    private JsonArray mergeUsers(JsonArray current, JsonArray wanted) {
        JsonArray out = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : wanted) {
            if (!e.isJsonObject()) {
                continue;
            }
            String id = str(e.getAsJsonObject(), "id");
            if (empty(id) || seen.contains(id)) {
                continue;
            }
            seen.add(id);
            JsonObject kept = null;
            for (JsonElement c : current) {
                if (c.isJsonObject() && id.equals(str(c.getAsJsonObject(), "id"))) {
                    kept = c.getAsJsonObject();
                }
            }
            if (kept == null) {
                String name = str(e.getAsJsonObject(), "name");
                kept = user(id, empty(name) ? displayName(id) : name);
            }
            out.add(kept);
        }
        return out;
    }

    private Reply delete(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject inst = instanceOf(str(b, "_id"), u);
            if (!u.id.equals(str(inst, "authorId"))) {
                throw new ApiError(403, "只有发起人可以删除");
            }
            instances.remove(str(inst, "_id"));
            components.values().removeIf(c -> str(inst, "_id").equals(str(c, "instanceId")));
            return Reply.envelope(success());
        }
    }

    private Reply instance(Req req) {
        Store.User u = auth(req);
        synchronized (this) {
            return Reply.envelope(view(instanceOf(req.var("id"), u)));
        }
    }

    /** A new draft of the current user with the original's content; its workflow starts again. */
    private Reply copy(Req req) {
        Store.User u = auth(req);
        synchronized (this) {
            JsonObject from = instanceOf(req.var("id"), u);
            JsonObject inst = from.deepCopy();
            String id = newId();
            inst.addProperty("_id", id);
            inst.addProperty("authorId", u.id);
            inst.addProperty("authorName", u.fullname);
            inst.addProperty("createdAt", System.currentTimeMillis());
            inst.addProperty("state", STATE_DRAFT);
            inst.add("timeline", new JsonArray());
            inst.remove("nextStageId");
            JsonArray stages = stages(inst);
            for (int i = 0; i < stages.size(); i++) {
                JsonObject st = stages.get(i).getAsJsonObject();
                st.addProperty("state", 0);
                JsonArray people = new JsonArray();
                if (i == 0) {
                    people.add(user(u.id, u.fullname));
                } else {
                    for (JsonElement a : array(st, "assignees")) {
                        people.add(user(str(a.getAsJsonObject(), "id"), str(a.getAsJsonObject(), "name")));
                    }
                }
                st.add("assignees", people);
            }
            if (stages.size() > 0) {
                inst.addProperty("currentStage", num(stages.get(0).getAsJsonObject(), "id", 0));
            }
            inst.add("components", instantiateComponents(object(from, "components"), id, true));
            instances.put(id, inst);
            return Reply.envelope(view(inst));
        }
    }

    private Reply setWorkflow(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject inst = instanceOf(req.var("id"), u);
            if (state(inst) == STATE_FINISHED || state(inst) == STATE_STOPPED) {
                throw new ApiError(400, "流程已结束，不能修改");
            }
            mergeWorkflow(inst, array(b, "stages"));
            return Reply.envelope(success());
        }
    }

    /** One stage's assignees and copy users, changed on a case under way. */
    private Reply updateStage(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject inst = instanceOf(str(b, "_id"), u);
            if (state(inst) == STATE_FINISHED || state(inst) == STATE_STOPPED) {
                throw new ApiError(400, "流程已结束，不能修改");
            }
            if (!bool(inst, "updateAssigneeParticipator")) {
                throw new ApiError(403, "该流程不能修改审批人");
            }
            JsonArray in = array(object(b, "workflow"), "stages");
            for (JsonElement e : in) {
                int i = stageIndex(stages(inst), num(e.getAsJsonObject(), "id", -1));
                if (i < 0) {
                    throw new ApiError(404, "流程步骤不存在");
                }
                if (num(stages(inst).get(i).getAsJsonObject(), "state", 0) == 1) {
                    throw new ApiError(400, "该步骤已处理完成，不能修改人员");
                }
            }
            mergeWorkflow(inst, in);
            return Reply.envelope(success());
        }
    }

    // ---------------------------------------------------------------- case list

    private Reply search(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        String ws = str(b, "workspaceId");
        member(ws, u);
        String app = str(b, "applicationId");
        String template = str(b, "templateId");
        boolean drafts = b.has("state") && num(b, "state", -1) == STATE_DRAFT;
        int filter = (int) num(b, "filterType", -1);
        int pageSize = (int) Math.max(1, num(b, "pageSize", 20));
        int pageIndex = (int) Math.max(0, num(b, "pageIndex", 0));
        List<JsonObject> found = new ArrayList<>();
        synchronized (this) {
            for (JsonObject inst : instances.values()) {
                if (!ws.equals(str(inst, "workspaceId"))
                        || !empty(app) && !app.equals(str(inst, "applicationId"))
                        || !empty(template) && !template.equals(str(inst, "templateId"))) {
                    continue;
                }
                boolean take;
                if (drafts) {
                    take = state(inst) == STATE_DRAFT && u.id.equals(str(inst, "authorId"));
                } else {
                    take = !isDraft(inst) && matches(inst, filter, u.id);
                }
                if (take) {
                    found.add(0, inst); // newest first
                }
            }
            JsonArray page = new JsonArray();
            for (int i = pageIndex * pageSize; i < found.size() && i < (pageIndex + 1) * pageSize; i++) {
                page.add(view(found.get(i)));
            }
            return Reply.envelope(page);
        }
    }

    /** Whether a case (not a draft) is listed under the filter for this user. */
    private boolean matches(JsonObject inst, int filter, String userId) {
        int state = state(inst);
        boolean author = userId.equals(str(inst, "authorId"));
        boolean assignee = false;
        boolean acted = false;
        boolean copied = false;
        boolean pending = false;
        long current = num(inst, "currentStage", 0);
        for (JsonElement e : stages(inst)) {
            JsonObject st = e.getAsJsonObject();
            for (JsonElement a : array(st, "assignees")) {
                JsonObject ab = a.getAsJsonObject();
                if (userId.equals(str(ab, "id"))) {
                    assignee = true;
                    if (num(ab, "operationCode", 0) != 0 && num(st, "id", -1) != num(stages(inst).get(0).getAsJsonObject(), "id", -1)) {
                        acted = true;
                    }
                    if (num(st, "id", -1) == current && num(ab, "operationCode", 0) == 0 && state == STATE_RUNNING) {
                        pending = true;
                    }
                }
            }
            if (isUserIn(array(st, "participators"), userId)) {
                copied = true;
            }
        }
        switch (filter) {
            case FILTER_PENDING:
                return pending;
            case FILTER_DONE_BY_ME:
                return acted;
            case FILTER_MINE:
                return author;
            case FILTER_COPIED:
                return copied;
            case FILTER_FINISHED:
                return state == STATE_FINISHED && (author || assignee || copied);
            case FILTER_STOPPED:
                return state == STATE_STOPPED && (author || assignee || copied);
            case FILTER_ALL:
            default:
                return author || assignee || copied;
        }
    }

    // ---------------------------------------------------------------- workflow

    /** Before a pass: whether the user must choose who handles the next stage. */
    private Reply check(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject inst = instanceOf(str(b, "_id"), u);
            JsonArray result = new JsonArray();
            int code = (int) num(b, "operationCode", 0);
            JsonArray stages = stages(inst);
            int i = stageIndex(stages, num(inst, "currentStage", 0));
            if (state(inst) == STATE_RUNNING && i >= 0 && (code == OP_AGREE || code == OP_CONFIRM || code == OP_RESERVE)
                    && bool(stages.get(i).getAsJsonObject(), "updateNextStageAssignees") && i + 1 < stages.size() - 1) {
                JsonObject t = new JsonObject();
                t.addProperty("type", 1);
                t.addProperty("text", "请选择“" + str(stages.get(i + 1).getAsJsonObject(), "name") + "”的审批人");
                result.add(t);
            }
            return Reply.envelope(result);
        }
    }

    private Reply execute(Req req) {
        Store.User u = auth(req);
        JsonObject b = req.body();
        synchronized (this) {
            JsonObject inst = instanceOf(str(b, "_id"), u);
            int code = (int) num(b, "operationCode", 0);
            int state = state(inst);
            if (state == STATE_FINISHED || state == STATE_STOPPED) {
                throw new ApiError(400, "流程已结束");
            }
            JsonArray stages = stages(inst);
            if (stages.size() < 2) {
                throw new ApiError(400, "流程没有设置步骤");
            }
            int i = Math.max(0, stageIndex(stages, num(inst, "currentStage", 0)));
            JsonObject stage = stages.get(i).getAsJsonObject();
            String comment = str(b, "comment");
            long now = System.currentTimeMillis();
            if (code == OP_SUBMIT) {
                if (!isDraft(inst)) {
                    throw new ApiError(400, "表单已提交");
                }
                if (!u.id.equals(str(inst, "authorId"))) {
                    throw new ApiError(403, "只有发起人可以提交");
                }
                checkNextStage(stages, 1);
                saveValues(inst, b);
                JsonObject author = array(stage, "assignees").size() > 0 ? array(stage, "assignees").get(0).getAsJsonObject() : null;
                if (author != null) {
                    author.addProperty("operationCode", OP_SUBMIT);
                    author.addProperty("operationTime", now);
                }
                stage.addProperty("state", 1);
                inst.addProperty("state", STATE_RUNNING);
                moveTo(inst, stages, 1);
                timeline(inst, stage, code);
                MessageApi.notifyForm(store, inst, u.id, code);
                return Reply.envelope(success());
            }
            if (state != STATE_RUNNING) {
                throw new ApiError(400, "表单尚未提交");
            }
            JsonObject me = null;
            for (JsonElement a : array(stage, "assignees")) {
                if (u.id.equals(str(a.getAsJsonObject(), "id")) && num(a.getAsJsonObject(), "operationCode", 0) == 0) {
                    me = a.getAsJsonObject();
                }
            }
            if (me == null) {
                throw new ApiError(403, "您不是当前步骤的待处理人");
            }
            JsonObject operation = object(stage, "operation");
            if (code == OP_AGREE || code == OP_CONFIRM || code == OP_RESERVE) {
                int allowed = (int) num(operation, "code", OP_AGREE);
                if (code == OP_CONFIRM ? allowed != OP_CONFIRM : allowed != OP_AGREE) {
                    throw new ApiError(400, "当前步骤不能执行此操作");
                }
                boolean passes = "one".equals(str(stage, "passCondition")) || othersDone(stage, me);
                boolean nextIsStage = i + 1 < stages.size() - 1;
                // the approvers chosen for the next stage replace its assignees; it may not be left without any
                JsonArray next = null;
                JsonArray chosen = array(b, "nextStageAssignees");
                if (passes && nextIsStage && chosen.size() > 0) {
                    next = new JsonArray();
                    for (JsonElement c : chosen) {
                        JsonObject co = c.getAsJsonObject();
                        if (!co.has("selected") || bool(co, "selected")) {
                            String name = str(co, "name");
                            next.add(user(str(co, "id"), empty(name) ? displayName(str(co, "id")) : name));
                        }
                    }
                }
                if (passes && nextIsStage
                        && (next != null ? next : array(stages.get(i + 1).getAsJsonObject(), "assignees")).size() == 0) {
                    throw new ApiError(400, "请先设置“" + str(stages.get(i + 1).getAsJsonObject(), "name") + "”的审批人");
                }
                saveValues(inst, b);
                me.addProperty("operationCode", code);
                me.addProperty("operationTime", now);
                if (comment != null) {
                    me.addProperty("operationComment", comment);
                }
                if (passes) {
                    stage.addProperty("state", 1);
                    if (next != null) {
                        stages.get(i + 1).getAsJsonObject().add("assignees", next);
                    }
                    moveTo(inst, stages, i + 1);
                }
                timeline(inst, stage, code);
                MessageApi.notifyForm(store, inst, u.id, code);
                return Reply.envelope(success());
            }
            if (code == OP_REJECT) {
                if (!bool(operation, "canRevert")) {
                    throw new ApiError(400, "当前步骤不能驳回");
                }
                int target = stageIndex(stages, num(b, "nextStageId", -1));
                if (target < 0 || target >= i) {
                    throw new ApiError(400, "驳回的目标步骤不存在");
                }
                saveValues(inst, b);
                timeline(inst, stage, code);
                for (int k = target; k <= i; k++) {
                    JsonObject st = stages.get(k).getAsJsonObject();
                    st.addProperty("state", 0);
                    for (JsonElement a : array(st, "assignees")) {
                        JsonObject ao = a.getAsJsonObject();
                        ao.addProperty("operationCode", 0);
                        ao.addProperty("operationTime", 0);
                        ao.remove("operationComment");
                    }
                }
                if (comment != null && !comment.isEmpty()) {
                    me.addProperty("operationComment", comment);
                }
                inst.addProperty("currentStage", num(stages.get(target).getAsJsonObject(), "id", 0));
                if (target == 0) {
                    inst.addProperty("state", STATE_DRAFT); // back to the author, who submits it again
                }
                MessageApi.notifyForm(store, inst, u.id, code);
                return Reply.envelope(success());
            }
            throw new ApiError(400, "不支持的操作");
        }
    }

    private static void checkNextStage(JsonArray stages, int next) {
        if (next < stages.size() - 1 && array(stages.get(next).getAsJsonObject(), "assignees").size() == 0) {
            throw new ApiError(400, "请先设置“" + str(stages.get(next).getAsJsonObject(), "name") + "”的审批人");
        }
    }

    private static boolean othersDone(JsonObject stage, JsonObject me) {
        for (JsonElement a : array(stage, "assignees")) {
            if (a.getAsJsonObject() != me && num(a.getAsJsonObject(), "operationCode", 0) == 0) {
                return false;
            }
        }
        return true;
    }

    /** The case moves to stage next; reaching the last (end) stage finishes it. */
    private static void moveTo(JsonObject inst, JsonArray stages, int next) {
        JsonObject st = stages.get(next).getAsJsonObject();
        inst.addProperty("currentStage", num(st, "id", 0));
        if (next >= stages.size() - 1) {
            st.addProperty("state", 1);
            inst.addProperty("state", STATE_FINISHED);
        }
    }

    /** The form's values the handler saw and may have edited (its writable fields). */
    private static void saveValues(JsonObject inst, JsonObject b) {
        for (String key : new String[]{"layout", "fieldValues", "refValues"}) {
            if (b.has(key) && !b.get(key).isJsonNull() && (b.get(key).isJsonObject() || b.get(key).isJsonArray())) {
                inst.add(key, b.get(key).deepCopy());
            }
        }
    }

    private static void timeline(JsonObject inst, JsonObject stage, int code) {
        JsonArray line = array(inst, "timeline");
        JsonObject t = new JsonObject();
        t.addProperty("state", (int) num(stage, "state", 0));
        t.addProperty("stageName", str(stage, "name"));
        t.addProperty("stageId", String.valueOf(num(stage, "id", 0)));
        JsonArray events = new JsonArray();
        JsonObject ev = new JsonObject();
        ev.addProperty("operationCode", code);
        events.add(ev);
        t.add("timeLineEvents", events);
        line.add(t);
        inst.add("timeline", line);
    }

    // ---------------------------------------------------------------- files

    /** The form or sub-form instance a file request names (its form when a sub-form). */
    private JsonObject formOf(String id, Store.User u) {
        JsonObject c = components.get(id);
        return instanceOf(c != null ? str(c, "instanceId") : id, u);
    }

    private static JsonObject attachment(String fileId, String name, String userId, String userName, String ws,
                                         long size, long createAt, boolean folder, String revId) {
        JsonObject a = new JsonObject();
        a.addProperty("fileId", fileId);
        a.addProperty("fileName", name);
        a.addProperty("userId", userId);
        a.addProperty("userName", userName);
        a.addProperty("wsid", ws);
        a.addProperty("fileSize", size);
        a.addProperty("createAt", createAt);
        a.addProperty("isFolder", folder);
        a.addProperty("revId", revId);
        return a;
    }

    /** A cloud file (or folder) of the documents, linked to a form. */
    private Reply linkFile(Req req) {
        Store.User u = auth(req);
        String fileId = str(req.body(), "fileId");
        DocApi.Node n = server.docs == null ? null : server.docs.node(fileId);
        if (n == null) {
            throw new ApiError(404, "文件不存在或已删除");
        }
        synchronized (this) {
            formOf(req.var("id"), u);
            member(n.workspace, u);
            return Reply.envelope(attachment(n.id, n.name, u.id, u.fullname, n.workspace,
                    n.content == null ? 0 : n.content.length, n.createTime, n.folder, String.valueOf(n.updateTime)));
        }
    }

    /** A local file or picture uploaded into a form (multipart, field "file"). */
    private Reply uploadFile(Req req) {
        Store.User u = auth(req);
        Part p = filePart(req);
        if (p == null || p.content.length == 0) {
            throw new ApiError(400, "请选择要上传的文件");
        }
        synchronized (this) {
            JsonObject inst = formOf(req.var("id"), u);
            String ws = str(inst, "workspaceId");
            FormFile f = new FormFile(newId(), empty(p.filename) ? "file" : p.filename, p.content);
            files.put(f.id, f);
            return Reply.envelope(attachment(f.id, f.name, u.id, u.fullname, ws, f.content.length, f.createAt, false, f.id));
        }
    }

    /** Takes a file out of the form's uploads (an uploaded one is deleted). */
    private Reply deleteFile(Req req) {
        Store.User u = auth(req);
        String fid = req.var("fid");
        synchronized (this) {
            JsonObject inst = formOf(req.var("id"), u);
            JsonObject holder = components.containsKey(req.var("id")) ? components.get(req.var("id")) : inst;
            for (Map.Entry<String, JsonElement> e : object(holder, "UploadData").entrySet()) {
                if (e.getValue().isJsonArray()) {
                    JsonArray kept = new JsonArray();
                    for (JsonElement a : e.getValue().getAsJsonArray()) {
                        if (!(a.isJsonObject() && fid.equals(str(a.getAsJsonObject(), "fileId")))) {
                            kept.add(a);
                        }
                    }
                    e.setValue(kept);
                }
            }
            files.remove(fid);
            return Reply.envelope(success());
        }
    }

    private byte[] bytesOf(String fid) {
        FormFile f = files.get(fid);
        if (f != null) {
            return f.content;
        }
        DocApi.Node n = server.docs == null ? null : server.docs.node(fid);
        if (n != null && !n.folder) {
            return server.docs.content(fid);
        }
        throw new ApiError(404, "文件不存在或已删除");
    }

    private String nameOf(String fid) {
        FormFile f = files.get(fid);
        if (f != null) {
            return f.name;
        }
        DocApi.Node n = server.docs == null ? null : server.docs.node(fid);
        return n == null ? fid : n.name;
    }

    private static String mime(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    private Reply thumbnail(Req req) {
        Store.User u = auth(req);
        member(req.var("ws"), u);
        synchronized (this) {
            String fid = req.var("fid");
            return new Reply(200, mime(nameOf(fid)), bytesOf(fid));
        }
    }

    private Reply download(Req req) {
        Store.User u = auth(req);
        synchronized (this) {
            formOf(req.var("id"), u);
            String fid = req.var("fid");
            return new Reply(200, mime(nameOf(fid)), bytesOf(fid));
        }
    }

    private Reply preview(Req req) {
        Store.User u = auth(req);
        synchronized (this) {
            formOf(req.var("id"), u);
            String fid = req.var("fid");
            byte[] bytes = bytesOf(fid);
            String name = nameOf(fid).replace("&", "&amp;").replace("<", "&lt;");
            String body = mime(name).startsWith("image/")
                    ? "<img style=\"max-width:100%\" src=\"../../" + fid + "?access_token=" + req.token() + "\">"
                    : "<p>" + bytes.length + " 字节</p>";
            return Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                    + "</title></head><body><h3>" + name + "</h3>" + body + "</body></html>");
        }
    }

    private Reply uuid(Req req) {
        auth(req);
        int n;
        try {
            n = Integer.parseInt(req.q("n") == null ? "1" : req.q("n").trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "参数错误");
        }
        if (n < 1 || n > 100) {
            throw new ApiError(400, "参数错误");
        }
        JsonArray ids = new JsonArray();
        for (int i = 0; i < n; i++) {
            ids.add(newId().substring(0, 12));
        }
        return Reply.envelope(ids);
    }

    private static final class Part {
        String filename;
        byte[] content;
    }

    /** The part named "file" of a multipart/form-data body (else the first part with a filename). */
    private static Part filePart(Req req) {
        String ct = req.contentType;
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || b < 0) {
            return null;
        }
        String boundary = ct.substring(b + 9);
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        boundary = boundary.trim().replace("\"", "");
        byte[] body = req.rawBody;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Part withName = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) {
                break;
            }
            Part p = new Part();
            p.filename = headerParam(head, "filename");
            p.content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            if ("file".equals(headerParam(head, "name"))) {
                return p;
            }
            if (withName == null && p.filename != null) {
                withName = p;
            }
            pos = next + 2;
        }
        return withName;
    }

    private static String headerParam(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + name.length() + 3;
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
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
}
