/*
 * Reads the e-money area of the phone's chip through the Felica service and spreads it over public
 * static fields that every screen shares. A read runs open (activate with the permit list, then
 * open), readStatus (identity values, then select and read of 40 blocks), parseBlocks and close.
 * refreshState chains these steps and records the outcome in state. readStatus needs a prior
 * successful open, since it returns 8001 while no handle is held. A read that finds no area clears
 * the card fields and sets 8002, so screens see the zero defaults rather than the previous card.
 */
package app.area;

import android.content.Context;

import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Calendar;
import java.util.Date;

import waon.app.App;

/**
 * The chip layer: reads the e-money area of the phone's IC chip through the Felica service and
 * keeps the card's state and fields. All members are static.
 */
public class AppState {

    /* 状態 */
    public static final int STATE_READABLE = 0;
    /**
     * Returned by open, readStatus and refreshState for any chip failure, beside 0 for success;
     * getIcInfo treats only this value as unusable.
     */
    public static final int STATE_NOT_USABLE = 8001;
    /**
     * Set by readStatus when select or read fails with ID_NO_AREA; readWaonStatus passes it on as
     * its return value.
     */
    public static final int STATE_NO_AREA = 8002;

    /* 電子マネー領域 */
    public static final int SYSTEM_CODE = 0xFE00;
    public static final int SERVICE_CODE = 0x684F;
    /**
     * readStatus asks for blocks 0 to 39 in one read; parseBlocks decodes only blocks 0 to 6, and
     * getIcInfo sizes its empty image as BLOCK_COUNT by BLOCK_SIZE.
     */
    public static final int BLOCK_COUNT = 40;
    public static final int BLOCK_SIZE = 16;

    /* ワンタイムパスの暗号鍵 */
    public static final String cipherKey = "W4kX9qZ2";
    /**
     * Used with cipherKey by CipherUtil.setOnetimePassword; both go into the SHA-256 input of the
     * keystream, so changing either leaves passwords stored earlier undecodable.
     */
    public static final String cipherIv = "p7Hs3Lm0";

    /* 端末情報 */
    public static String idm = "0000000000000000";
    /**
     * idm, icCode and containerIssueInfo hold the uppercase hex of the chip's values from
     * readStatus; clearFields leaves them alone, so they keep the last chip read, and restore
     * compares idm across a re-read.
     */
    public static String icCode = "0000";
    public static String containerIssueInfo = "00000000000000000000000000000000";
    /**
     * Four-digit decimal of block 1 byte 15, so 0x02 gives "0002"; clearFields does not reset it.
     */
    public static String cardVersion = "0000";

    /* 電子マネー情報 */
    public static String waonNo = "0000000000000000";
    public static String jmbNo = "0000000000000000";
    /**
     * Each two-character flag is the hex of one byte of block 0 or 1, so byte 0x01 gives "01";
     * "00" is also what clearFields restores.
     */
    public static String cardType = "00";
    public static String cardStatus = "00";
    public static String accountStatus = "00";
    public static String registerFlag = "00";
    public static String loginFlag = "00";
    public static String serviceFlag = "00";
    public static String registerStatus = "00";
    public static String resultCode = "00";
    public static String authFlag = "00";
    public static String pointFlag = "00";
    public static String autoChargeFlag = "00";
    public static String creditFlag = "00";
    /**
     * All eight bits of block 1 byte 12, highest first: 0x80 gives "10000000".
     */
    public static String chargeBits = "00000000";
    /**
     * The three control flags are the first three characters of the eight-bit string of block 1
     * byte 13; 0x40 gives "01000000", so ctrlFlag1 is "0" and ctrlFlag2 is "1".
     */
    public static String ctrlFlag1 = "0";
    public static String ctrlFlag2 = "0";
    public static String ctrlFlag3 = "0";
    /**
     * The four stop flags are the top four bits of block 1 byte 14, highest first.
     */
    public static String blockFlag1 = "0";
    public static String blockFlag2 = "0";
    public static String blockFlag3 = "0";
    public static String blockFlag4 = "0";
    /**
     * Balance and the two auto-charge values are big-endian four-byte numbers from block 2; bytes
     * 00 00 30 39 give 12345.
     */
    public static int balance = 0;
    public static int autoChargeThreshold = 0;
    public static int autoChargeAmount = 0;
    /**
     * cardInfo and accountInfo are the block 0 and block 1 arrays themselves, not copies, so they
     * share storage with icInfo.
     */
    public static byte[] cardInfo = null;
    public static byte[] accountInfo = null;

