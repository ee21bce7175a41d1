/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * online payment (29110, 27110, 28110): a shop's site places an order (placeOrder) and sends the
 * browser back to the app with the order's trade auth code; the app shows the order (29110) and
 * pays it from the chip's balance (27110) or, for a cancel order, gives the amount back (28110).
 */
package waon.server;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Map;

public final class PaymentServices {
    /** trade_type of a payment order (PaymentFlow KNG001). */
    public static final String PAY = "01";
    /** trade_type of a cancel order (PaymentFlow KNG101). */
    public static final String CANCEL = "10";
    /** No order holds the trade auth code (or not of the service's type). */
    static final String RC_UNKNOWN_CODE = "KVM001";
    /** The order was already paid or cancelled. */
    static final String RC_USED_CODE = "KVM002";
    /** The chip's balance is short of the payment. */
    static final String RC_SHORT_BALANCE = "KVM003";
    /** The cancel would lift the balance over the account's limit. */
    static final String RC_OVER_LIMIT = "KVM004";
    /** The chip's history types (TRADE020 payment, TRADE070 payment cancelled). */
    private static final int CHIP_PAY = 2;
    private static final int CHIP_CANCEL = 7;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An order the server holds by its trade auth code. */
    static final class Order {
        final int amount;
        final String type;
        final String orderNo;
        boolean used;

        Order(int amount, String type, String orderNo) {
            this.amount = amount;
            this.type = type;
            this.orderNo = orderNo;
        }
    }

    private PaymentServices() {
    }

    static void register(CardServer server) {
        server.services.put("29110", (req, reply) -> showOrder(server, req, reply));
        server.services.put("27110", (req, reply) -> pay(server, req, reply));
        server.services.put("28110", (req, reply) -> cancel(server, req, reply));
    }

    /**
     * Places an order as a shop's site would: amount in yen, type PAY or CANCEL, the shop's order
     * number. Returns its trade auth code (25 letters and digits, as App.onCreate accepts).
     */
    public static String placeOrder(CardServer server, int amount, String type, String orderNo) {
        if (amount <= 0 || !(PAY.equals(type) || CANCEL.equals(type))) {
            throw new IllegalArgumentException("order of " + amount + " yen, type " + type);
        }
        synchronized (server) {
            String code;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 25; i++) {
                    sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
                }
                code = sb.toString();
            } while (server.orders.containsKey(code));
            server.orders.put(code, new Order(amount, type, orderNo));
            return code;
        }
    }

    /** The open order of the request's trade auth code; of the type when type is not null. */
    private static Order order(CardServer server, Map<String, String> req, String type) throws CardServer.ServiceError {
        Order o = server.orders.get(req.get("trade_auth_code"));
        if (o == null || type != null && !type.equals(o.type)) {
            throw new CardServer.ServiceError(RC_UNKNOWN_CODE, "このお支払いは見つかりません");
        }
        if (o.used) {
            throw new CardServer.ServiceError(RC_USED_CODE, "このお支払いは手続き済みです");
        }
        return o;
    }

    /** The balance after the order, checked against the chip's balance and the account's limit. */
    private static int balanceAfter(Order o, int balance, Account a) throws CardServer.ServiceError {
        if (PAY.equals(o.type)) {
            if (balance < o.amount) {
                throw new CardServer.ServiceError(RC_SHORT_BALANCE, "WAON残高が不足しています");
            }
            return balance - o.amount;
        }
        if (balance + o.amount > a.balanceLimit) {
            throw new CardServer.ServiceError(RC_OVER_LIMIT, "WAON残高の上限を超えます");
        }
        return balance + o.amount;
    }

    /** 29110: the order of the trade auth code and the chip's balance after it. */
    private static void showOrder(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        Order o = order(server, req, null);
        int after = balanceAfter(o, CardBlocks.fromIcInfo(req.get("ic_info")).balance(), a);
        reply.put("trade_val", String.valueOf(o.amount));
        reply.put("charge_val", "0");
        reply.put("trade_aft_rem_val", String.valueOf(after));
        reply.put("trade_type", o.type);
        reply.put("order_no", o.orderNo);
    }

    /** 27110: takes the payment from the chip's balance through the surl session. */
    private static void pay(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Order o = order(server, req, PAY);
        reply.put("trade_val", String.valueOf(o.amount));
        reply.put("charge_val", "0");
        reply.put("trade_type", o.type);
        reply.put("surl", settle(server, req, o, CHIP_PAY, "020"));
    }

    /** 28110: gives the cancelled amount back to the chip's balance through the surl session. */
    private static void cancel(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Order o = order(server, req, CANCEL);
        reply.put("cancel_val", String.valueOf(o.amount));
        reply.put("surl", settle(server, req, o, CHIP_CANCEL, "070"));
    }

    /**
     * Uses the order up: records it in the account's history (means: its TRADE code) and queues
     * the session that writes the new balance and the history record to the chip; returns surl.
     */
    private static String settle(CardServer server, Map<String, String> req, Order o, int chipType, String means)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        int after = balanceAfter(o, CardBlocks.fromIcInfo(req.get("ic_info")).balance(), a);
        o.used = true;
        LocalDateTime now = LocalDateTime.now();
        a.history.add(new Account.Trade(now, means, o.amount));
        return server.queueCardChange(req, c -> {
            c.balance(after);
            c.addHistory(now, chipType, 0, o.amount, 0);
        });
    }
}
