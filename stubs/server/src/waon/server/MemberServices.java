/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * login and the member menu (32110, 23110, 13110, 14110, 19110, 19120, 31110, 31120, 15110, 16110, 16120, 20110).
 */
package waon.server;

import java.util.Map;

final class MemberServices {
    /** No member account for the card's number. */
    static final String RC_NO_MEMBER = "KZMZ10";
    /** The password does not match (login 23110, password change 13110). */
    static final String RC_WRONG_PASSWORD = "KZMZ11";

    private MemberServices() {
    }

    static void register(CardServer server) {
        server.services.put("32110", (req, reply) -> heldValues(server, req, reply));
        server.services.put("23110", (req, reply) -> login(server, req, reply));
    }

    /** The account of the request's waon number. */
    static Account account(CardServer server, Map<String, String> req) throws CardServer.ServiceError {
        Account a = server.accounts.get(req.get("waon_no"));
        if (a == null) {
            throw new CardServer.ServiceError(RC_NO_MEMBER, "会員情報が見つかりません");
        }
        return a;
    }

    /** The member record as the user_inf cookie: "K=V;K=V" in double quotes. */
    static String userInf(Account a) {
        StringBuilder sb = new StringBuilder("\"SRV_SYSTEM_TIME=").append(System.currentTimeMillis())
                .append(";REM_VAL_LMT=").append(a.balanceLimit)
                .append(";T1_CHRG_LMT=").append(a.chargeLimit)
                .append(";T1_AC_LMT=").append(a.autoChargeLimit);
        for (Map.Entry<String, String> e : a.member.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append('"').toString();
    }

    /** 32110: the points (0) and the value (1) the member can take down to the card. */
    private static void heldValues(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        reply.put("dl_enable_point_0", String.valueOf(a.points));
        reply.put("dl_enable_point_1", String.valueOf(a.heldValue));
    }

    /** 23110: checks the password; answers user_inf and, as 21110 does, the versions to update. */
    private static void login(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        if (a.passwordHash == null || !a.passwordHash.equals(req.get("pwd"))) {
            throw new CardServer.ServiceError(RC_WRONG_PASSWORD, "WAONパスワードが正しくありません");
        }
        server.services.get("21110").run(req, reply);
        reply.put("user_inf", userInf(a));
    }
}
