/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * login and the member menu (32110, 23110, 13110, 14110, 19110, 19120, 31110, 31120, 15110, 16110, 16120, 20110).
 */
package waon.server;

final class MemberServices {

    private MemberServices() {
    }

    static void register(CardServer server) {
    }
}
