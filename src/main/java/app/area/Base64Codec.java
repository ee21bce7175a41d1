/*
 * Converts between bytes and standard Base64 text using a 64-entry table of A–Z, a–z, 0–9, '+' and
 * '/'. Decoding reads up to the first '=', drops any character outside the table, turns each
 * remaining symbol into six bits and packs whole bytes from that bit string; leftover bits under
 * eight are discarded. Encoding emits four symbols per three input bytes, pads the last group with
 * '=' and separates 76-character lines with CRLF.
 */
package app.area;

public class Base64Codec {
    /**
     * Filled once by the static block; the index equals the 6-bit value, so index 0 is 'A', 26 is
     * 'a', 52 is '0', 62 is '+' and 63 is '/'.
     */
    private static char[] ALPHABET = new char[64];

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c = (char) (c + 1)) {
            ALPHABET[i] = c;
            i++;
        }
        for (char c2 = 'a'; c2 <= 'z'; c2 = (char) (c2 + 1)) {
            ALPHABET[i] = c2;
            i++;
        }
        for (char c3 = '0'; c3 <= '9'; c3 = (char) (c3 + 1)) {
            ALPHABET[i] = c3;
            i++;
        }
        // After the three loops i is 62, so the last two slots get '+' and '/'.
        ALPHABET[i] = '+';
        ALPHABET[i + 1] = '/';
    }

    public static byte[] decodeBase64(String encoded) {
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        // 61 is the code of '=', so everything from the first padding character on is left out of
        // the scan.
        int i = encoded.indexOf(61);
        if (i != -1) {
            len = i;
        }
        int[] b = new int[len];
        int bidx = 0;
        int cidx = 0;
        while (cidx < len) {
            if (chars[cidx] == '=') {
                break;
            } else {
                if (chars[cidx] >= 'A' && chars[cidx] <= 'Z') {
                    int val = chars[cidx] - 'A';
                    // bidx counts skipped characters, so cidx - bidx is the next free slot in b
                    // and valid symbols are packed without gaps; for "TW\nE" the newline is
                    // skipped and E lands in slot 2.
                    b[cidx - bidx] = val;
                    cidx++;
                } else if (chars[cidx] >= 'a' && chars[cidx] <= 'z') {
                    b[cidx - bidx] = (chars[cidx] - 'a') + 26;
                    cidx++;
                } else if (chars[cidx] >= '0' && chars[cidx] <= '9') {
                    b[cidx - bidx] = (chars[cidx] - '0') + 52;
                    cidx++;
                } else if (chars[cidx] == '+') {
                    b[cidx - bidx] = 62;
                    cidx++;
                } else if (chars[cidx] == '/') {
                    b[cidx - bidx] = 63;
                    cidx++;
                } else {
                    cidx++;
                    bidx++;
                }
            }
        }
        // Only the len - bidx packed values are kept.
        int[] dArray = new int[len - bidx];
        System.arraycopy(b, 0, dArray, 0, dArray.length);
        StringBuffer scratch = new StringBuffer();
        for (int element : dArray) {
            String dig = Integer.toBinaryString(element);
            while (dig.length() < 6) {
                dig = "0" + dig;
            }
            scratch.append(dig);
        }
        String bits = scratch.toString();
        // Trailing bits that cannot form a full byte are dropped: "TWE" gives 18 bits (19, 22, 4
        // as 010011 010110 000100), cut to 16, which yields the bytes 77 and 97.
        String bits2 = bits.substring(0, (bits.length() / 8) * 8);
        int sets = bits2.length() / 4;
        String[] nibble = new String[sets];
        for (int cp = 0; cp < sets; cp++) {
            nibble[cp] = bits2.substring(cp * 4, (cp * 4) + 4);
        }
        byte[] res = new byte[sets / 2];
        int count = 0;
        int ch = 0;
        while (ch < sets) {
            // Each byte is rebuilt from a high and a low nibble; sets is even because bits2 has a
            // length that is a multiple of 8.
            res[count] = (byte) ((Integer.parseInt(nibble[ch], 2) * 16) + Integer.parseInt(nibble[ch + 1], 2));
            ch += 2;
            count++;
        }
        return res;
    }

    public static String encodeBase64(byte[] data) {
        int size = data.length;
        // Every started group of three bytes produces four symbols, so 4 bytes give 8.
        int encodedLen = (size + 2) / 3 * 4;
        // a CRLF pair is inserted only between full 76-character lines
        int breakLen = (encodedLen - 1) / 76 * 2;
        // dataLen counts the significant symbols plus the break characters; output positions at or
        // past it get '='. For 1 byte it is 2, so two '=' follow; for 2 bytes it is 3, so one '='.
        int dataLen = (size * 4 + 2) / 3 + breakLen;
        char[] ar = new char[encodedLen + breakLen];
        int a = 0;
        int lineLen = 0;
        int c = 0;
        while (a < size) {
            int b0 = data[a++] & 255;
            // Missing bytes of the last group read as 0; their symbols are then replaced by '='
            // through the dataLen test.
            int b1 = a < size ? data[a++] & 255 : 0;
            int b2 = a < size ? data[a++] & 255 : 0;
            int o0 = b0 >>> 2;
            int o1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int o2 = ((b1 & 15) << 2) | (b2 >>> 6);
            int o3 = b2 & 63;
            // The break goes before a group only once 19 groups (76 symbols) are on the line, so
            // the output never ends with a CRLF.
            if (lineLen == 76) {
                ar[c++] = '\r';
                ar[c++] = '\n';
                lineLen = 0;
            }
            ar[c++] = ALPHABET[o0];
            ar[c++] = ALPHABET[o1];
            ar[c] = c < dataLen ? ALPHABET[o2] : '=';
            c++;
            ar[c] = c < dataLen ? ALPHABET[o3] : '=';
            c++;
            lineLen += 4;
        }
        return new String(ar);
    }
}
