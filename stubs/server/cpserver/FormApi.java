/*
 * Form, template and case endpoints of the stub backend (stand-in for the app's server, which can't be had).
 */
package cpserver;

final class FormApi {

    private FormApi() {
    }

    static void register(StubServer s) {
    }
}
