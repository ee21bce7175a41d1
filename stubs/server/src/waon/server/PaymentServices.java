/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * online payment (29110, 27110, 28110).
 */
package waon.server;

final class PaymentServices {

    private PaymentServices() {
    }

    static void register(CardServer server) {
    }
}
