/*
 * Markup (comments, state) endpoints of the stub backend (stand-in for the app's server, which can't be had).
 */
package cpserver;

final class MarkupApi {

    private MarkupApi() {
    }

    static void register(StubServer s) {
    }
}
