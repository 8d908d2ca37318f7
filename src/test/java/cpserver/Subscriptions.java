package cpserver;

/** Test code only: marks a stub-server workspace as paid for (the server answers every workspace unpaid). */
public final class Subscriptions {

    private Subscriptions() {
    }

    public static void markPaid(StubServer server, String workspaceId) {
        synchronized (server.store) {
            server.store.workspace(workspaceId).status = 1;
        }
    }
}
