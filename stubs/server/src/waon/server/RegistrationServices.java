/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * first registration (01120, 01140, 01150, 01160, 20150).
 *
 *   01120  registers a member on a chip with no e-money area (mode 02): keeps the member record
 *          (keyed by the new WAON number, with the chip's IDm and the password hash), issues the
 *          number and writes the whole area (card type 01) through the surl session.
 *   01140  checks a partner (JMB) member's number and password; answers the member's data.
 *   01150  as 01120 for the partner path: card type 02, the JMB number as the member number, and
 *          the charge bits of a pending JMB link (status 5) that 01160 clears.
 *   01160  links the card the ic_info shows to its JMB number; a JMB number that is linked to
 *          another WAON answers an error with jmb_lnk_st 3 (the app then withdraws with 20150).
 *   20150  withdraws the card the ic_info shows: drops its member record and link, and the area.
 */
package waon.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

final class RegistrationServices {

    /** A partner (JMB) member as the partner's side knows it. */
    private static final class JmbMember {
        final String password;
        final String[] data;
        /** The WAON number the member is linked to, or null. */
        String waonNo;

        JmbMember(String password, String waonNo, String... data) {
            this.password = password;
            this.waonNo = waonNo;
            this.data = data;
        }
    }

    /** The keys of JmbMember.data in 01140's reply. */
    private static final String[] JMB_KEYS = { "jmb_kanji_sei", "jmb_kanji_mei", "jmb_kana_sei",
            "jmb_kana_mei", "jmb_bdt", "jmb_tel_no", "jmb_mob_add_local_part", "jmb_mob_add_domain_part" };
    /** Charge bits of a pending JMB link (InputChecker.checkStatusBit(5)). */
    private static final String BITS_JMB_PENDING = "10010011";

    private final CardServer server;
    private final Map<String, JmbMember> jmbMembers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastWaonNo = 6900002000000000L;
    private long lastMemberNo = 1000000020000000L;

    private RegistrationServices(CardServer server) {
        this.server = server;
        jmbMembers.put("001234567", new JmbMember("jal1234", null,
                "日本", "太郎", "ニホン", "タロウ", "19750505", "0312345678", "taro", "example.jp"));
        // already linked to a WAON on another phone
        jmbMembers.put("007654321", new JmbMember("jal5678", "6900007777777777",
                "空野", "翼", "ソラノ", "ツバサ", "19800808", "0398765432", "tsubasa", "example.jp"));
    }

    static void register(CardServer server) {
        RegistrationServices r = new RegistrationServices(server);
        server.services.put("01120", (req, reply) -> r.registerMember(req, reply, null));
        server.services.put("01140", r::checkJmbMember);
        server.services.put("01150", (req, reply) -> r.registerMember(req, reply, r.jmbMember(req)));
        server.services.put("01160", r::linkJmb);
        server.services.put("20150", r::withdraw);
    }

    /** 01120 (jmb null) and 01150: a new member, a new number and the area written to the chip. */
    private void registerMember(Map<String, String> req, Map<String, String> reply, String jmbNo)
            throws CardServer.ServiceError {
        String idm = need(req, "idm", "[0-9A-F]{16}");
        if (!CardServer.NO_NUMBER.equals(req.get("waon_no"))) {
            throw new CardServer.ServiceError("KZMR01", "このカードはすでに登録されています");
        }
        Map<String, String> member = new HashMap<>();
        member.put("SBSCRBR_KNJ_SNAME", need(req, "knj_sname", ".+"));
        member.put("SBSCRBR_KNJ_NAME", need(req, "knj_name", ".+"));
        member.put("SBSCRBR_KNA_SNAME", need(req, "kana_sname", ".+"));
        member.put("SBSCRBR_KNA_NAME", need(req, "kana_name", ".+"));
        member.put("BIRTHDAY", need(req, "birthday", "[0-9]{8}"));
        member.put("MOBILE_TEL_NO_REF", need(req, "tel_no", "[0-9]{10,11}"));
        member.put("MAIL_ADD_MOBILE", need(req, "mail_add_mobile", "[^@]+@[^@]+"));
        member.put("MAIL_PERMIT_DIV", need(req, "mail_permit", "0[01]"));
        String pwd = need(req, "pwd", "[0-9a-f]{40}");
        member.put("SCRTY_CD", String.format("%04d", random.nextInt(10000)));

        String number;
        do {
            number = String.valueOf(++lastWaonNo);
        } while (server.accounts.containsKey(number));
        final String waonNo = number;
        Account a = new Account(waonNo, jmbNo == null ? "01" : "02");
        a.idm = idm;
        a.passwordHash = pwd;
        a.member.putAll(member);
        String memberNo;
        if (jmbNo == null) {
            memberNo = String.valueOf(++lastMemberNo);
        } else {
            a.member.put("JMB_NO", jmbNo);
            memberNo = String.format("%16s", jmbNo).replace(' ', '0');
        }
        server.putAccount(a);

        LocalDate today = LocalDate.now();
        DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
        reply.put("w_security_cd", a.member.get("SCRTY_CD"));
        reply.put("surl", server.queueCardChange(req, c -> {
            c.waonNo(waonNo);
            c.cardType(a.cardType);
            for (int off = 9; off < 16; off++) {
                c.flag(0, off, "01");               // card, account, register, login, service, ...
            }
            c.memberNo(memberNo);
            c.flag(1, 8, "01");                     // auth
            c.flag(1, 9, jmbNo == null ? "01" : "00");  // points (mode 02 only)
            c.bits(12, jmbNo == null ? "00000000" : BITS_JMB_PENDING);
            c.block(1)[15] = 1;                     // card version
            c.balance(0);
            if (jmbNo == null) {
                c.pointPeriod(today.format(f), today.plusYears(1).minusDays(1).format(f));
            }
        }));
    }

    /** The 01150 request's JMB number of a known partner member. */
    private String jmbMember(Map<String, String> req) throws CardServer.ServiceError {
        String jmbNo = need(req, "jmb_no", "[0-9]{9}");
        if (!jmbMembers.containsKey(jmbNo)) {
            throw new CardServer.ServiceError("KZMR02", "JMB番号が見つかりません");
        }
        return jmbNo;
    }

    /** 01140: the partner member's data for a right number and password. */
    private void checkJmbMember(Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        String jmbNo = need(req, "jmb_no", "[0-9]{9}");
        JmbMember m = jmbMembers.get(jmbNo);
        if (m == null || !m.password.equals(req.get("jmb_pwd"))) {
            throw new CardServer.ServiceError("KZMR03", "JMB番号またはJMBパスワードが正しくありません");
        }
        reply.put("jmb_no", jmbNo);
        for (int i = 0; i < JMB_KEYS.length; i++) {
            reply.put(JMB_KEYS[i], m.data[i]);
        }
    }

    /** 01160: links the card's JMB number to its WAON and clears the pending link on the chip. */
    private void linkJmb(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = cardAccount(req);
        String jmbNo = a.member.get("JMB_NO");
        JmbMember m = jmbNo == null ? null : jmbMembers.get(jmbNo);
        if (m == null) {
            throw new CardServer.ServiceError("KZMR04", "JMB番号が登録されていません");
        }
        if (m.waonNo != null && !m.waonNo.equals(a.waonNo)) {
            CardServer.ServiceError e = new CardServer.ServiceError("KZMR05", "このJMB番号はほかのWAONに登録されています");
            e.keep.put("jmb_lnk_st", "3");
            throw e;
        }
        m.waonNo = a.waonNo;
        reply.put("jmb_no", jmbNo);
        reply.put("w_security_cd", a.member.get("SCRTY_CD"));
        reply.put("jmb_lnk_st", "1");
        reply.put("surl", server.queueCardChange(req, c -> c.bits(12, "00000000")));
    }

    /** 20150: withdraws the card's WAON: member record, JMB link and the chip's area. */
    private void withdraw(Map<String, String> req, Map<String, String> reply) throws CardServer.ServiceError {
        Account a = cardAccount(req);
        server.accounts.remove(a.waonNo);
        for (JmbMember m : jmbMembers.values()) {
            if (a.waonNo.equals(m.waonNo)) {
                m.waonNo = null;
            }
        }
        reply.put("surl", server.queueAreaRemoval());
    }

    /** The member record of the card the request's ic_info shows, on the chip of its IDm. */
    private Account cardAccount(Map<String, String> req) throws CardServer.ServiceError {
        CardBlocks card = CardBlocks.fromIcInfo(req.get("ic_info"));
        Account a = server.accounts.get(card.waonNo());
        if (a == null || a.idm != null && !a.idm.equals(req.get("idm"))) {
            throw new CardServer.ServiceError("KZMR06", "このカードは登録されていません");
        }
        return a;
    }

    /** The request's field, which must match pattern (else the answer is KWMZ03). */
    private static String need(Map<String, String> req, String key, String pattern) {
        String v = req.get(key);
        if (v == null || !v.matches(pattern)) {
            throw new IllegalArgumentException(key);
        }
        return v;
    }
}
