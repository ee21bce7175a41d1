/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * points (09110, 09120, 11110, 26110, 26120).
 */
package waon.server;

final class PointServices {

    private PointServices() {
    }

    static void register(CardServer server) {
    }
}