    /* ポイント期間 */
    public static Date startDate = null;
    /**
     * Null when the date bytes are all zero, which is how hasPointRecord recognises an area
     * without a point period.
     */
    public static Date endDate = null;
    /**
     * Four-byte big-endian numbers from block 3, bytes 8 to 11 and 12 to 15.
     */
    public static int startPoints = 0;
    public static int endPoints = 0;

    /* 取引履歴（3件） */
    public static String tradeCountBits = "0";
    /**
     * History rows 1 to 3 come from blocks 4 to 6; each date and type byte is stored signed, so a
     * byte of 0x80 or more becomes negative. SessionManager adds 2005 to the year.
     */
    public static int dateYear1, dateMonth1, dateDay1, dateHour1, dateMinute1, typeCode1, valueA1, valueB1;
    public static int dateYear2, dateMonth2, dateDay2, dateHour2, dateMinute2, typeCode2, valueA2, valueB2;
    public static int dateYear3, dateMonth3, dateDay3, dateHour3, dateMinute3, typeCode3, valueA3, valueB3;
    /**
     * Binary string of history byte 6 without leading zeros, so 1 gives "1"; SessionManager parses
     * it back with radix 2.
     */
    public static String bits1 = "0";
    public static String bits2 = "0";
    public static String bits3 = "0";

    /**
     * Outcome of the last chip read; set by refreshState, readStatus, clearStatus and reset, and
     * read through getState without chip access.
     */
    private static int state = STATE_READABLE;
    /**
     * 0 when both services are present, 2 without the Felica service, 3 with Felica but no FSC
     * service; set only by detectFeatures.
     */
    private static int supportStatus = 0;
    /**
     * Changed only by pause, resume and reset, and read only through isActive.
     */
    private static boolean active = false;
    /**
     * Non-null from a successful open until close; readStatus works only through this handle.
     */
    private static Felica openedFelica = null;
    /**
     * Last block image passed to parseBlocks, or null after clearFields.
     */
    private static byte[][] icInfo = null;

    /**
     * Closes before clearing, so no open handle outlives the reset fields.
     */
    public static void reset() {
        shutdown();
        clearFields();
        state = STATE_READABLE;
        active = false;
    }

    /**
     * Restores the card fields to their defaults; the chip identity fields, cardVersion, state and
     * supportStatus are left as they are.
     */
    private static void clearFields() {
        waonNo = "0000000000000000";
        jmbNo = "0000000000000000";
        cardType = cardStatus = accountStatus = registerFlag = loginFlag = serviceFlag = "00";
        registerStatus = resultCode = authFlag = pointFlag = autoChargeFlag = creditFlag = "00";
        chargeBits = "00000000";
        ctrlFlag1 = ctrlFlag2 = ctrlFlag3 = "0";
        blockFlag1 = blockFlag2 = blockFlag3 = blockFlag4 = "0";
        balance = autoChargeThreshold = autoChargeAmount = 0;
        cardInfo = accountInfo = null;
        startDate = endDate = null;
        startPoints = endPoints = 0;
        tradeCountBits = bits1 = bits2 = bits3 = "0";
        dateYear1 = dateMonth1 = dateDay1 = dateHour1 = dateMinute1 = typeCode1 = valueA1 = valueB1 = 0;
        dateYear2 = dateMonth2 = dateDay2 = dateHour2 = dateMinute2 = typeCode2 = valueA2 = valueB2 = 0;
        dateYear3 = dateMonth3 = dateDay3 = dateHour3 = dateMinute3 = typeCode3 = valueA3 = valueB3 = 0;
        // With icInfo null, getIcInfo after a no-area read hands out a fresh zeroed image.
        icInfo = null;
    }

