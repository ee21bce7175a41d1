/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * history from the server (12110).
 */
package waon.server;

final class HistoryServices {

    private HistoryServices() {
    }

    static void register(CardServer server) {
    }
}
