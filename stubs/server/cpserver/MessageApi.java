/*
 * Message (inbox, outbox, receipts) and feed endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * A message sent to the outbox (F12) is kept once: the sender's outbox lists it, and it is delivered
 * to the inbox of each recipient, who keeps an own state and may delete it without touching the others.
 * Each inbox entry has a state of bits as bean MessageBean reads it: unread 1, read 2, receipted 64.
 * A message that asks for a receipt (properties.needReceipt 1) lists in the sender's outbox, for each
 * recipient, whether and when the receipt came. Attachments are widgets of type "2" pointing at a
 * cloud file (style.fileId); each gets an id when sent, and the file can be downloaded (F14) by the
 * sender and the recipients of a message that carries it.
 *
 * Answers are enveloped ({"code":200,"message":"success","data":..}), shapes as the app's parsers
 * read them (server-api.md F4-F12): list -> MessageListBean {count, list[MessageBean], stateCount},
 * one message -> MessageBean {id, state, detail{..}, receipts[]}.
 *
 *   GET    /api/inbox/{uid}/message?p=&l=&q=&c=       inbox page (p from 0, l rows, q -1 newest first, c category)
 *   GET    /api/inbox/{uid}/message/{mid}             one inbox message
 *   POST   /api/inbox/{uid}/message/{mid}?action=read|receipt
 *   POST   /api/inbox/{uid}/message?mid=a,b&action=read
 *   DELETE /api/inbox/{uid}/message/{mid}   and   /api/inbox/{uid}/message?mid=a,b
 *   GET    /api/outbox/{uid}/message?p=&l=&q=&c=      outbox page
 *   POST   /api/outbox/{uid}/message                  send (bean MessageCreateBean)
 *   DELETE /api/outbox/{uid}/message/{mid}  and   /api/outbox/{uid}/message?mid=a,b
 *   GET    /workspace/message/attachment/file/{fileId}?download&access_token=   an attachment's bytes
 *
 * Message centre (F1-F3, F13) and the workspace activity feed (C1). The other endpoint families call
 * notify(...) for what is done there (a task created or acted on, a markup comment with @-members, a
 * form submitted or decided): it adds the feed entry of the workspace and delivers a message of that
 * category (coqui, markup, application) to the people it concerns. What the app has no job to create
 * (a workspace application or invitation from another user, a system notice) comes from
 * messages-seed.json. Notices are in no outbox. State bits of a workspace message: accepted 16,
 * rejected 32 (beside unread 1 / read 2).
 *
 *   GET    /api/inbox/{uid}/service/count?s=1&version=2         [{service, count}] unread per category
 *   GET    /api/inbox/{uid}/service/{type}/message/latest       the newest message of the category
 *   POST   /api/inbox/{uid}/service/{type}/message?action=read  the whole category read
 *   POST   /api/inbox/{uid}/message/{mid}?action=accept|reject  (F7) the message's decision
 *   PUT    /workspace/api/v2017/ws/{ws}/apply/{applyId}          (F13, style.authApi) approve -> [{applyStatus, processed}]
 *   DELETE /workspace/api/v2017/ws/{ws}/apply/{applyId}          (F13) reject
 *   GET    /workspace/{ws}/activity?queryBasic=true&count=&endTime=   the feed, newest first, bare array
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class MessageApi {

    /** Inbox state bits (bean MessageBean). */
    static final int UNREAD = 1;
    static final int READ = 2;
    static final int RECEIPTED = 64;
    static final int ACCEPTED = 16;
    static final int REJECTED = 32;

    /** The categories of the message centre, in the order it lists them (bean MessageTypeBean). */
    static final String[] SERVICES = {"message", "coqui", "markup", "workspace", "system", "application"};

    private static final Map<StubServer, MessageApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** A recipient's copy of a message. */
    static final class Delivery {
        final String userId;
        final String name;
        int state = UNREAD;
        boolean deleted;
        /** When the receipt came, in ms; 0 while none. */
        long receiptTime;

        Delivery(String userId, String name) {
            this.userId = userId;
            this.name = name;
        }
    }

    static final class Msg {
        final String id;
        final String senderId;
        /** The detail as the app reads it: subject, content, from, to, timestamp, widgets, properties... */
        final JsonObject detail;
        final boolean needReceipt;
        final Map<String, Delivery> deliveries = new LinkedHashMap<>();
        boolean outboxDeleted;

        Msg(String id, String senderId, JsonObject detail, boolean needReceipt) {
            this.id = id;
            this.senderId = senderId;
            this.detail = detail;
            this.needReceipt = needReceipt;
        }

        String category() {
            JsonElement e = detail.get("serviceId");
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        long timestamp() {
            return detail.get("timestamp").getAsLong();
        }
    }

    private final StubServer server;
    private final Store store;
    private final List<Msg> messages = new ArrayList<>();
    private int nextMessage = 1;
    private int nextWidget = 1;
    /** The activity feed of all workspaces (C1), oldest first. */
    private final List<JsonObject> feed = new ArrayList<>();
    private int nextActivity = 1;
    /** Workspace applications and invitations (F13) by id: null while open, else the decision. */
    private final Map<String, String> applies = new LinkedHashMap<>();
    /** Who decides each of them (the recipient of its message). */
    private final Map<String, String> applyDeciders = new LinkedHashMap<>();

    private MessageApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer s) {
        MessageApi m = new MessageApi(s);
        BY_SERVER.put(s, m);
        s.route("GET", "/api/inbox/{uid}/message", m::inboxList);
        s.route("POST", "/api/inbox/{uid}/message", m::inboxBatchAction);
        s.route("DELETE", "/api/inbox/{uid}/message", m::inboxBatchDelete);
        s.route("GET", "/api/inbox/{uid}/message/{mid}", m::inboxOne);
        s.route("POST", "/api/inbox/{uid}/message/{mid}", m::inboxAction);
        s.route("DELETE", "/api/inbox/{uid}/message/{mid}", m::inboxDelete);
        s.route("GET", "/api/outbox/{uid}/message", m::outboxList);
        s.route("POST", "/api/outbox/{uid}/message", m::sendRequest);
        s.route("DELETE", "/api/outbox/{uid}/message", m::outboxBatchDelete);
        s.route("DELETE", "/api/outbox/{uid}/message/{mid}", m::outboxDelete);
        s.route("GET", "/workspace/message/attachment/file/{fileId}", m::attachment);
        s.route("GET", "/api/inbox/{uid}/service/count", m::serviceCounts);
        s.route("GET", "/api/inbox/{uid}/service/{type}/message/latest", m::serviceLatest);
        s.route("POST", "/api/inbox/{uid}/service/{type}/message", m::serviceRead);
        s.route("PUT", "/workspace/api/v2017/ws/{ws}/apply/{applyId}", m::applyApprove);
        s.route("DELETE", "/workspace/api/v2017/ws/{ws}/apply/{applyId}", m::applyReject);
        s.route("GET", "/workspace/{ws}/activity", m::activity);
    }

    /** The message endpoints of the server that holds this store. */
    private static MessageApi of(Store store) {
        synchronized (BY_SERVER) {
            for (MessageApi m : BY_SERVER.values()) {
                if (m.store == store) {
                    return m;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- notices from the other families

    /**
     * What a member did in a workspace: a feed entry, and a message of the category (service) to each
     * recipient who is a member of the workspace. custom is the category's customData (taskId,
     * markupId, instanceId...), whose id names the item of the feed entry.
     */
    static void notify(Store store, String ws, String actorId, String service, String subject, String content,
                       JsonObject custom, Iterable<String> recipients) {
        MessageApi m = of(store);
        if (m != null) {
            m.notice(ws, actorId, service, subject, content, custom, recipients);
        }
    }

    /** A task created or acted on: to the people of the task but the actor, and to the current step's executors. */
    static void notifyTask(Store store, TaskApi.Task t, String actorId, String what) {
        java.util.Set<String> to = new java.util.LinkedHashSet<>();
        to.add(t.creator);
        for (TaskApi.TaskUser tu : t.users) {
            to.add(tu.userId);
        }
        for (TaskApi.Step st : t.steps) {
            for (TaskApi.TaskUser tu : st.users) {
                to.add(tu.userId);
            }
        }
        to.remove(actorId);
        if (t.status == TaskApi.RUNNING && t.current >= 0 && t.current < t.steps.size()) {
            for (TaskApi.TaskUser tu : t.steps.get(t.current).users) {
                if (tu.type == 1 && !tu.executed) {
                    to.add(tu.userId);
                }
            }
        }
        JsonObject custom = new JsonObject();
        custom.addProperty("type", what);
        custom.addProperty("taskId", t.id);
        notify(store, t.workspace, actorId, "coqui", t.description, what, custom, to);
    }

    /** A markup comment published: to the members it @-mentions ("@了我"). */
    static void notifyMarkup(Store store, String ws, String actorId, String markupId, String fileId, String fileName,
                             String content, JsonArray at) {
        List<String> to = new ArrayList<>();
        for (JsonElement e : at) {
            to.add(text(e.getAsJsonObject(), "userId"));
        }
        JsonObject custom = new JsonObject();
        custom.addProperty("markupId", markupId);
        custom.addProperty("fileId", fileId);
        custom.addProperty("fileName", fileName);
        notify(store, ws, actorId, "markup", content, "评论了批注", custom, to);
    }

    /** A case submitted or decided (FormApi.OP_*): to its author but the actor, and to who must act now. */
    static void notifyForm(Store store, JsonObject inst, String actorId, int code) {
        java.util.Set<String> to = new java.util.LinkedHashSet<>();
        to.add(text(inst, "authorId"));
        to.remove(actorId);
        JsonObject workflow = inst.has("workflow") ? inst.getAsJsonObject("workflow") : new JsonObject();
        if (workflow.has("stages") && !"2".equals(text(inst, "state"))) {
            for (JsonElement st : workflow.getAsJsonArray("stages")) {
                JsonObject stage = st.getAsJsonObject();
                if (text(stage, "id").equals(text(inst, "currentStage")) && stage.has("assignees")) {
                    for (JsonElement a : stage.getAsJsonArray("assignees")) {
                        if ("0".equals(text(a.getAsJsonObject(), "operationCode"))
                                || text(a.getAsJsonObject(), "operationCode").isEmpty()) {
                            to.add(text(a.getAsJsonObject(), "id"));
                        }
                    }
                }
            }
        }
        String what = code == FormApi.OP_SUBMIT ? "提交了申请" : code == FormApi.OP_REJECT ? "驳回了申请" : "审批了申请";
        JsonObject custom = new JsonObject();
        custom.addProperty("category", text(inst, "name"));
        custom.addProperty("deadline", text(inst, "deadline").isEmpty() ? "0" : text(inst, "deadline"));
        custom.addProperty("instanceId", text(inst, "_id"));
        custom.addProperty("authorId", text(inst, "authorId"));
        notify(store, text(inst, "workspaceId"), actorId, "application", text(inst, "name"), what, custom, to);
    }

    private synchronized void notice(String ws, String actorId, String service, String subject, String content,
                                     JsonObject custom, Iterable<String> recipients) {
        Store.Workspace w = store.workspace(ws);
        if (w == null) {
            return;
        }
        MemberApi members = MemberApi.of(server);
        String actorName = members.nameOf(ws, actorId);
        if (actorName == null) {
            Store.User u = store.user(actorId);
            actorName = u == null ? actorId : u.fullname;
        }
        long now = System.currentTimeMillis();
        String itemId = "";
        for (String key : new String[]{"taskId", "markupId", "instanceId"}) {
            if (custom != null && !text(custom, key).isEmpty()) {
                itemId = text(custom, key);
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", "a" + nextActivity++);
        a.addProperty("workspaceId", ws);
        a.addProperty("activityName", content);
        a.addProperty("activityType", service);
        a.addProperty("actorId", actorId);
        a.addProperty("actorName", actorName);
        a.addProperty("receivers", "");
        JsonObject item = new JsonObject();
        item.addProperty("itemId", itemId);
        item.addProperty("itemName", subject);
        item.addProperty("itemType", service);
        a.add("item", item);
        String line = actorName + content + "：" + subject;
        a.addProperty("displayContent", line);
        a.addProperty("plainDisplayContent", line);
        a.addProperty("publishTime", String.valueOf(now));
        a.addProperty("createTime", String.valueOf(now));
        feed.add(a);

        JsonObject detail = new JsonObject();
        detail.addProperty("subject", subject);
        detail.addProperty("content", actorName + " " + content);
        JsonObject from = new JsonObject();
        from.addProperty("id", actorId);
        from.addProperty("name", actorName);
        detail.add("from", from);
        detail.addProperty("customData", custom == null ? "" : custom.toString());
        Msg msg = message(detail, actorId, service, w, now);
        for (String id : recipients) {
            String name = members.nameOf(ws, id);
            if (id != null && name != null) {
                msg.deliveries.put(id, new Delivery(id, name));
            }
        }
        if (!msg.deliveries.isEmpty()) {
            messages.add(msg);
        }
    }

    /** A notice's message (in no outbox) around its detail. */
    private Msg message(JsonObject detail, String senderId, String service, Store.Workspace w, long time) {
        detail.add("to", new JsonArray());
        detail.addProperty("timestamp", time);
        detail.addProperty("priority", 1);
        detail.addProperty("serviceId", service);
        detail.addProperty("serviceName", service);
        detail.addProperty("workspaceId", w == null ? "" : w.id);
        detail.addProperty("workspaceName", w == null ? "" : w.name);
        if (!detail.has("widgets")) {
            detail.add("widgets", new JsonArray());
        }
        Msg msg = new Msg("msg" + nextMessage++, senderId, detail, false);
        msg.outboxDeleted = true;
        return msg;
    }

    private boolean seeded;

    /**
     * messages-seed.json: workspace applications / invitations and system notices from others. They
     * arrive when the message centre is first asked for them (so the private-message boxes start empty).
     */
    private synchronized void seed() {
        if (seeded) {
            return;
        }
        seeded = true;
        try (java.io.InputStream in = MessageApi.class.getResourceAsStream("messages-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("messages-seed.json not found next to cpserver.MessageApi");
            }
            JsonObject root = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            long now = System.currentTimeMillis();
            for (JsonElement e : root.getAsJsonArray("messages")) {
                JsonObject o = e.getAsJsonObject();
                String service = text(o, "service");
                String to = text(o, "to");
                Store.Workspace w = store.workspace(text(o, "workspaceId"));
                JsonObject detail = new JsonObject();
                detail.addProperty("subject", text(o, "subject"));
                detail.addProperty("content", text(o, "content"));
                JsonObject from = new JsonObject();
                from.addProperty("id", text(o, "fromId"));
                from.addProperty("name", text(o, "fromName"));
                detail.add("from", from);
                JsonArray widgets = new JsonArray();
                String applyId = text(o, "applyId");
                if (!applyId.isEmpty()) {
                    // 拒绝 deletes the application, 批准 puts the decision (F13, style.authApi)
                    String api = "http://api.example/workspace/api/v2017/ws/" + text(o, "workspaceId") + "/apply/" + applyId;
                    widgets.add(actionWidget("拒绝", "DELETE", api, ""));
                    widgets.add(actionWidget("批准", "PUT", api, "{\"status\":1}"));
                    applies.put(applyId, null);
                    applyDeciders.put(applyId, to);
                }
                if (!text(o, "link").isEmpty()) {
                    JsonObject link = new JsonObject();
                    link.addProperty("id", "w" + nextWidget++);
                    link.addProperty("type", "3");
                    link.addProperty("title", text(o, "linkTitle"));
                    link.addProperty("url", text(o, "link"));
                    widgets.add(link);
                }
                detail.add("widgets", widgets);
                Msg msg = message(detail, text(o, "fromId"), service, w,
                        now - number(text(o, "minutesAgo"), 0) * 60000L);
                if (w == null && !text(o, "workspaceName").isEmpty()) {
                    // an invitation to a workspace the user is not in yet
                    detail.addProperty("workspaceId", text(o, "workspaceId"));
                    detail.addProperty("workspaceName", text(o, "workspaceName"));
                }
                Store.User u = store.user(to);
                msg.deliveries.put(to, new Delivery(to, u == null ? to : u.fullname));
                messages.add(msg);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("messages-seed.json could not be read", e);
        }
    }

    private JsonObject actionWidget(String title, String method, String api, String data) {
        JsonObject style = new JsonObject();
        style.addProperty("type", method);
        style.addProperty("authApi", api);
        style.addProperty("data", data);
        JsonObject widget = new JsonObject();
        widget.addProperty("id", "w" + nextWidget++);
        widget.addProperty("type", "1");
        widget.addProperty("title", title);
        widget.addProperty("style", style.toString());
        return widget;
    }

    /** The message endpoints of this server (test code reads what was delivered). */
    static MessageApi of(StubServer s) {
        return BY_SERVER.get(s);
    }

    // ---------------------------------------------------------------- for test code

    /** The messages in the user's inbox (not deleted), oldest first. */
    synchronized List<Msg> inboxOf(String userId) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            Delivery d = m.deliveries.get(userId);
            if (d != null && !d.deleted) {
                list.add(m);
            }
        }
        return list;
    }

    /** The messages in the user's outbox (not deleted), oldest first. */
    synchronized List<Msg> outboxOf(String userId) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.senderId.equals(userId) && !m.outboxDeleted) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Sends a message from a member of the body's workspace, as through the outbox (the body of bean
     * MessageCreateBean); returns it. The sender is the one named, whatever the body's "from" says.
     */
    synchronized Msg send(String senderId, JsonObject body) {
        String subject = text(body, "subject");
        String content = text(body, "content");
        if (subject.isEmpty()) {
            throw new ApiError(400, "标题不能为空");
        }
        if (content.isEmpty()) {
            throw new ApiError(400, "内容不能为空");
        }
        String ws = text(body, "workspaceId");
        Store.Workspace w = store.workspace(ws);
        if (w == null) {
            throw new ApiError(404, "项目不存在");
        }
        MemberApi members = MemberApi.of(server);
        String senderName = members.nameOf(ws, senderId);
        if (senderName == null) {
            throw new ApiError(403, "您不是该项目的成员");
        }
        JsonArray to = body.has("to") && body.get("to").isJsonArray() ? body.getAsJsonArray("to") : new JsonArray();
        Map<String, String> recipients = new LinkedHashMap<>();
        for (JsonElement e : to) {
            String id = e.isJsonObject() ? text(e.getAsJsonObject(), "id") : "";
            if (id.isEmpty()) {
                continue;
            }
            String name = members.nameOf(ws, id);
            if (name == null) {
                String given = e.isJsonObject() ? text(e.getAsJsonObject(), "name") : "";
                throw new ApiError(400, "收件人不是该项目的成员：" + (given.isEmpty() ? id : given));
            }
            recipients.put(id, name);
        }
        if (recipients.isEmpty()) {
            throw new ApiError(400, "您还没有添加收件人");
        }
        boolean needReceipt = body.has("properties") && body.get("properties").isJsonObject()
                && "1".equals(text(body.getAsJsonObject("properties"), "needReceipt"));

        JsonObject detail = new JsonObject();
        detail.addProperty("subject", subject);
        detail.addProperty("content", content);
        JsonObject from = new JsonObject();
        from.addProperty("id", senderId);
        from.addProperty("name", senderName);
        detail.add("from", from);
        JsonArray toList = new JsonArray();
        for (Map.Entry<String, String> r : recipients.entrySet()) {
            JsonObject u = new JsonObject();
            u.addProperty("id", r.getKey());
            u.addProperty("name", r.getValue());
            toList.add(u);
        }
        detail.add("to", toList);
        detail.addProperty("timestamp", System.currentTimeMillis());
        detail.addProperty("priority", body.has("priority") ? body.get("priority").getAsInt() : 1);
        detail.addProperty("serviceId", text(body, "serviceId").isEmpty() ? "message" : text(body, "serviceId"));
        detail.addProperty("serviceName", text(body, "serviceName"));
        detail.addProperty("workspaceId", w.id);
        detail.addProperty("workspaceName", w.name);
        JsonArray widgets = new JsonArray();
        if (body.has("widgets") && body.get("widgets").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("widgets")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject widget = e.getAsJsonObject().deepCopy();
                if (text(widget, "id").isEmpty()) {
                    widget.addProperty("id", "w" + nextWidget++);
                }
                widgets.add(widget);
            }
        }
        detail.add("widgets", widgets);
        if (needReceipt) {
            JsonObject p = new JsonObject();
            p.addProperty("needReceipt", 1);
            detail.add("properties", p);
        }

        Msg m = new Msg("msg" + nextMessage++, senderId, detail, needReceipt);
        for (Map.Entry<String, String> r : recipients.entrySet()) {
            m.deliveries.put(r.getKey(), new Delivery(r.getKey(), r.getValue()));
        }
        messages.add(m);
        return m;
    }

    /** The recipient reads the message and sends its read receipt (as F7 action=receipt). */
    synchronized void receipt(String userId, String messageId) {
        Msg m = inboxMessage(userId, messageId);
        if (!m.needReceipt) {
            throw new ApiError(400, "该消息不需要回执");
        }
        Delivery d = m.deliveries.get(userId);
        markRead(d);
        if ((d.state & RECEIPTED) == 0) {
            d.state |= RECEIPTED;
            d.receiptTime = System.currentTimeMillis();
        }
    }

    // ---------------------------------------------------------------- requests

    /** The token's user, who must be the {uid} of the path. */
    private Store.User owner(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        if (!u.id.equals(req.var("uid"))) {
            throw new ApiError(403, "无权查看他人的消息");
        }
        return u;
    }

    private Reply inboxList(Req req) {
        Store.User u = owner(req);
        String category = req.q("c");
        if ("workspace".equals(category) || "system".equals(category)) {
            seed();
        }
        synchronized (this) {
            List<Msg> list = new ArrayList<>();
            JsonObject counts = new JsonObject();
            int unread = 0;
            int read = 0;
            int deleted = 0;
            for (Msg m : messages) {
                Delivery d = m.deliveries.get(u.id);
                if (d == null || !inCategory(m, category)) {
                    continue;
                }
                if (d.deleted) {
                    deleted++;
                    continue;
                }
                if ((d.state & UNREAD) != 0) {
                    unread++;
                } else {
                    read++;
                }
                list.add(m);
            }
            counts.addProperty("unread", unread);
            counts.addProperty("read", read);
            counts.addProperty("deleted", deleted);
            counts.addProperty("flagged", 0);
            counts.addProperty("rejected", 0);
            counts.addProperty("accepted", 0);
            JsonObject page = page(req, list, m -> inboxBean(m, m.deliveries.get(u.id)));
            page.add("stateCount", counts);
            return Reply.envelope(page);
        }
    }

    private Reply outboxList(Req req) {
        Store.User u = owner(req);
        String category = req.q("c");
        synchronized (this) {
            List<Msg> list = new ArrayList<>();
            for (Msg m : outboxOf(u.id)) {
                if (inCategory(m, category)) {
                    list.add(m);
                }
            }
            return Reply.envelope(page(req, list, this::outboxBean));
        }
    }

    private Reply inboxOne(Req req) {
        Store.User u = owner(req);
        synchronized (this) {
            Msg m = inboxMessage(u.id, req.var("mid"));
            return Reply.envelope(inboxBean(m, m.deliveries.get(u.id)));
        }
    }

    /** F7: read, or send the read receipt (which also marks it read). */
    private Reply inboxAction(Req req) {
        Store.User u = owner(req);
        String action = req.q("action");
        synchronized (this) {
            Msg m = inboxMessage(u.id, req.var("mid"));
            Delivery d = m.deliveries.get(u.id);
            if ("read".equals(action)) {
                markRead(d);
            } else if ("receipt".equals(action)) {
                receipt(u.id, m.id);
            } else if ("accept".equals(action) || "reject".equals(action)) {
                if ((d.state & (ACCEPTED | REJECTED)) != 0) {
                    throw new ApiError(400, "该消息已处理");
                }
                d.state |= "accept".equals(action) ? ACCEPTED : REJECTED;
            } else {
                throw new ApiError(400, "不支持的操作");
            }
            return Reply.envelope(inboxBean(m, d));
        }
    }

    /** F8: mid=a,b&action=read. */
    private Reply inboxBatchAction(Req req) {
        Store.User u = owner(req);
        if (!"read".equals(req.q("action"))) {
            throw new ApiError(400, "不支持的操作");
        }
        synchronized (this) {
            List<Msg> list = inboxMessages(u, req.q("mid"));
            for (Msg m : list) {
                markRead(m.deliveries.get(u.id));
            }
            return Reply.envelope("success");
        }
    }

    private Reply inboxDelete(Req req) {
        Store.User u = owner(req);
        synchronized (this) {
            inboxMessage(u.id, req.var("mid")).deliveries.get(u.id).deleted = true;
            return Reply.envelope("success");
        }
    }

    private Reply inboxBatchDelete(Req req) {
        Store.User u = owner(req);
        synchronized (this) {
            for (Msg m : inboxMessages(u, req.q("mid"))) {
                m.deliveries.get(u.id).deleted = true;
            }
            return Reply.envelope("success");
        }
    }

    private Reply sendRequest(Req req) {
        Store.User u = owner(req);
        Msg m = send(u.id, req.body());
        synchronized (this) {
            return Reply.envelope(outboxBean(m));
        }
    }

    private Reply outboxDelete(Req req) {
        Store.User u = owner(req);
        synchronized (this) {
            outboxMessage(u, req.var("mid")).outboxDeleted = true;
            return Reply.envelope("success");
        }
    }

    private Reply outboxBatchDelete(Req req) {
        Store.User u = owner(req);
        synchronized (this) {
            List<Msg> list = new ArrayList<>();
            for (String id : ids(req.q("mid"))) {
                list.add(outboxMessage(u, id));
            }
            for (Msg m : list) {
                m.outboxDeleted = true;
            }
            return Reply.envelope("success");
        }
    }

    /** F14: a cloud file attached to a message the caller sent or received. */
    private Reply attachment(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        String fileId = req.var("fileId");
        synchronized (this) {
            boolean allowed = false;
            for (Msg m : messages) {
                boolean party = m.senderId.equals(u.id) || m.deliveries.containsKey(u.id);
                if (party && attaches(m, fileId)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                throw new ApiError(404, "附件不存在");
            }
        }
        DocApi.Node n = server.docs.node(fileId);
        if (n == null || n.folder) {
            throw new ApiError(404, "附件文件已被删除");
        }
        return Reply.bytes(req, server.docs.content(fileId), "application/octet-stream");
    }

    /** F1: the unread count of each category. */
    private Reply serviceCounts(Req req) {
        Store.User u = owner(req);
        seed();
        synchronized (this) {
            JsonArray list = new JsonArray();
            for (String service : SERVICES) {
                int unread = 0;
                for (Msg m : inboxOf(u.id)) {
                    if (service.equals(m.category()) && (m.deliveries.get(u.id).state & UNREAD) != 0) {
                        unread++;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("service", service);
                o.addProperty("count", unread);
                list.add(o);
            }
            return Reply.envelope(list);
        }
    }

    /** F2: the category's newest message (data null when it has none). */
    private Reply serviceLatest(Req req) {
        Store.User u = owner(req);
        synchronized (this) {
            Msg latest = null;
            for (Msg m : inboxOf(u.id)) {
                if (req.var("type").equals(m.category()) && (latest == null || m.timestamp() >= latest.timestamp())) {
                    latest = m;
                }
            }
            return Reply.envelope(latest == null ? null : inboxBean(latest, latest.deliveries.get(u.id)));
        }
    }

    /** F3: every message of the category read. */
    private Reply serviceRead(Req req) {
        Store.User u = owner(req);
        if (!"read".equals(req.q("action"))) {
            throw new ApiError(400, "不支持的操作");
        }
        synchronized (this) {
            for (Msg m : inboxOf(u.id)) {
                if (req.var("type").equals(m.category())) {
                    markRead(m.deliveries.get(u.id));
                }
            }
            return Reply.envelope("success");
        }
    }

    private Reply applyApprove(Req req) {
        return decide(req, "wmasApproveed");
    }

    private Reply applyReject(Req req) {
        return decide(req, "wmasRejected");
    }

    /** F13: the decision on an application / invitation; processed when it was decided before. */
    private Reply decide(Req req, String status) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        String id = req.var("applyId");
        synchronized (this) {
            if (!applies.containsKey(id)) {
                throw new ApiError(404, "申请不存在");
            }
            if (!u.id.equals(applyDeciders.get(id))) {
                throw new ApiError(403, "您无权处理该申请");
            }
            String before = applies.get(id);
            if (before == null) {
                applies.put(id, status);
            }
            JsonObject o = new JsonObject();
            o.addProperty("applyStatus", before == null ? status : before);
            o.addProperty("processed", before != null);
            JsonArray list = new JsonArray();
            list.add(o);
            return Reply.envelope(list);
        }
    }

    /** C1: the workspace's feed, newest first, count entries created before endTime (when given). */
    private Reply activity(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        String ws = req.var("ws");
        if (store.workspace(ws) == null) {
            throw new ApiError(404, "项目不存在");
        }
        if (!store.isMember(ws, u.id)) {
            throw new ApiError(403, "您不是该项目的成员");
        }
        int count = number(req.q("count"), 10);
        String end = req.q("endTime");
        long endTime;
        try {
            endTime = end == null || end.trim().isEmpty() ? Long.MAX_VALUE : Long.parseLong(end.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "时间参数不正确");
        }
        synchronized (this) {
            JsonArray list = new JsonArray();
            for (int i = feed.size() - 1; i >= 0 && list.size() < count; i--) {
                JsonObject a = feed.get(i);
                if (ws.equals(text(a, "workspaceId")) && Long.parseLong(text(a, "createTime")) < endTime) {
                    list.add(a.deepCopy());
                }
            }
            return Reply.ok(list);
        }
    }

    // ---------------------------------------------------------------- helpers

    interface Shape {
        JsonObject of(Msg m);
    }

    /** {count, list} of one page: p (from 0) of l rows, newest first when q is -1. */
    private static JsonObject page(Req req, List<Msg> all, Shape shape) {
        List<Msg> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> Long.compare(a.timestamp(), b.timestamp()));
        if ("-1".equals(req.q("q"))) {
            Collections.reverse(sorted);
        }
        int pageIndex = number(req.q("p"), 0);
        int size = number(req.q("l"), 10);
        if (pageIndex < 0 || size <= 0) {
            throw new ApiError(400, "分页参数不正确");
        }
        JsonArray list = new JsonArray();
        for (int i = pageIndex * size; i < sorted.size() && i < (pageIndex + 1) * size; i++) {
            list.add(shape.of(sorted.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", sorted.size());
        o.add("list", list);
        return o;
    }

    private JsonObject inboxBean(Msg m, Delivery d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("state", String.valueOf(d.state));
        o.add("detail", m.detail.deepCopy());
        return o;
    }

    private JsonObject outboxBean(Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("state", String.valueOf(READ));
        o.add("detail", m.detail.deepCopy());
        JsonArray receipts = new JsonArray();
        if (m.needReceipt) {
            for (Delivery d : m.deliveries.values()) {
                JsonObject r = new JsonObject();
                r.addProperty("userName", d.name);
                r.addProperty("acknowledged", (d.state & RECEIPTED) != 0);
                r.addProperty("time", d.receiptTime);
                receipts.add(r);
            }
        }
        o.add("receipts", receipts);
        return o;
    }

    private static void markRead(Delivery d) {
        d.state = (d.state & ~UNREAD) | READ;
    }

    private static boolean inCategory(Msg m, String category) {
        return category == null || category.isEmpty() || category.equals(m.category());
    }

    private Msg inboxMessage(String userId, String id) {
        for (Msg m : messages) {
            Delivery d = m.deliveries.get(userId);
            if (m.id.equals(id) && d != null && !d.deleted) {
                return m;
            }
        }
        throw new ApiError(404, "消息不存在或已删除");
    }

    private Msg outboxMessage(Store.User u, String id) {
        for (Msg m : messages) {
            if (m.id.equals(id) && m.senderId.equals(u.id) && !m.outboxDeleted) {
                return m;
            }
        }
        throw new ApiError(404, "消息不存在或已删除");
    }

    /** The inbox messages of mid=a,b (all must be there, else nothing changes). */
    private List<Msg> inboxMessages(Store.User u, String mids) {
        List<Msg> list = new ArrayList<>();
        for (String id : ids(mids)) {
            list.add(inboxMessage(u.id, id));
        }
        return list;
    }

    private static List<String> ids(String mids) {
        List<String> ids = new ArrayList<>();
        if (mids != null) {
            for (String id : mids.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        if (ids.isEmpty()) {
            throw new ApiError(400, "请选择消息");
        }
        return ids;
    }

    /** Whether a widget of the message is an attachment with this file id (style JSON fileId). */
    private static boolean attaches(Msg m, String fileId) {
        for (JsonElement e : m.detail.getAsJsonArray("widgets")) {
            JsonObject w = e.getAsJsonObject();
            if (!"2".equals(text(w, "type"))) {
                continue;
            }
            try {
                JsonElement style = com.google.gson.JsonParser.parseString(text(w, "style"));
                if (style.isJsonObject() && fileId.equals(text(style.getAsJsonObject(), "fileId"))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // a style that is not JSON names no file
            }
        }
        return false;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static int number(String s, int fallback) {
        if (s == null || s.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "分页参数不正确");
        }
    }
}
