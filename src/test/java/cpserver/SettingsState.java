package cpserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code only: the stub server's settings state read and set directly: a newer app version
 * published, the package it serves, the feedback kept, an account's portrait and profile.
 */
public final class SettingsState {

    private SettingsState() {
    }

    /** Publishes a newer version of the app (the app has no job that does it). */
    public static void publishVersion(StubServer server, String version, String description) {
        SettingsApi.of(server).publish(version, description);
    }

    public static byte[] packageBytes(StubServer server) {
        return SettingsApi.of(server).packageBytes();
    }

    /** The feedback the server holds, oldest first: {content, contact, userId}. */
    public static List<String[]> feedbacks(StubServer server) {
        List<String[]> list = new ArrayList<>();
        for (SettingsApi.Feedback f : SettingsApi.of(server).feedbacks()) {
            list.add(new String[]{f.content, f.contact, f.userId});
        }
        return list;
    }

    /** The portrait the account uploaded, or null. */
    public static byte[] portrait(StubServer server, String username) {
        return SettingsApi.of(server).portraitOf(server.store.findUser(username).id);
    }

    /** The account's profile as the server holds it: {fullname, gender, birthday}. */
    public static String[] profile(StubServer server, String username) {
        synchronized (server.store) {
            Store.User u = server.store.findUser(username);
            return new String[]{u.fullname, u.gender, u.birthday};
        }
    }
}
