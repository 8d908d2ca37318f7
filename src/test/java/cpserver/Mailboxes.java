package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code only: the stub server's message boxes of members who can't log in (the seed's people),
 * read and acted for directly on the server's state.
 */
public final class Mailboxes {

    private Mailboxes() {
    }

    /** Sends a message (the JSON body of the app's outbox request) from a member; returns its id. */
    public static String send(StubServer server, String fromUserId, String body) {
        return MessageApi.of(server).send(fromUserId, JsonParser.parseString(body).getAsJsonObject()).id;
    }

    /** The user's inbox, oldest first: each message as {id, state, detail}. */
    public static List<JsonObject> inbox(StubServer server, String userId) {
        MessageApi api = MessageApi.of(server);
        List<JsonObject> list = new ArrayList<>();
        synchronized (api) {
            for (MessageApi.Msg m : api.inboxOf(userId)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("state", m.deliveries.get(userId).state);
                o.add("detail", m.detail.deepCopy());
                list.add(o);
            }
        }
        return list;
    }

    /** The user's outbox, oldest first: each message as {id, detail, receipts[{userName, acknowledged}]}. */
    public static List<JsonObject> outbox(StubServer server, String userId) {
        MessageApi api = MessageApi.of(server);
        List<JsonObject> list = new ArrayList<>();
        synchronized (api) {
            for (MessageApi.Msg m : api.outboxOf(userId)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.add("detail", m.detail.deepCopy());
                JsonArray receipts = new JsonArray();
                for (MessageApi.Delivery d : m.deliveries.values()) {
                    JsonObject r = new JsonObject();
                    r.addProperty("userName", d.name);
                    r.addProperty("acknowledged", (d.state & MessageApi.RECEIPTED) != 0);
                    receipts.add(r);
                }
                o.add("receipts", receipts);
                list.add(o);
            }
        }
        return list;
    }

    /** The recipient reads a message and sends its read receipt. */
    public static void receipt(StubServer server, String userId, String messageId) {
        MessageApi.of(server).receipt(userId, messageId);
    }
}
