/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * the charge menu (06110, 07110, 30110, 30120, 30150, 02120-02180, 03160, 03180, 04110, 05110, 05150).
 *
 * Charges (credit 06110, points 07110, held value 30120) raise the balance on the chip through a
 * session (surl) within the limits the login answered (REM_VAL_LMT, T1_CHRG_LMT) and go into the
 * account's history. A credit card is entered (02120), checked by a code told on the phone
 * (02130, 02140), then registered (02180) or put in place of the registered one (03180); mode 03
 * registers at once with the member's phone number (02160). Auto-charge settings are kept on the
 * account and written to the chip (threshold and amount of block 2; 0 is off).
 */
package waon.server;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class ChargeServices {
    /** The amount is past the one-time charge limit (T1_CHRG_LMT). */
    static final String RC_CHARGE_LIMIT = "KZMC01";
    /** The balance after the charge is past the balance limit (REM_VAL_LMT). */
    static final String RC_BALANCE_LIMIT = "KZMC02";
    /** No credit card registered (or one already registered, for 02180 and 02160). */
    static final String RC_CARD_STATE = "KZMC03";
    /** The credit card number, expiry or security code is not valid, or the card has expired. */
    static final String RC_CARD_INVALID = "KZMC04";
    /** The phone check failed: unknown number, no card entered, or a wrong code. */
    static final String RC_PHONE_CHECK = "KZMC05";
    /** The auto-charge amounts are out of range. */
    static final String RC_AUTO_CHARGE = "KZMC06";
    /** More points or held value than there is, or the held value changed meanwhile. */
    static final String RC_NOT_ENOUGH = "KZMC07";
    /** An amount that is not a positive number. */
    static final String RC_AMOUNT = "KZMC08";

    /** Trade codes of the definitions' TRADE items (the chip's type is the first two digits). */
    static final String CREDIT_CHARGE = "030";
    static final String POINT_CHARGE = "050";
    static final String HELD_DOWNLOAD = "060";
    /** Items a page of the held value's breakdown (30150), as CENTER_TRADE_DISP_NUM. */
    static final int PAGE = 5;
    /** The phone types of user_inf TELTYPE1: the member's mobile number. */
    static final String MOBILE = "01";
    /** Auto-charge floor of threshold and amount (WAON_BALANCE_MIN, AUTO_CHARGE_MIN). */
    static final int AUTO_CHARGE_MIN = 1000;

    /** A credit card entered on 02120 until 02180 or 03180 takes it. */
    private static final class Entry {
        final String creditNo;
        final String expiry;
        boolean verified;

        Entry(String creditNo, String expiry) {
            this.creditNo = creditNo;
            this.expiry = expiry;
        }
    }

    private final CardServer server;
    private final Map<String, Entry> entries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ChargeServices(CardServer server) {
        this.server = server;
    }

    static void register(CardServer server) {
        ChargeServices s = new ChargeServices(server);
        server.services.put("06110", s::creditCharge);
        server.services.put("07110", s::pointCharge);
        server.services.put("30110", s::heldValue);
        server.services.put("30150", s::heldList);
        server.services.put("30120", s::heldDownload);
        server.services.put("02120", s::enterCard);
        server.services.put("02130", s::callPhone);
        server.services.put("02140", s::checkCode);
        server.services.put("02180", (req, reply) -> s.takeCard(req, reply, false));
        server.services.put("03180", (req, reply) -> s.takeCard(req, reply, true));
        server.services.put("02160", s::registerWithPhone);
        server.services.put("03160", s::cardSettings);
        server.services.put("04110", s::changeAutoCharge);
        server.services.put("05110", s::switchAutoCharge);
        server.services.put("05150", s::switchAutoCharge);
    }

    // ---- charges ----

    /** 06110: charge_val yen from the registered credit card. */
    private void creditCharge(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        if (a.creditNo == null) {
            throw new CardServer.ServiceError(RC_CARD_STATE, "クレジットカードが登録されていません");
        }
        if (expired(a.creditExpiry)) {
            throw new CardServer.ServiceError(RC_CARD_INVALID, "クレジットカードの有効期限が切れています");
        }
        int value = amount(req.get("charge_val"));
        checkLimits(a, CardBlocks.fromIcInfo(req.get("ic_info")), value, true);
        charge(a, req, reply, value, CREDIT_CHARGE, null);
    }

    /** 07110: charge_val points of the chip (point 1 first) become as much value. */
    private void pointCharge(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        int value = amount(req.get("charge_val"));
        CardBlocks card = CardBlocks.fromIcInfo(req.get("ic_info"));
        if (value > card.point1() + card.point2()) {
            throw new CardServer.ServiceError(RC_NOT_ENOUGH, "チャージできるポイント数を超えています");
        }
        checkLimits(a, card, value, false);
        charge(a, req, reply, value, POINT_CHARGE, c -> {
            int first = Math.min(value, c.point1());
            c.point1(c.point1() - first);
            c.point2(c.point2() - (value - first));
        });
    }

    /** 30110: the value held at the server for the card. */
    private void heldValue(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        reply.put("dl_enable_point_0", String.valueOf(MemberServices.account(server, req).heldValue));
    }

    /** 30150: page page_no of what the held value is made of; next_flg 1 when a page follows. */
    private void heldList(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        int page = Integer.parseInt(req.get("page_no"));
        if (page < 0) {
            throw new IllegalArgumentException("page_no " + page);
        }
        List<Map.Entry<String, Integer>> items = new ArrayList<>(a.heldItems.entrySet());
        for (int i = 0; i < PAGE && page * PAGE + i < items.size(); i++) {
            Map.Entry<String, Integer> e = items.get(page * PAGE + i);
            reply.put("premium_pro_name_" + i, e.getKey());
            reply.put("dl_enable_point_" + i, String.valueOf(e.getValue()));
        }
        reply.put("next_flg", (page + 1) * PAGE < items.size() ? "1" : "0");
    }

    /** 30120: dl_point of the held value (dl_enable_point as the app saw it) to the chip. */
    private void heldDownload(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        int value = amount(req.get("dl_point"));
        if (!String.valueOf(a.heldValue).equals(req.get("dl_enable_point")) || value > a.heldValue) {
            throw new CardServer.ServiceError(RC_NOT_ENOUGH, "受け取れる金額を超えています");
        }
        checkLimits(a, CardBlocks.fromIcInfo(req.get("ic_info")), value, true);
        charge(a, req, reply, value, HELD_DOWNLOAD, null);
        a.heldValue -= value;
        int left = value;
        for (Iterator<Map.Entry<String, Integer>> it = a.heldItems.entrySet().iterator(); it.hasNext() && left > 0;) {
            Map.Entry<String, Integer> e = it.next();
            int take = Math.min(left, e.getValue());
            left -= take;
            if (take == e.getValue()) {
                it.remove();
            } else {
                e.setValue(e.getValue() - take);
            }
        }
    }

    private static void checkLimits(Account a, CardBlocks card, int value, boolean oneTimeLimit)
            throws CardServer.ServiceError {
        if (oneTimeLimit && value > a.chargeLimit) {
            throw new CardServer.ServiceError(RC_CHARGE_LIMIT, "1回のチャージ限度額を超えています");
        }
        if (card.balance() + value > a.balanceLimit) {
            throw new CardServer.ServiceError(RC_BALANCE_LIMIT, "チャージ後の残高が上限額を超えます");
        }
    }

    /** Raises the chip's balance by value (with more, a further change) and records the trade. */
    private void charge(Account a, Map<String, String> req, Map<String, String> reply, int value, String means,
            Consumer<CardBlocks> more) {
        LocalDateTime now = LocalDateTime.now();
        reply.put("surl", server.queueCardChange(req, c -> {
            c.balance(c.balance() + value);
            c.addHistory(now, Integer.parseInt(means.substring(0, 2)), 0, value, 0);
            if (more != null) {
                more.accept(c);
            }
        }));
        a.history.add(new Account.Trade(now, means, value));
    }

    private static int amount(String s) throws CardServer.ServiceError {
        int v = Integer.parseInt(s);
        if (v <= 0) {
            throw new CardServer.ServiceError(RC_AMOUNT, "金額が正しくありません");
        }
        return v;
    }

    // ---- credit card ----

    /** 02120: checks the card; answers the phone numbers of the check (user_inf TEL1, TELTYPE1). */
    private void enterCard(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        String expiry = checkCard(req);
        entries.put(a.waonNo, new Entry(req.get("credit_no"), expiry));
        a.phoneAuthCode = null;
        reply.put("user_inf", "\"TEL1=" + a.member.get("MOBILE_TEL_NO_REF") + ";TELTYPE1=" + MOBILE + "\"");
    }

    /** 02130: calls the phone of type page_no and tells it a new code. */
    private void callPhone(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        if (!entries.containsKey(a.waonNo) || !MOBILE.equals(req.get("page_no"))) {
            throw new CardServer.ServiceError(RC_PHONE_CHECK, "認証の電話をおかけできません");
        }
        a.phoneAuthCode = String.format("%04d", random.nextInt(10000));
    }

    /** 02140: the code told on the phone (trade_auth_code) verifies the card entered. */
    private void checkCode(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        Entry e = entries.get(a.waonNo);
        if (e == null || a.phoneAuthCode == null || !a.phoneAuthCode.equals(req.get("trade_auth_code"))) {
            throw new CardServer.ServiceError(RC_PHONE_CHECK, "認証番号が正しくありません");
        }
        a.phoneAuthCode = null;
        e.verified = true;
    }

    /** 02180 (change false): registers the verified card; 03180 (change true): puts it in place. */
    private void takeCard(Map<String, String> req, Map<String, String> reply, boolean change)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        Entry e = entries.get(a.waonNo);
        if (e == null || !e.verified || !e.creditNo.equals(req.get("credit_no"))) {
            throw new CardServer.ServiceError(RC_PHONE_CHECK, "クレジットカードの認証が済んでいません");
        }
        if ((a.creditNo != null) != change) {
            throw new CardServer.ServiceError(RC_CARD_STATE,
                    change ? "クレジットカードが登録されていません" : "クレジットカードは登録済みです");
        }
        int[] ac = autoCharge(a, req);
        entries.remove(a.waonNo);
        a.creditNo = e.creditNo;
        a.creditExpiry = e.expiry;
        setAutoCharge(a, req, reply, ac);
    }

    /** 02160 (mode 03): registers the card at once, tel_no being the member's phone. */
    private void registerWithPhone(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        if (!req.getOrDefault("tel_no", "").equals(a.member.get("MOBILE_TEL_NO_REF"))) {
            throw new CardServer.ServiceError(RC_PHONE_CHECK, "電話番号がご登録のものと違います");
        }
        String expiry = checkCard(req);
        if (a.creditNo != null) {
            throw new CardServer.ServiceError(RC_CARD_STATE, "クレジットカードは登録済みです");
        }
        int[] ac = autoCharge(a, req);
        a.creditNo = req.get("credit_no");
        a.creditExpiry = expiry;
        setAutoCharge(a, req, reply, ac);
    }

    /** 03160: the registered card (reserve1, masked) and expiry (reserve2 MM/YY), the settings. */
    private void cardSettings(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = registered(req);
        reply.put("reserve1", "************" + a.creditNo.substring(12));
        reply.put("reserve2", a.creditExpiry.substring(0, 2) + "/" + a.creditExpiry.substring(2));
        reply.put("ac_set", a.autoCharge ? "1" : "0");
        reply.put("ac_judge_amount", String.valueOf(a.autoChargeJudge));
        reply.put("ac_amount", String.valueOf(a.autoChargeAmount));
    }

    /** 04110: new auto-charge settings for the registered card. */
    private void changeAutoCharge(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = registered(req);
        setAutoCharge(a, req, reply, autoCharge(a, req));
    }

    /** 05110 / 05150: turns auto-charge on the chip off, or on with the kept settings. */
    private void switchAutoCharge(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = registered(req);
        boolean on = CardBlocks.fromIcInfo(req.get("ic_info")).autoChargeThreshold() == 0;
        if (on && a.autoChargeJudge == 0) {
            throw new CardServer.ServiceError(RC_AUTO_CHARGE, "オートチャージの条件が設定されていません");
        }
        a.autoCharge = on;
        reply.put("surl", server.queueCardChange(req, c -> {
            c.autoChargeThreshold(on ? a.autoChargeJudge : 0);
            c.autoChargeAmount(on ? a.autoChargeAmount : 0);
        }));
    }

    private Account registered(Map<String, String> req) throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        if (a.creditNo == null) {
            throw new CardServer.ServiceError(RC_CARD_STATE, "クレジットカードが登録されていません");
        }
        return a;
    }

    /** Checks credit_no, validity_term (MMYY, not past) and c_security_cd; returns the expiry. */
    private static String checkCard(Map<String, String> req) throws CardServer.ServiceError {
        String no = req.getOrDefault("credit_no", "");
        String term = req.getOrDefault("validity_term", "");
        String code = req.getOrDefault("c_security_cd", "");
        if (!no.matches("[0-9]{16}") || !term.matches("(0[1-9]|1[0-2])[0-9]{2}") || !code.matches("[0-9]{3}")) {
            throw new CardServer.ServiceError(RC_CARD_INVALID, "クレジットカードの情報が正しくありません");
        }
        if (expired(term)) {
            throw new CardServer.ServiceError(RC_CARD_INVALID, "クレジットカードの有効期限が切れています");
        }
        return term;
    }

    /** A card of expiry MMYY can be used to the end of that month. */
    private static boolean expired(String term) {
        YearMonth end = YearMonth.of(2000 + Integer.parseInt(term.substring(2)), Integer.parseInt(term.substring(0, 2)));
        return end.isBefore(YearMonth.now());
    }

    /**
     * The request's ac_set and, when 1, ac_judge_amount and ac_amount in yen: each at least
     * 1,000 in whole thousands, the amount within T1_AC_LMT and both within REM_VAL_LMT.
     * Returns {on, threshold, amount}; off keeps the account's amounts.
     */
    private static int[] autoCharge(Account a, Map<String, String> req) throws CardServer.ServiceError {
        String set = req.get("ac_set");
        if ("0".equals(set)) {
            return new int[] { 0, a.autoChargeJudge, a.autoChargeAmount };
        }
        if (!"1".equals(set)) {
            throw new CardServer.ServiceError(RC_AUTO_CHARGE, "オートチャージの設定が正しくありません");
        }
        int judge = Integer.parseInt(req.get("ac_judge_amount"));
        int amount = Integer.parseInt(req.get("ac_amount"));
        if (judge < AUTO_CHARGE_MIN || amount < AUTO_CHARGE_MIN || judge % 1000 != 0 || amount % 1000 != 0
                || amount > a.autoChargeLimit || judge + amount > a.balanceLimit) {
            throw new CardServer.ServiceError(RC_AUTO_CHARGE, "オートチャージの金額が正しくありません");
        }
        return new int[] { 1, judge, amount };
    }

    /** Keeps the settings on the account and writes them (and the credit flag) to the chip. */
    private void setAutoCharge(Account a, Map<String, String> req, Map<String, String> reply, int[] ac) {
        a.autoCharge = ac[0] == 1;
        a.autoChargeJudge = ac[1];
        a.autoChargeAmount = ac[2];
        reply.put("surl", server.queueCardChange(req, c -> {
            c.flag(1, 11, "01");
            c.autoChargeThreshold(a.autoCharge ? a.autoChargeJudge : 0);
            c.autoChargeAmount(a.autoCharge ? a.autoChargeAmount : 0);
        }));
    }
}
