/*
 * Stand-in for the card's server: not its code. Written from this app's callers. One member's
 * account as the server keeps it in memory, keyed by waon number; the services that read and
 * change each part are in the *Services classes beside it (RegistrationServices, MemberServices,
 * ChargeServices, PointServices, HistoryServices, DeviceChangeServices, PaymentServices).
 */
package waon.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Account {
    /** One trade the server records (history 12110). */
    public static final class Trade {
        public final LocalDateTime at;
        public final String means;
        public final int value;

        public Trade(LocalDateTime at, String means, int value) {
            this.at = at;
            this.means = means;
            this.value = value;
        }
    }

    /** One item of the points held at the server (point list 11110): they expire a year on. */
    public static final class PointItem {
        public final LocalDate at;
        public final String name;
        public int points;

        public PointItem(LocalDate at, String name, int points) {
            this.at = at;
            this.name = name;
            this.points = points;
        }
    }

    public final String waonNo;
    /** The IDm of the phone's chip that holds this card (null for a seed account). */
    public String idm;
    /** The card type of block 0 byte 8 ("01" gives definitions of file type 02, else 03). */
    public String cardType;
    /** Member data as user_inf keys (KANJI/KANA names, BIRTHDAY, MOBILE_TEL_NO_REF, ...). */
    public final Map<String, String> member = new LinkedHashMap<>();
    /** The password's hash as the app sends it. */
    public String passwordHash;
    public String creditNo;
    public String creditExpiry;
    public boolean autoCharge;
    public int autoChargeJudge;
    public int autoChargeAmount;
    public int points;
    /** Value held at the server for the card to take down (32110 dl_enable_point_1). */
    public int heldValue;
    /** What heldValue is made of, by campaign name (the breakdown of 30150). */
    public final Map<String, Integer> heldItems = new LinkedHashMap<>();
    /** The code the phone check (02130) told the member, until 02140 takes it. */
    public String phoneAuthCode;
    /** The items the points are made of (oldest first); their sum is points. */
    public final List<PointItem> pointItems = new ArrayList<>();
    /** Points deposited at the server from the card (26110 srv_dep_point). */
    public int depositedPoints;
    /** The card's last balance and point pockets as the server knows them (a lost card's, moved on reissue). */
    public int cardBalance;
    public int cardPoint1;
    public int cardPoint2;
    /** The lost card whose balance this card is to take (card reissue 15110, then 16110 / 16120). */
    public String reissueFrom;
    public final List<Trade> history = new ArrayList<>();
    public int balanceLimit = 20000;
    public int chargeLimit = 20000;
    public int autoChargeLimit = 20000;
    /** Device change (17110-18120): the password issued, null when none is pending. */
    public String deviceChangePassword;
    /** The old chip's e-money area when 17110 ran (balance, points, flags for the new chip). */
    public CardBlocks deviceChangeCard;

    public Account(String waonNo, String cardType) {
        this.waonNo = waonNo;
        this.cardType = cardType;
    }
}
