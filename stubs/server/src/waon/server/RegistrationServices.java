/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * first registration (01120, 01140, 01150, 01160, 20150).
 */
package waon.server;

final class RegistrationServices {

    private RegistrationServices() {
    }

    static void register(CardServer server) {
    }
}
