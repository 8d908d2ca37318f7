/*
 * Model file (layout tree, sheets) and search endpoints of the stub backend (stand-in for the app's server, which can't be had).
 */
package cpserver;

final class ModelApi {

    private ModelApi() {
    }

    static void register(StubServer s) {
    }
}
