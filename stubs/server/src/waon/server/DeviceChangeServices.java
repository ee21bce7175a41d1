/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * device change (17110, 18110, 18120).
 */
package waon.server;

final class DeviceChangeServices {

    private DeviceChangeServices() {
    }

    static void register(CardServer server) {
    }
}
