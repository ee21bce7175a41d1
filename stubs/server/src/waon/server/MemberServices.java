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
    /** Birthday and telephone do not match the member record (19120, 19110). */
    static final String RC_NOT_IDENTIFIED = "KZMZ12";
    /** The limits are already at the raised level (31110, 31120). */
    static final String RC_LIMIT_RAISED = "KZMZ13";
    /** The lost card is unknown or its holder's details do not match (15110). */
    static final String RC_NO_LOST_CARD = "KZMZ14";
    /** No reissued balance waits for this card (16110, 16120). */
    static final String RC_NO_REISSUE = "KZMZ15";
    /** The reissued balance would pass the balance limit (16120). */
    static final String RC_OVER_LIMIT = "KZMZ16";
    /** A balance limit change raises the limits to these. */
    static final int RAISED_BALANCE_LIMIT = 50000;
    static final int RAISED_CHARGE_LIMIT = 49000;

    private static final String[][] PERSONAL = {
        { "knj_sname", "SBSCRBR_KNJ_SNAME" }, { "knj_name", "SBSCRBR_KNJ_NAME" },
        { "kana_sname", "SBSCRBR_KNA_SNAME" }, { "kana_name", "SBSCRBR_KNA_NAME" },
        { "birthday", "BIRTHDAY" },
    };

    private MemberServices() {
    }

    static void register(CardServer server) {
        server.services.put("32110", (req, reply) -> heldValues(server, req, reply));
        server.services.put("23110", (req, reply) -> login(server, req, reply));
        server.services.put("13110", (req, reply) -> changePassword(server, req, reply));
        server.services.put("14110", (req, reply) -> changePersonalInfo(server, req, reply));
        server.services.put("19120", (req, reply) -> identify(account(server, req), req));
        server.services.put("19110", (req, reply) -> resetPassword(server, req, reply));
        server.services.put("31110", (req, reply) -> limitChange(server, req, reply));
        server.services.put("31120", (req, reply) -> applyLimitChange(server, req, reply));
        server.services.put("15110", (req, reply) -> reissue(server, req, reply));
        server.services.put("16110", (req, reply) -> reissuedBalance(server, req, reply));
        server.services.put("16120", (req, reply) -> takeReissuedBalance(server, req, reply));
        server.services.put("20110", (req, reply) -> withdraw(server, req, reply));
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

    /** A form value that must be there and may not break the cookie. */
    private static String value(Map<String, String> req, String key) {
        String v = req.get(key);
        if (v == null || v.isEmpty() || v.indexOf(';') >= 0 || v.indexOf('"') >= 0) {
            throw new IllegalArgumentException(key);
        }
        return v;
    }

    /** 32110: the points (0) and the value (1) the member can take down to the card. */
    private static void heldValues(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        reply.put("dl_enable_point_0", String.valueOf(a.points));
        reply.put("dl_enable_point_1", String.valueOf(a.heldValue));
    }

    private static void checkPassword(Account a, String hash) throws CardServer.ServiceError {
        if (a.passwordHash == null || !a.passwordHash.equals(hash)) {
            throw new CardServer.ServiceError(RC_WRONG_PASSWORD, "WAONパスワードが正しくありません");
        }
    }

    /** 23110: checks the password; answers user_inf and, as 21110 does, the versions to update. */
    private static void login(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        checkPassword(a, req.get("pwd"));
        server.services.get("21110").run(req, reply);
        reply.put("user_inf", userInf(a));
    }

    /** 13110: the new password's hash replaces the old one's. */
    private static void changePassword(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        checkPassword(a, req.get("pre_pwd"));
        a.passwordHash = value(req, "new_pwd");
    }

    /** 14110: names, birthday, telephone, mail and its permit into the record; answers user_inf. */
    private static void changePersonalInfo(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        String tel = value(req, "tel_no");
        String mail = value(req, "mail_add_mobile");
        String permit = value(req, "mail_permit");
        if (!permit.equals("00") && !permit.equals("01")) {
            throw new IllegalArgumentException("mail_permit");
        }
        for (String[] p : PERSONAL) {
            a.member.put(p[1], value(req, p[0]));
        }
        a.member.put("MOBILE_TEL_NO_REF", tel);
        a.member.put("MAIL_ADD_MOBILE", mail);
        a.member.put("MAIL_PERMIT_DIV", permit);
        reply.put("user_inf", userInf(a));
    }

    /** 19120: birthday and telephone must match the member record. */
    private static void identify(Account a, Map<String, String> req) throws CardServer.ServiceError {
        if (!value(req, "birthday").equals(a.member.get("BIRTHDAY"))
                || !value(req, "tel_no").equals(a.member.get("MOBILE_TEL_NO_REF"))) {
            throw new CardServer.ServiceError(RC_NOT_IDENTIFIED, "生年月日または電話番号がご登録の内容と一致しません");
        }
    }

    /** 19110: identifies the member again, then sets the new password. */
    private static void resetPassword(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        identify(a, req);
        a.passwordHash = value(req, "new_pwd");
    }

    private static void checkLimitsRaisable(Account a) throws CardServer.ServiceError {
        if (a.balanceLimit >= RAISED_BALANCE_LIMIT && a.chargeLimit >= RAISED_CHARGE_LIMIT) {
            throw new CardServer.ServiceError(RC_LIMIT_RAISED, "上限額はすでに変更されています");
        }
    }

    /** 31110: the limits now and after the change. */
    private static void limitChange(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        checkLimitsRaisable(a);
        reply.put("chng_bef_balance_limit", String.valueOf(a.balanceLimit));
        reply.put("chng_bef_charge_limit", String.valueOf(a.chargeLimit));
        reply.put("chng_aft_balance_limit", String.valueOf(Math.max(a.balanceLimit, RAISED_BALANCE_LIMIT)));
        reply.put("chng_aft_charge_limit", String.valueOf(Math.max(a.chargeLimit, RAISED_CHARGE_LIMIT)));
    }

    /** 31120: raises the limits; answers user_inf with them. */
    private static void applyLimitChange(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        checkLimitsRaisable(a);
        a.balanceLimit = Math.max(a.balanceLimit, RAISED_BALANCE_LIMIT);
        a.chargeLimit = Math.max(a.chargeLimit, RAISED_CHARGE_LIMIT);
        reply.put("user_inf", userInf(a));
    }

    /** 15110: a lost card of the same holder (names and birthday) is to pass its balance to this card. */
    private static void reissue(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        Account lost = server.accounts.get(value(req, "old_waon_no"));
        boolean same = lost != null && lost != a;
        for (String[] p : PERSONAL) {
            same = same && value(req, p[0]).equals(lost.member.get(p[1]));
        }
        if (!same) {
            throw new CardServer.ServiceError(RC_NO_LOST_CARD, "旧WAON番号またはご本人さま情報が正しくありません");
        }
        a.reissueFrom = lost.waonNo;
    }

    private static Account reissuedCard(CardServer server, Account a) throws CardServer.ServiceError {
        Account lost = a.reissueFrom == null ? null : server.accounts.get(a.reissueFrom);
        if (lost == null) {
            throw new CardServer.ServiceError(RC_NO_REISSUE, "再発行のお手続きがされていません");
        }
        return lost;
    }

    /** 16110: the value and the point pockets the lost card holds for this one. */
    private static void reissuedBalance(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account lost = reissuedCard(server, account(server, req));
        reply.put("dl_valid_value_val", String.valueOf(lost.cardBalance));
        reply.put("pt_rem_val_pckt1", String.valueOf(lost.cardPoint1));
        reply.put("pt_rem_val_pckt2", String.valueOf(lost.cardPoint2));
    }

    /** 16120: writes the lost card's value and points onto this card through surl; the lost card keeps none. */
    private static void takeReissuedBalance(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        Account lost = reissuedCard(server, a);
        int value = lost.cardBalance;
        int point1 = lost.cardPoint1;
        int point2 = lost.cardPoint2;
        if (CardBlocks.fromIcInfo(req.get("ic_info")).balance() + value > a.balanceLimit) {
            throw new CardServer.ServiceError(RC_OVER_LIMIT, "受け取り後の残高が上限額を超えます");
        }
        reply.put("surl", server.queueCardChange(req, c -> {
            c.balance(c.balance() + value);
            c.point1(c.point1() + point1);
            c.point2(c.point2() + point2);
        }));
        lost.cardBalance = 0;
        lost.cardPoint1 = 0;
        lost.cardPoint2 = 0;
        a.reissueFrom = null;
    }

    /** 20110: ends the membership; the card's e-money area goes through surl. */
    private static void withdraw(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = account(server, req);
        reply.put("surl", server.queueAreaRemoval());
        server.accounts.remove(a.waonNo);
    }
}