    /* 必要な共通サービスが結合されているかを確認 */
    public static void detectFeatures(Context context) {
        // The Felica service is checked first, so with both services missing the result is 2.
        if (App.getFelicaService() == null) {
            supportStatus = 2;
        } else if (App.getFscService() == null) {
            supportStatus = 3;
        } else {
            supportStatus = 0;
        }
    }

    public static int getSupportStatus() {
        return supportStatus;
    }

    /* 最後に読み取った状態（チップは読まない） */
    public static int getState() {
        return state;
    }

    /* 起動時に読んだ状態を捨て、次の要求でチップを読み直させる */
    public static void clearStatus() {
        state = STATE_READABLE;
    }

    /* チップを読み直して状態を返す */
    public static int refreshState(boolean keepOpen) {
        // A failed open leaves nothing to close, so the method returns 8001 at once.
        if (open(App.getAppContext()) != 0) {
            state = STATE_NOT_USABLE;
            return state;
        }
        try {
            // readStatus returns 0 both for a read card and for a missing area and sets state
            // itself (0 or 8002), so the current state is kept; any other result means a chip
            // error and becomes 8001.
            state = readStatus() == 0 ? state : STATE_NOT_USABLE;
        } finally {
            // The finally block closes even when readStatus throws; with keepOpen the handle stays
            // in openedFelica and the caller must call close.
            if (!keepOpen) {
                close();
            }
        }
        return state;
    }

    /* チップを開く: 0 成功、8001 使用不可 */
    public static int open(Context context) {
        Felica felica = App.getFelicaService();
        if (felica == null) {
            return STATE_NOT_USABLE;
        }
        try {
            // The permit list from AreaFileStore is given at activation, before open.
            felica.activateFelica(AreaFileStore.getPermitList(context));
            felica.open();
            // The handle is stored only after both calls succeed, so readStatus never sees a
            // half-opened chip.
            openedFelica = felica;
            return 0;
        } catch (FelicaException e) {
            // On failure the service is inactivated again, and an error from that is ignored so
            // the caller still gets 8001.
            try {
                felica.inactivateFelica();
            } catch (FelicaException e2) {
            }
            return STATE_NOT_USABLE;
        }
    }

    /* 開いたチップから識別情報と電子マネー領域を読む: 0 成功 */
    public static int readStatus() {
        if (openedFelica == null) {
            return STATE_NOT_USABLE;
        }
        try {
            // Identity values are read before the area is selected, so they are updated even when
            // the area turns out to be missing.
            idm = toHex(openedFelica.getIDm());
            icCode = toHex(openedFelica.getICCode());
            containerIssueInfo = toHex(openedFelica.getContainerIssueInformation());
            byte[][] blocks;
            try {
                openedFelica.select(SYSTEM_CODE);
                blocks = openedFelica.read(SERVICE_CODE, 0, BLOCK_COUNT);
            } catch (FelicaException e) {
                // Only a missing area becomes a null image; any other chip error is rethrown to
                // the outer catch, which returns 8001 before clearFields runs, so the previous
                // card fields stay.
                if (e.getID() != FelicaException.ID_NO_AREA) {
                    throw e;
                }
                blocks = null;
            }
            // Cleared before decoding so that fields of a previous card never mix with this read.
            clearFields();
            if (blocks == null) {
                state = STATE_NO_AREA;
            } else {
                parseBlocks(blocks);
                state = STATE_READABLE;
            }
            return 0;
        } catch (FelicaException e) {
            return STATE_NOT_USABLE;
        }
    }

    /* ウィジェット用: 残高とポイントを読む */
    public static int readWaonStatus() {
        // A chip error is returned as is; a missing area gives 8002 here, since readStatus itself
        // returns 0 for it.
        int rc = readStatus();
        if (rc != 0) {
            return rc;
        }
        return state == STATE_READABLE ? 0 : state;
    }

