/*
 * Construction problem endpoints of the stub backend (stand-in for the app's server, which can't be had).
 */
package cpserver;

final class ProblemApi {

    private ProblemApi() {
    }

    static void register(StubServer s) {
    }
}
