/*
 * In-memory state of the stub backend (stand-in for the app's server, which can't be had):
 * accounts, workspaces and their members, login tokens and the SMS / e-mail codes. Filled from
 * seed.json at start; every change lives only as long as the server.
 */
package cpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Store {

    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /** Lifetime of a login token, in seconds (answered as expires_in). */
    static final long TOKEN_SECONDS = 7L * 24 * 3600;
    /** Lifetime of an SMS / e-mail code, in milliseconds. */
    static final long CODE_MILLIS = 10L * 60 * 1000;

    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static final class User {
        String id;
        String username;
        String mobile = "";
        String email = "";
        String password;
        String fullname = "";
        String gender = "";
        String birthday = "";
        long createTime;
        String defaultWorkspace;
    }

    static final class Workspace {
        String id;
        String name;
        String type = "project";
        String description = "";
        String creator;
        long createTime;
        /** "3": not paid for (the app's subscription check); the server answers every workspace so, and only test code marks one paid. */
        int status = 3;
        String expiredTime;
        boolean permanent;
        long memberQuota = 100;
        long storageQuota = 10L * 1024 * 1024 * 1024;
        long storageUsed;
        String logoUrl = "";

        /** End of the expiry day, in ms; a workspace without a date never expires. */
        long expiredMillis() {
            if (expiredTime == null || expiredTime.isEmpty()) {
                return 0L;
            }
            return LocalDate.parse(expiredTime).plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli() - 1;
        }

        boolean isExpired(long now) {
            return !permanent && expiredTime != null && !expiredTime.isEmpty() && expiredMillis() < now;
        }
    }

    static final class Member {
        String workspace;
        String user;
        String role;
        long joinTime;
    }

    private static final class Session {
        final String userId;
        final long expiresAt;

        Session(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Code {
        final String code;
        final long expiresAt;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /** Shape of seed.json. */
    private static final class Seed {
        List<User> users = new ArrayList<>();
        List<Workspace> workspaces = new ArrayList<>();
        List<Member> members = new ArrayList<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Workspace> workspaces = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1000;

    static Store fromSeed() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json not found next to cpserver.StubServer");
            }
            Seed seed = StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            Store s = new Store();
            for (User u : seed.users) {
                s.users.put(u.id, u);
            }
            for (Workspace w : seed.workspaces) {
                s.workspaces.put(w.id, w);
            }
            s.members.addAll(seed.members);
            return s;
        }
    }

    static boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    private static String key(String identity) {
        return identity == null ? "" : identity.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- accounts

    /** The account whose user name, phone or e-mail is this identity (case-insensitive), or null. */
    synchronized User findUser(String identity) {
        String k = key(identity);
        if (k.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (k.equals(key(u.username)) || k.equals(key(u.mobile)) || k.equals(key(u.email))) {
                return u;
            }
        }
        return null;
    }

    synchronized User user(String id) {
        return users.get(id);
    }

    /** A new account named by its phone or e-mail (the caller has checked it is free and valid). */
    synchronized User createUser(String identity, String password) {
        User u = new User();
        do {
            nextUser++;
            u.id = "u" + nextUser;
        } while (users.containsKey(u.id));
        u.username = identity;
        if (isMobile(identity)) {
            u.mobile = identity;
        } else {
            u.email = identity;
        }
        u.password = password;
        u.fullname = identity;
        u.createTime = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    synchronized void setPassword(User u, String password) {
        u.password = password;
    }

    synchronized void setProfile(User u, String fullname, String gender) {
        if (fullname != null) {
            u.fullname = fullname;
        }
        if (gender != null) {
            u.gender = gender;
        }
    }

    /** A new token for the account when the password is right, else null. */
    synchronized String login(String identity, String password) {
        User u = findUser(identity);
        if (u == null || password == null || !password.equals(u.password)) {
            return null;
        }
        String token = randomHex(16);
        sessions.put(token, new Session(u.id, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        return token;
    }

    /** The user of a live token, or null. */
    synchronized User userOfToken(String token) {
        if (token == null) {
            return null;
        }
        Session s = sessions.get(token);
        if (s == null) {
            return null;
        }
        if (s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return users.get(s.userId);
    }

    // ---------------------------------------------------------------- codes

    /** Makes a new 6-digit code for the identity (replacing an older one) and returns it. */
    synchronized String issueCode(String identity) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key(identity), new Code(code, System.currentTimeMillis() + CODE_MILLIS));
        return code;
    }

    /** True when the code is the identity's latest one and still valid. */
    synchronized boolean checkCode(String identity, String code) {
        Code c = codes.get(key(identity));
        if (c == null || code == null) {
            return false;
        }
        if (c.expiresAt < System.currentTimeMillis()) {
            codes.remove(key(identity));
            return false;
        }
        return c.code.equals(code.trim());
    }

    /** A code is used once: after a sign-up or a password reset it is gone. */
    synchronized void consumeCode(String identity) {
        codes.remove(key(identity));
    }

    // ---------------------------------------------------------------- workspaces

    synchronized Workspace workspace(String id) {
        return workspaces.get(id);
    }

    synchronized boolean isMember(String workspaceId, String userId) {
        for (Member m : members) {
            if (m.workspace.equals(workspaceId) && m.user.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    synchronized int memberCount(String workspaceId) {
        int n = 0;
        for (Member m : members) {
            if (m.workspace.equals(workspaceId)) {
                n++;
            }
        }
        return n;
    }

    /** The user's workspaces, the default one first, then in order of joining. */
    synchronized List<Workspace> workspacesOf(User u) {
        List<Workspace> list = new ArrayList<>();
        for (Member m : members) {
            Workspace w = workspaces.get(m.workspace);
            if (m.user.equals(u.id) && w != null && !list.contains(w)) {
                if (w.id.equals(u.defaultWorkspace)) {
                    list.add(0, w);
                } else {
                    list.add(w);
                }
            }
        }
        return list;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
