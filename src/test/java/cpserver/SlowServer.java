package cpserver;

/** Test code only: while the action runs the stub server holds its state, so requests wait as on a slow server. */
public final class SlowServer {

    private SlowServer() {
    }

    public static void holding(StubServer server, Runnable action) {
        synchronized (server.store) {
            action.run();
        }
    }
}
