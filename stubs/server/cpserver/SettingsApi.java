/*
 * Profile, portrait, feedback, version and update package endpoints of the stub backend (stand-in for the app's server, which can't be had).
 */
package cpserver;

final class SettingsApi {

    private SettingsApi() {
    }

    static void register(StubServer s) {
    }
}
