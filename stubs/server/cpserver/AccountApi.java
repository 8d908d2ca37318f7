/*
 * Account, workspace and user-information endpoints of the stub backend (stand-in for the app's
 * server, which can't be had), plus the tracking / statistics sinks and the web pages the app
 * opens for them (legal pages, password recovery). Shapes follow the app's callers:
 * RegisterActivity, FindpswActivity, FindpswNewActivity, UserService, service/JsonParse (200008),
 * TrackingUtil and WorkspaceMetaBean; log in, user information and the workspace list follow the
 * runtime contract shared by the helpers.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class AccountApi {

    private final StubServer server;
    private final Store store;

    private AccountApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer s) {
        AccountApi a = new AccountApi(s);
        // account (RequestAPI picks the method of these, so any method is taken)
        s.route(null, "/account/identity", a::identity);
        s.route(null, "/account/code", a::code);
        s.route(null, "/account/login", a::login);
        s.route(null, "/account/signup", req -> Reply.ok(a.signup(req)));
        s.route("GET", "/account/userinfo", a::userinfo);
        s.route("PUT", "/account/userinfo", a::editUserinfo);
        s.route("POST", "/account/userinfo", a::editUserinfo);
        // workspaces: the literal /workspace/api/.. and /workspace/account/.. before any /workspace/{ws}/..
        s.route("POST", "/workspace/account/api/signup", req -> Reply.envelope(a.signup(req)));
        s.route("GET", "/workspace/api/v2017/ws/{ws}/meta", a::meta);
        s.route(null, "/workspace/", a::workspaces);
        // tracking and statistics: taken and kept, nothing to answer
        s.route(null, "/trackingcollector/api/collect", req -> Reply.ok(new JsonObject()));
        s.route(null, "/gcp/MobileHome/{page}", req ->
                req.var("page").endsWith(".do") ? Reply.ok(new JsonObject()) : null);
        // web pages
        s.route("GET", "/yun/latest/portal/relevant/page/{kind}/CHS/APP/index.html", a::legalPage);
        s.route("GET", "/forgetInit", req -> Reply.html(200, forgetPage("", null, false)));
        s.route("POST", "/forgetInit", a::forgetPost);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The phone or e-mail, checked; throws the message the user sees. */
    private static String identityOf(String value) {
        if (empty(value)) {
            throw new ApiError(400, "请输入手机号或邮箱");
        }
        if (!Store.isMobile(value) && !Store.isEmail(value)) {
            throw new ApiError(400, "手机号或邮箱格式不正确");
        }
        return value;
    }

    private Store.User auth(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    private void sendCode(String identity) {
        String code = store.issueCode(identity);
        // The code is only written to the server log and is never delivered to the phone or
        // e-mail, so anyone testing sign-up or password recovery against this stub has to read the
        // code from the log.
        server.log("code for " + identity + ": " + code);
    }

    /** Account record: the fields JsonParse reads for 200008, plus those of bean/RegisterBean. */
    private JsonObject account(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("globalId", u.id);
        o.addProperty("fullname", u.fullname);
        o.addProperty("displayName", u.fullname);
        o.addProperty("username", u.username);
        o.addProperty("accountName", u.username);
        o.addProperty("email", u.email);
        o.addProperty("mobile", u.mobile);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.add("avatarPath", new JsonArray());
        o.addProperty("verified", true);
        o.addProperty("mobileVerified", !empty(u.mobile));
        o.addProperty("emailVerified", !empty(u.email));
        o.addProperty("enterpriseUser", false);
        o.addProperty("createTime", String.valueOf(u.createTime));
        return o;
    }

    private String absolute(String url) {
        return url != null && url.startsWith("/") ? server.url() + url : (url == null ? "" : url);
    }

    /** A row of the workspace list, as bean Workspace and UserDao.saveWorkspaces read it. */
    private JsonObject workspaceRow(Store.Workspace w) {
        Store.User creator = store.user(w.creator);
        JsonObject c = new JsonObject();
        c.addProperty("creatorId", w.creator);
        c.addProperty("creatorName", creator != null ? creator.fullname : "");
        c.addProperty("creatorAccount", creator != null ? creator.username : "");
        JsonObject o = new JsonObject();
        o.addProperty("id", w.id);
        o.addProperty("name", w.name);
        o.addProperty("type", w.type);
        o.addProperty("description", w.description);
        o.addProperty("logoUrl", absolute(w.logoUrl));
        o.addProperty("status", String.valueOf(w.status));
        o.addProperty("memberCount", store.memberCount(w.id));
        o.add("creator", c);
        o.addProperty("createTime", w.createTime);
        o.addProperty("isExpired", w.isExpired(System.currentTimeMillis()));
        return o;
    }

    // ---------------------------------------------------------------- account

    /** RegisterActivity: the phone / e-mail may sign up only while no account has it. */
    private Reply identity(Req req) {
        String id = identityOf(req.field("id"));
        if (store.findUser(id) != null) {
            throw new ApiError(409, "该账号已注册");
        }
        return Reply.ok(success());
    }

    /**
     * Without a code: sends a new code to the phone / e-mail (written to the log). With a code
     * (FindpswActivity.verifyCodeInfo): checks it for an existing account; a new password given
     * with it ("password" or "newPassword", query or body) replaces the old one. The recovery
     * screen appends "code=" to the URL without "&", so "mobile=13800000000code=123456" is read as
     * mobile + code.
     */
    private Reply code(Req req) {
        String mobile = req.field("mobile");
        String code = req.field("code");
        if (mobile != null) {
            int glued = mobile.indexOf("code=");
            if (glued >= 0) {
                if (code == null) {
                    code = mobile.substring(glued + 5).trim();
                }
                mobile = mobile.substring(0, glued).trim();
            }
        }
        String identity = identityOf(mobile);
        if (code == null) {
            sendCode(identity);
            return Reply.ok(success());
        }
        if (code.isEmpty()) {
            throw new ApiError(400, "请输入验证码");
        }
        Store.User u = store.findUser(identity);
        if (u == null) {
            throw new ApiError(404, "该账号未注册");
        }
        if (!store.checkCode(identity, code)) {
            throw new ApiError(400, "验证码错误或已过期");
        }
        String password = req.field("password");
        if (empty(password)) {
            password = req.field("newPassword");
        }
        if (!empty(password)) {
            store.setPassword(u, password);
            store.consumeCode(identity);
        }
        return Reply.ok(success());
    }

    /** {captcha, identity, password}: a new account named by its phone or e-mail. */
    private JsonObject signup(Req req) {
        String identity = identityOf(req.field("identity"));
        if (store.findUser(identity) != null) {
            throw new ApiError(409, "该账号已注册");
        }
        String captcha = req.field("captcha");
        if (empty(captcha)) {
            throw new ApiError(400, "请输入验证码");
        }
        if (!store.checkCode(identity, captcha)) {
            throw new ApiError(400, "验证码错误或已过期");
        }
        String password = req.field("password");
        if (empty(password)) {
            throw new ApiError(400, "请输入密码");
        }
        Store.User u = store.createUser(identity, password);
        store.consumeCode(identity);
        return account(u);
    }

    /** {username, password} (user name, phone or e-mail) -> {access_token, expires_in}. */
    private Reply login(Req req) {
        String username = req.field("username");
        String password = req.field("password");
        if (empty(username) || empty(password)) {
            throw new ApiError(400, "请输入用户名和密码");
        }
        String token = store.login(username, password);
        if (token == null) {
            throw new ApiError(401, "用户名或密码错误");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("expires_in", Store.TOKEN_SECONDS);
        return Reply.ok(o);
    }

    private Reply userinfo(Req req) {
        return Reply.ok(account(auth(req)));
    }

    /** SelfInformationActivity: {"fullname":..}, {"gender":"m"|"f"} or {"birthday":"yyyy-M-d"}. */
    private Reply editUserinfo(Req req) {
        Store.User u = auth(req);
        String fullname = req.field("fullname");
        String gender = req.field("gender");
        String birthday = req.field("birthday");
        if (fullname != null && fullname.isEmpty()) {
            throw new ApiError(400, "姓名不能为空");
        }
        if (gender != null && !gender.equals("m") && !gender.equals("f")) {
            throw new ApiError(400, "性别不正确");
        }
        if (birthday != null && !birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            throw new ApiError(400, "出生日期不正确");
        }
        store.setProfile(u, fullname, gender);
        if (birthday != null) {
            synchronized (store) {
                u.birthday = birthday;
            }
        }
        return Reply.ok(success());
    }

    // ---------------------------------------------------------------- workspaces

    /** The token's user's workspaces, default first. */
    private Reply workspaces(Req req) {
        Store.User u = auth(req);
        JsonArray list = new JsonArray();
        for (Store.Workspace w : store.workspacesOf(u)) {
            list.add(workspaceRow(w));
        }
        return Reply.ok(list);
    }

    /** TrackingUtil: bean WorkspaceMetaBean, enveloped. */
    private Reply meta(Req req) {
        Store.User u = auth(req);
        Store.Workspace w = store.workspace(req.var("ws"));
        if (w == null) {
            throw new ApiError(404, "项目不存在");
        }
        if (!store.isMember(w.id, u.id)) {
            throw new ApiError(403, "您不是该项目的成员");
        }
        Store.User creator = store.user(w.creator);
        long expired = w.expiredMillis();
        JsonObject basic = new JsonObject();
        basic.addProperty("name", w.name);
        basic.addProperty("creatorId", w.creator);
        basic.addProperty("creatorName", creator != null ? creator.fullname : "");
        basic.addProperty("description", w.description);
        basic.addProperty("expiredTime", expired);
        basic.addProperty("expiredTimeStr", expired == 0 ? ""
                : DateTimeFormatter.ofPattern("yyyy-MM-dd").format(Instant.ofEpochMilli(expired).atZone(Store.ZONE)));
        basic.addProperty("type", w.type);
        basic.addProperty("createTime", w.createTime);
        basic.addProperty("permanent", w.permanent);
        basic.addProperty("status", w.status);
        JsonArray quota = new JsonArray();
        quota.add(quota("member", w.memberQuota, store.memberCount(w.id)));
        quota.add(quota("storage", w.storageQuota, w.storageUsed));
        JsonObject quotaInfo = new JsonObject();
        quotaInfo.addProperty("expiredTime", expired);
        quotaInfo.add("quota", quota);
        JsonObject o = new JsonObject();
        o.add("basicInfo", basic);
        o.add("quotaInfo", quotaInfo);
        return Reply.envelope(o);
    }

    private static JsonObject quota(String key, long quota, long usage) {
        JsonObject q = new JsonObject();
        q.addProperty("key", key);
        q.addProperty("quota", String.valueOf(quota));
        q.addProperty("usage", String.valueOf(usage));
        q.addProperty("remain", String.valueOf(Math.max(0, quota - usage)));
        return q;
    }

    // ---------------------------------------------------------------- pages

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;line-height:1.6;color:#333}"
                + "h1{font-size:20px}label{display:block;margin-top:10px}"
                + "input{width:100%;box-sizing:border-box;padding:8px;font-size:16px}"
                + "button{margin-top:14px;margin-right:8px;padding:8px 16px;font-size:16px;"
                + "background:#5691fd;color:#fff;border:0;border-radius:4px}"
                + ".err{color:#d0021b}.ok{color:#2e8b57}</style></head>\n<body>\n"
                + "<h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    /** RegisterActivity / SystemSetActivity: the privacy policy and the user agreement. */
    private Reply legalPage(Req req) {
        String kind = req.var("kind");
        if ("privacy".equals(kind)) {
            return Reply.html(200, page("隐私条款",
                    "<p>我们重视您的隐私。本应用仅收集提供服务所必需的信息：账号（手机号或邮箱）、姓名、"
                            + "您在项目中创建和上传的内容，以及为改进服务而统计的使用数据。</p>"
                            + "<p>这些信息只用于为您提供协作服务，不会出售给任何第三方。</p>"
                            + "<p>您可以随时在应用中修改个人信息，或联系管理员注销账号。</p>"));
        }
        if ("agreement".equals(kind)) {
            return Reply.html(200, page("用户协议",
                    "<p>欢迎使用本应用。注册即表示您同意本协议。</p>"
                            + "<p>您应妥善保管账号和密码，并对账号下的一切行为负责。</p>"
                            + "<p>您上传的内容须合法，不得侵犯他人权益。项目到期后，项目内容将按服务条款处理。</p>"));
        }
        return null;
    }

    /** FindpswNewActivity's page: identity, code and new password, posted back to /forgetInit. */
    private static String forgetPage(String identity, String message, boolean error) {
        String note = message == null ? ""
                : "<p class=\"" + (error ? "err" : "ok") + "\">" + esc(message) + "</p>\n";
        return page("找回密码", note
                + "<form method=\"post\" action=\"/forgetInit\" accept-charset=\"UTF-8\">\n"
                + "<label>手机号或邮箱<input name=\"identity\" value=\"" + esc(identity) + "\"></label>\n"
                + "<button type=\"submit\" name=\"action\" value=\"code\">获取验证码</button>\n"
                + "<label>验证码<input name=\"code\" inputmode=\"numeric\"></label>\n"
                + "<label>新密码<input type=\"password\" name=\"password\"></label>\n"
                + "<label>确认新密码<input type=\"password\" name=\"password2\"></label>\n"
                + "<button type=\"submit\" name=\"action\" value=\"reset\">重置密码</button>\n"
                + "</form>");
    }

    /** action=code sends a code to an existing account; action=reset checks it and sets the password. */
    private Reply forgetPost(Req req) {
        String identity = req.field("identity");
        String action = req.field("action");
        try {
            identityOf(identity);
            if (store.findUser(identity) == null) {
                throw new ApiError(404, "该账号未注册");
            }
            if ("code".equals(action)) {
                sendCode(identity);
                return Reply.html(200, forgetPage(identity, "验证码已发送，请查收", false));
            }
            String code = req.field("code");
            String password = req.field("password");
            String password2 = req.field("password2");
            if (empty(code)) {
                throw new ApiError(400, "请输入验证码");
            }
            if (empty(password)) {
                throw new ApiError(400, "请输入新密码");
            }
            if (password2 != null && !password.equals(password2)) {
                throw new ApiError(400, "两次输入的密码不一致");
            }
            if (!store.checkCode(identity, code)) {
                throw new ApiError(400, "验证码错误或已过期");
            }
            store.setPassword(store.findUser(identity), password);
            store.consumeCode(identity);
            return Reply.html(200, page("找回密码", "<p class=\"ok\">密码已重置，请使用新密码登录。</p>"));
        } catch (ApiError e) {
            return Reply.html(e.status, forgetPage(identity, e.getMessage(), true));
        }
    }
}
