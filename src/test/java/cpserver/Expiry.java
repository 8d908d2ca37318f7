package cpserver;

import java.time.LocalDate;

/** Test code only: lets a stub-server workspace run out (its expiry day is yesterday). */
public final class Expiry {

    private Expiry() {
    }

    public static void markExpired(StubServer server, String workspaceId) {
        synchronized (server.store) {
            Store.Workspace w = server.store.workspace(workspaceId);
            w.permanent = false;
            w.expiredTime = LocalDate.now(Store.ZONE).minusDays(1).toString();
        }
    }
}