    public static void close() {
        // Errors are ignored and the handle is dropped either way, so calls after the first do
        // nothing.
        if (openedFelica != null) {
            try {
                openedFelica.close();
                openedFelica.inactivateFelica();
            } catch (FelicaException e) {
            }
            openedFelica = null;
        }
    }

    public static void shutdown() {
        close();
    }

    /* 電子マネー領域の生ブロック（40ブロック）、チップが使えない場合は null */
    public static byte[][] getIcInfo() {
        // Re-reads the chip and closes it; a readable area replaces icInfo through parseBlocks.
        // Only 8001 gives null: after a missing area icInfo is null and a zeroed 40 by 16 image is
        // made. The returned array is icInfo itself.
        if (refreshState(false) == STATE_NOT_USABLE) {
            return null;
        }
        if (icInfo == null) {
            icInfo = new byte[BLOCK_COUNT][BLOCK_SIZE];
        }
        return icInfo;
    }

    /*
     * 電子マネー領域のレイアウト（ブロック番号とブロック内の位置）
     * block 0: WAON番号 BCD 8, カード種別, カード状態, 口座状態, 登録フラグ, ログインフラグ,
     *          サービスフラグ, 登録状態, 結果コード
     * block 1: 会員番号 BCD 8, 認証, ポイント, オートチャージ, クレジット, チャージビット,
     *          制御ビット(1-3), 停止ビット(1-4), カードバージョン(1バイト)
     * block 2: 残高 4, オートチャージ閾値 4, オートチャージ額 4, 取引件数 1
     * block 3: ポイント期間開始 BCD 4 (yyyyMMdd), 終了 BCD 4, ポイント1 4, ポイント2 4
     * block 4-6: 履歴 年(2005起点), 月, 日, 時, 分, 種別, 区分ビット, 金額A 4, 金額B 4
     */
    static void parseBlocks(byte[][] blocks) {
        // Needs at least seven blocks of 16 bytes. bcd writes two hex digits per byte without
        // checking for decimal nibbles, so bytes 12 34 give "1234" and 0xAB gives "AB".
        // Package-private so SessionManager can decode a held card with the same layout.
        icInfo = blocks;
        byte[] b0 = blocks[0];
        waonNo = bcd(b0, 0, 8);
        cardType = bcd(b0, 8, 1);
        cardStatus = bcd(b0, 9, 1);
        accountStatus = bcd(b0, 10, 1);
        registerFlag = bcd(b0, 11, 1);
        loginFlag = bcd(b0, 12, 1);
        serviceFlag = bcd(b0, 13, 1);
        registerStatus = bcd(b0, 14, 1);
        resultCode = bcd(b0, 15, 1);
        cardInfo = b0;

        byte[] b1 = blocks[1];
        jmbNo = bcd(b1, 0, 8);
        authFlag = bcd(b1, 8, 1);
        pointFlag = bcd(b1, 9, 1);
        autoChargeFlag = bcd(b1, 10, 1);
        creditFlag = bcd(b1, 11, 1);
        chargeBits = bits(b1[12], 8);
        String ctrl = bits(b1[13], 8);
        ctrlFlag1 = ctrl.substring(0, 1);
        ctrlFlag2 = ctrl.substring(1, 2);
        ctrlFlag3 = ctrl.substring(2, 3);
        String stop = bits(b1[14], 8);
        blockFlag1 = stop.substring(0, 1);
        blockFlag2 = stop.substring(1, 2);
        blockFlag3 = stop.substring(2, 3);
        blockFlag4 = stop.substring(3, 4);
        // Masked to 0 to 255 before formatting, so byte 0xFF gives "0255".
        cardVersion = String.format("%04d", b1[15] & 0xFF);
        accountInfo = b1;

        byte[] b2 = blocks[2];
        balance = number(b2, 0, 4);
        autoChargeThreshold = number(b2, 4, 4);
        autoChargeAmount = number(b2, 8, 4);
        // Not padded: a count byte of 3 gives "11", which callers read back with Integer.parseInt
        // in radix 2.
        tradeCountBits = Integer.toBinaryString(b2[12] & 0xFF);

        byte[] b3 = blocks[3];
        // Each byte gives two digits of the yyyyMMdd string for date(); eight zeros give null.
        startDate = date(bcd(b3, 0, 4));
        endDate = date(bcd(b3, 4, 4));
        startPoints = number(b3, 8, 4);
        endPoints = number(b3, 12, 4);

        byte[] h = blocks[4];
        dateYear1 = h[0]; dateMonth1 = h[1]; dateDay1 = h[2]; dateHour1 = h[3]; dateMinute1 = h[4];
        typeCode1 = h[5]; bits1 = Integer.toBinaryString(h[6] & 0xFF);
        // Amount A is bytes 7 to 10 and amount B bytes 11 to 14; bytes 00 00 07 D0 at offset 7
        // give 2000. Byte 15 is not read.
        valueA1 = number(h, 7, 4); valueB1 = number(h, 11, 4);
        h = blocks[5];
        dateYear2 = h[0]; dateMonth2 = h[1]; dateDay2 = h[2]; dateHour2 = h[3]; dateMinute2 = h[4];
        typeCode2 = h[5]; bits2 = Integer.toBinaryString(h[6] & 0xFF);
        valueA2 = number(h, 7, 4); valueB2 = number(h, 11, 4);
        h = blocks[6];
        dateYear3 = h[0]; dateMonth3 = h[1]; dateDay3 = h[2]; dateHour3 = h[3]; dateMinute3 = h[4];
        typeCode3 = h[5]; bits3 = Integer.toBinaryString(h[6] & 0xFF);
        valueA3 = number(h, 7, 4); valueB3 = number(h, 11, 4);
    }

