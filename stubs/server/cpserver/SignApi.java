/*
 * Signature endpoints of the stub backend (stand-in for the app's server, which can't be had):
 * each account has at most one handwritten signature image, the one it uploaded last. Enveloped
 * answers ({"code":200,"message":"success","data":..}) as for the other v2017 calls; the images
 * are sent as they were uploaded.
 *
 *   GET  /workspace/api/v2017/sign/name/info            {hasSignName}  (own)
 *   GET  /workspace/api/v2017/sign/name                 the own image
 *   POST /workspace/api/v2017/sign/name?length={bytes}  the image as the whole body
 *   GET  /workspace/api/v2017/ws/{ws}/members/sign/info?userId=   {fileId,userId,wsId,revisionId,hasSignName}
 *   GET  /workspace/api/v2017/ws/{ws}/members/sign/name?userId=   a member's image
 */
package cpserver;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class SignApi {

    /** A signature is a small picture; larger bodies are refused. */
    private static final int MAX_SIZE = 2 * 1024 * 1024;

    /** The instance of each server, for the other families that tell whether a user has signed. */
    private static final Map<StubServer, SignApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Sign {
        final String fileId;
        final int revision;
        final byte[] image;
        final String contentType;

        Sign(String fileId, int revision, byte[] image, String contentType) {
            this.fileId = fileId;
            this.revision = revision;
            this.image = image;
            this.contentType = contentType;
        }
    }

    private final Store store;
    private final Map<String, Sign> signs = new LinkedHashMap<>();

    private SignApi(StubServer server) {
        this.store = server.store;
    }

    static void register(StubServer s) {
        SignApi a = new SignApi(s);
        INSTANCES.put(s, a);
        s.route("GET", "/workspace/api/v2017/sign/name/info", a::ownInfo);
        s.route("GET", "/workspace/api/v2017/sign/name", a::ownImage);
        s.route("POST", "/workspace/api/v2017/sign/name", a::upload);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/members/sign/info", a::memberInfo);
        s.route("GET", "/workspace/api/v2017/ws/{ws}/members/sign/name", a::memberImage);
    }

    /** Whether the user has a signature on this server (member details answer hasSignName). */
    static boolean hasSign(StubServer s, String userId) {
        SignApi a = INSTANCES.get(s);
        return a != null && a.sign(userId) != null;
    }

    // ---------------------------------------------------------------- requests

    private Store.User user(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    private synchronized Sign sign(String userId) {
        return userId == null ? null : signs.get(userId);
    }

    private Reply ownInfo(Req req) {
        Store.User u = user(req);
        JsonObject o = new JsonObject();
        o.addProperty("hasSignName", sign(u.id) != null);
        return Reply.envelope(o);
    }

    private Reply ownImage(Req req) {
        return image(sign(user(req).id));
    }

    private Reply upload(Req req) {
        Store.User u = user(req);
        byte[] data = req.rawBody;
        if (data.length == 0) {
            throw new ApiError(400, "没有签名图片");
        }
        if (data.length > MAX_SIZE) {
            throw new ApiError(400, "签名图片太大");
        }
        String length = req.q("length");
        if (length != null && !length.trim().isEmpty()) {
            long expected;
            try {
                expected = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "文件大小不正确");
            }
            if (expected != data.length) {
                throw new ApiError(400, "签名上传不完整");
            }
        }
        String type = req.contentType.isEmpty() || req.contentType.startsWith("application/")
                ? "image/png" : req.contentType;
        Sign s;
        synchronized (this) {
            Sign old = signs.get(u.id);
            s = new Sign("sign-" + u.id, old == null ? 1 : old.revision + 1, data, type);
            signs.put(u.id, s);
        }
        return Reply.envelope(info(u.id, null, s));
    }

    private Reply memberInfo(Req req) {
        String target = target(req);
        return Reply.envelope(info(target, req.var("ws"), sign(target)));
    }

    private Reply memberImage(Req req) {
        return image(sign(target(req)));
    }

    /** The member asked about (userId, else the caller), both members of the workspace. */
    private String target(Req req) {
        Store.User u = user(req);
        String ws = req.var("ws");
        if (store.workspace(ws) == null || !store.isMember(ws, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        String target = req.q("userId");
        if (target == null || target.trim().isEmpty()) {
            return u.id;
        }
        target = target.trim();
        if (!store.isMember(ws, target)) {
            throw new ApiError(404, "该成员不存在");
        }
        return target;
    }

    private static Reply image(Sign s) {
        if (s == null) {
            throw new ApiError(404, "还没有签名");
        }
        return new Reply(200, s.contentType, s.image);
    }

    private static JsonObject info(String userId, String ws, Sign s) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        if (ws != null) {
            o.addProperty("wsId", ws);
        }
        o.addProperty("hasSignName", s != null);
        if (s != null) {
            o.addProperty("fileId", s.fileId);
            o.addProperty("revisionId", String.valueOf(s.revision));
            o.addProperty("size", s.image.length);
        }
        return o;
    }
}
