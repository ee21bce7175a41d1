/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * the charge menu (06110, 07110, 30110, 30120, 30150, 02120-02180, 03160, 03180, 04110, 05110, 05150).
 */
package waon.server;

final class ChargeServices {

    private ChargeServices() {
    }

    static void register(CardServer server) {
    }
}
