/*
 * Stand-in for the card's server: not its code. Written from this app's callers (AppState's
 * block layout, the FSC and Felica stand-ins' card image lines).
 *
 * The card's e-money area as the request's ic_info shows it: 40 blocks of 16 bytes, in
 * AppState.parseBlocks's layout:
 *   block 0: waon number BCD 8, card type, card status, account status, register flag, login
 *            flag, service flag, register status, result code (one BCD byte each)
 *   block 1: member number BCD 8, auth, point, auto-charge, credit (BCD bytes), charge bits,
 *            control bits, stop bits, card version (one byte)
 *   block 2: balance 4, auto-charge threshold 4, auto-charge amount 4, trade count 1
 *   block 3: point period start BCD 4 (yyyyMMdd), end BCD 4, point 1 4, point 2 4
 *   block 4-6: history, a ring the trade count (1-3) points into at the newest record (as
 *            WaonHistoryScreen.buildTradeHistory reads it): year - 2005, month, day, hour,
 *            minute, type, bits, value A 4, value B 4
 */
package waon.server;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public final class CardBlocks {
    public static final int COUNT = 40;
    public static final int SIZE = 16;
    public static final String SERVICE = "684F";

    final byte[][] b = new byte[COUNT][SIZE];

    /** The blocks of a request's ic_info (Base64 of 640 bytes); null or empty gives a blank card. */
    public static CardBlocks fromIcInfo(String base64) {
        CardBlocks c = new CardBlocks();
        if (base64 == null || base64.isEmpty()) {
            return c;
        }
        byte[] raw = Base64.getMimeDecoder().decode(base64);
        if (raw.length != COUNT * SIZE) {
            throw new IllegalArgumentException("ic_info holds " + raw.length + " bytes, not 640");
        }
        for (int i = 0; i < COUNT; i++) {
            System.arraycopy(raw, i * SIZE, c.b[i], 0, SIZE);
        }
        return c;
    }

    public CardBlocks copy() {
        CardBlocks c = new CardBlocks();
        for (int i = 0; i < COUNT; i++) {
            c.b[i] = b[i].clone();
        }
        return c;
    }

    public byte[] block(int i) {
        return b[i];
    }

    public boolean isBlank() {
        for (byte[] x : b) {
            for (byte y : x) {
                if (y != 0) return false;
            }
        }
        return true;
    }

    // ---- fields ----

    public String waonNo() { return bcd(0, 0, 8); }
    public void waonNo(String digits16) { setBcd(0, 0, 8, digits16); }
    public String cardType() { return bcd(0, 8, 1); }
    public void cardType(String bcd2) { setBcd(0, 8, 1, bcd2); }
    /** A BCD byte of block 0 (8 card type .. 15 result code) or block 1 (8 auth .. 11 credit). */
    public String flag(int block, int offset) { return bcd(block, offset, 1); }
    public void flag(int block, int offset, String bcd2) { setBcd(block, offset, 1, bcd2); }
    public String memberNo() { return bcd(1, 0, 8); }
    public void memberNo(String digits16) { setBcd(1, 0, 8, digits16); }
    /** A bit byte of block 1: 12 charge bits, 13 control bits, 14 stop bits ("0101..." MSB first). */
    public String bits(int offset) {
        String s = Integer.toBinaryString(b[1][offset] & 0xFF);
        return "00000000".substring(s.length()) + s;
    }
    public void bits(int offset, String eightBits) { b[1][offset] = (byte) Integer.parseInt(eightBits, 2); }
    public int balance() { return num(2, 0); }
    public void balance(int v) { setNum(2, 0, v); }
    public int autoChargeThreshold() { return num(2, 4); }
    public void autoChargeThreshold(int v) { setNum(2, 4, v); }
    public int autoChargeAmount() { return num(2, 8); }
    public void autoChargeAmount(int v) { setNum(2, 8, v); }
    public int tradeCount() { return b[2][12] & 0xFF; }
    public String pointStart() { return bcd(3, 0, 4); }
    public String pointEnd() { return bcd(3, 4, 4); }
    /** Point period as yyyyMMdd digits ("00000000" for none). */
    public void pointPeriod(String start, String end) { setBcd(3, 0, 4, start); setBcd(3, 4, 4, end); }
    public int point1() { return num(3, 8); }
    public void point1(int v) { setNum(3, 8, v); }
    public int point2() { return num(3, 12); }
    public void point2(int v) { setNum(3, 12, v); }

    /** Writes a trade record into the ring's next block (over the oldest) and points the count at it. */
    public void addHistory(LocalDateTime at, int type, int bits, int valueA, int valueB) {
        int next = tradeCount() % 3 + 1;
        byte[] h = new byte[SIZE];
        h[0] = (byte) (at.getYear() - 2005);
        h[1] = (byte) at.getMonthValue();
        h[2] = (byte) at.getDayOfMonth();
        h[3] = (byte) at.getHour();
        h[4] = (byte) at.getMinute();
        h[5] = (byte) type;
        h[6] = (byte) bits;
        b[3 + next] = h;
        setNum(3 + next, 7, valueA);
        setNum(3 + next, 11, valueB);
        b[2][12] = (byte) next;
    }

    // ---- card image lines (Felica.applyCard) ----

    /** The lines that turn the card `before` into this one; before null writes every block. */
    public List<String> linesFrom(CardBlocks before) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < COUNT; i++) {
            if (before == null || !Arrays.equals(before.b[i], b[i])) {
                lines.add(line(i));
            }
        }
        return lines;
    }

    public String line(int i) {
        StringBuilder sb = new StringBuilder("block " + SERVICE + " " + i + " ");
        for (byte x : b[i]) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    // ---- helpers ----

    private String bcd(int blk, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[blk][i] & 0xFF));
        }
        return sb.toString();
    }

    private void setBcd(int blk, int off, int len, String digits) {
        if (digits.length() != 2 * len) {
            throw new IllegalArgumentException("need " + 2 * len + " digits: " + digits);
        }
        for (int i = 0; i < len; i++) {
            b[blk][off + i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
    }

    private int num(int blk, int off) {
        int n = 0;
        for (int i = off; i < off + 4; i++) {
            n = (n << 8) | (b[blk][i] & 0xFF);
        }
        return n;
    }

    private void setNum(int blk, int off, int v) {
        for (int i = 3; i >= 0; i--) {
            b[blk][off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
