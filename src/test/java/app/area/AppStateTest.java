/*
 * Checks the block decoding and the one-time password cipher. A hand-built 40-block image goes
 * through AppState.parseBlocks and the shared static fields are asserted. An all-zero image must
 * fail the registration check. A nine-character password must survive an encrypt and decrypt round
 * trip.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Pads the given bytes with zeros to one 16-byte block; ints are cast, so a value like 0x98 is
     * stored as a negative byte.
     */
    private static byte[] block(int... bytes) {
        byte[] b = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    @Test
    public void parsesCardImageIntoBalanceNumberAndState() {
        byte[][] blocks = new byte[40][16];
        blocks[0] = block(0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x34, 0x56, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x00, 0x01);
        blocks[1] = block(0x98, 0x76, 0x54, 0x32, 0x10, 0x98, 0x76, 0x54, 0x01, 0x01, 0x01, 0x01, 0x80, 0x40, 0x00, 0x02);
        // Balance 0x3039 = 12345, threshold 0x03E8 = 1000, amount 0x1388 = 5000, count byte 3.
        blocks[2] = block(0, 0, 0x30, 0x39, 0, 0, 0x03, 0xE8, 0, 0, 0x13, 0x88, 3);
        // Start date bytes are filled and end date bytes are zero, so endDate must come out null;
        // the points are 100 and 50.
        blocks[3] = block(0x20, 0x25, 0x04, 0x01, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 50);
        // History row 1: year byte 20, month 12, and amount A bytes 00 00 07 D0 = 2000 at offsets
        // 7 to 10.
        blocks[4] = block(20, 12, 24, 9, 30, 1, 1, 0, 0, 0x07, 0xD0, 0, 0, 0, 0);

        AppState.parseBlocks(blocks);

        assertEquals("1234567890123456", AppState.waonNo);
        assertEquals("9876543210987654", AppState.jmbNo);
        assertEquals("01", AppState.cardType);
        assertEquals(12345, AppState.balance);
        assertEquals(1000, AppState.autoChargeThreshold);
        assertEquals(5000, AppState.autoChargeAmount);
        assertEquals("10000000", AppState.chargeBits);
        assertEquals("0", AppState.ctrlFlag1);
        assertEquals("1", AppState.ctrlFlag2);
        assertEquals("0002", AppState.cardVersion);
        assertEquals(3, Integer.parseInt(AppState.tradeCountBits, 2));
        assertEquals(2000, AppState.valueA1);
        assertEquals(12, AppState.dateMonth1);
        assertEquals(100, AppState.startPoints);
        assertEquals(50, AppState.endPoints);
        assertTrue(AppState.hasPointRecord());
        Calendar start = Calendar.getInstance();
        start.setTime(AppState.startDate);
        assertEquals(2025, start.get(Calendar.YEAR));
        assertEquals(Calendar.APRIL, start.get(Calendar.MONTH));
        assertNull(AppState.endDate);
        // With these block values, InputChecker.checkRegistrationState must pass.
        assertTrue(InputChecker.checkRegistrationState());
    }

    @Test
    public void unregisteredAreaFailsTheRegistrationCheck() {
        // All-zero blocks: every number is 0 and there is no point period.
        AppState.parseBlocks(new byte[40][16]);

        assertEquals(0, AppState.balance);
        assertFalse(AppState.hasPointRecord());
        assertFalse(InputChecker.checkRegistrationState());
    }

    @Test
    public void onetimePasswordRoundTripsThroughTheNineCharacterSlot() {
        // Nine characters, the width of the work-area slot.
        String plain = "A1b2C3d4E";
        String encrypted = CipherUtil.encrypt(plain, AppState.cipherKey, AppState.cipherIv);

        assertEquals(9, encrypted.length());
        assertNotEquals(plain, encrypted);
        for (char c : encrypted.toCharArray()) {
            assertTrue(c >= '!' && c <= '~');
        }
        assertEquals(plain, CipherUtil.decrypt(encrypted, AppState.cipherKey, AppState.cipherIv));
        // A different key must not give the plain text back.
        assertNotEquals(plain, CipherUtil.decrypt(encrypted, "otherkey", AppState.cipherIv));
    }
}
