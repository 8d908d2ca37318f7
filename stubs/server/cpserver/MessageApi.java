/*
 * Message (inbox, outbox, receipts) and feed endpoints of the stub backend (stand-in for the app's server, which can't be had).
 */
package cpserver;

final class MessageApi {

    private MessageApi() {
    }

    static void register(StubServer s) {
    }
}
