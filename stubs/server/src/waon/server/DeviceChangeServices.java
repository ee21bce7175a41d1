/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * device change (17110, 18110, 18120).
 */
package waon.server;

import java.security.SecureRandom;
import java.util.Map;

final class DeviceChangeServices {
    /** No account waits for a device change with this password and these personal details. */
    static final String RC_NO_DEVICE_CHANGE = "KZMZ40";
    /** The old chip holds no e-money area of the account (17110). */
    static final String RC_NO_AREA = "KZMZ41";
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DeviceChangeServices() {
    }

    static void register(CardServer server) {
        server.services.put("17110", (req, reply) -> begin(server, req, reply));
        server.services.put("18110", (req, reply) -> check(server, req, reply));
        server.services.put("18120", (req, reply) -> move(server, req, reply));
    }

    /**
     * 17110 on the old phone: remembers the chip's area (balance, points, flags) for the account,
     * issues the 9-character password and removes the area from the old chip.
     */
    private static void begin(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        CardBlocks chip = CardBlocks.fromIcInfo(req.get("ic_info"));
        if (!a.waonNo.equals(chip.waonNo())) {
            throw new CardServer.ServiceError(RC_NO_AREA, "携帯電話のWAONを確認できません");
        }
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            pwd.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        a.deviceChangePassword = pwd.toString();
        a.deviceChangeCard = chip;
        reply.put("model_chng_pwd", a.deviceChangePassword);
        reply.put("surl", server.queueAreaRemoval());
    }

    /** 18110 on the new phone: the balance and points the account brings (KMG401). */
    private static void check(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = waiting(server, req);
        reply.put("waon_bl", String.valueOf(a.deviceChangeCard.balance()));
        reply.put("waon_point_bl", String.valueOf(a.deviceChangeCard.point1() + a.deviceChangeCard.point2()));
        reply.put("ap_type", "01".equals(a.cardType) ? "02" : "03");
    }

    /** 18120: writes the account's area onto the new chip's blank area and ends the device change. */
    private static void move(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = waiting(server, req);
        CardBlocks old = a.deviceChangeCard;
        reply.put("surl", server.queueCardChange(req, card -> {
            card.waonNo(a.waonNo);
            card.cardType(a.cardType);
            for (int i = 9; i < 16; i++) {
                card.flag(0, i, old.flag(0, i));
            }
            System.arraycopy(old.block(1), 0, card.block(1), 0, CardBlocks.SIZE);
            card.balance(old.balance());
            card.autoChargeThreshold(old.autoChargeThreshold());
            card.autoChargeAmount(old.autoChargeAmount());
            card.pointPeriod(old.pointStart(), old.pointEnd());
            card.point1(old.point1());
            card.point2(old.point2());
        }));
        a.deviceChangePassword = null;
        a.deviceChangeCard = null;
    }

    /** The account waiting for a device change with the request's password and personal details. */
    private static Account waiting(CardServer server, Map<String, String> req) throws CardServer.ServiceError {
        String pwd = req.get("model_chng_pwd");
        for (Account a : server.accounts.values()) {
            if (a.deviceChangePassword != null && a.deviceChangePassword.equalsIgnoreCase(pwd)
                    && a.member.getOrDefault("SBSCRBR_KNA_SNAME", "").equals(req.get("kana_sname"))
                    && a.member.getOrDefault("SBSCRBR_KNA_NAME", "").equals(req.get("kana_name"))
                    && a.member.getOrDefault("BIRTHDAY", "").equals(req.get("birthday"))
                    && a.member.getOrDefault("MOBILE_TEL_NO_REF", "").equals(req.get("tel_no"))) {
                return a;
            }
        }
        throw new CardServer.ServiceError(RC_NO_DEVICE_CHANGE, "機種変更反映用パスワードまたはご本人さま情報が正しくありません");
    }
}