    public static boolean hasPointRecord() {
        // Only the start date is checked; endDate may still be null, as when its bytes are zero.
        return startDate != null;
    }

    /* 画面の入力待ちの間、チップの監視を止める */
    public static boolean isActive() {
        // True between resume and the next pause or reset.
        return active;
    }

    public static void pause() {
        active = false;
    }

    public static void resume(Context context) {
        active = true;
    }

    /* アプリの中断から戻ったとき、同じカードが読めるかを確認する */
    public static boolean restore(Object screen) {
        // idm is captured first because refreshState overwrites it. A missing area (8002) still
        // counts as readable here, so the result then rests on idm alone; a failed open
        // short-circuits to false.
        String lastIdm = idm;
        return refreshState(false) != STATE_NOT_USABLE && lastIdm.equals(idm);
    }

    /**
     * Formats len bytes from off as two uppercase hex digits each; serves both the BCD fields and
     * plain hex through toHex.
     */
    private static String bcd(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    private static String bits(byte b, int len) {
        // Masking keeps a negative byte to eight bits, so with len 8 the result is exactly eight
        // characters: 0x40 gives "1000000", padded to "01000000".
        String s = Integer.toBinaryString(b & 0xFF);
        while (s.length() < len) {
            s = "0" + s;
        }
        return s;
    }

    private static int number(byte[] b, int off, int len) {
        int n = 0;
        for (int i = off; i < off + len; i++) {
            // Big-endian: each step shifts the total left by one byte, so 00 00 30 39 gives 0x3039
            // = 12345. With four bytes and a first byte of 0x80 or more, the int comes out
            // negative.
            n = (n << 8) | (b[i] & 0xFF);
        }
        return n;
    }

    private static Date date(String yyyyMMdd) {
        if ("00000000".equals(yyyyMMdd)) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // clear() unsets the time fields, so the Date is the start of that day in the default time
        // zone.
        cal.clear();
        // Calendar months start at 0, hence the -1. Hex letters from bcd make parseInt throw
        // NumberFormatException, and the default lenient Calendar rolls a month of 13 into the
        // next year.
        cal.set(Integer.parseInt(yyyyMMdd.substring(0, 4)),
                Integer.parseInt(yyyyMMdd.substring(4, 6)) - 1,
                Integer.parseInt(yyyyMMdd.substring(6, 8)));
        return cal.getTime();
    }

    private static String toHex(byte[] b) {
        // Hex of the whole array through bcd.
        return bcd(b, 0, b.length);
    }
}
