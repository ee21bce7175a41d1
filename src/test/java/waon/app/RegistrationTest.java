/*
 * Drives first registration from a chip with no e-money area through Host taps and fills, then
 * checks the screen reached, the AppState fields and the account the server stored. The helpers
 * are meant to be used in order: start picks a service and agrees to the terms, then submitForm
 * fills the nine-field form, and assertRefused checks an error code and that OK leads back to the
 * same form. restart relaunches App to check what the next start shows. The @After method closes
 * Host after each test.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.area.AppState;
import app.area.DisplayScreen;
import app.area.InputChecker;
import waon.host.Host;
import waon.server.Account;

/** R1-R4: first registration from a chip with no e-money area, in mode 02 and on the partner path. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Values in form field order, index 0 to 8: name in kanji, name in kana, birth date as
     * yyyyMMdd, phone digits, mail, password and its repeat. The two passwords match, so
     * submitting FORM unchanged passes every check.
     */
    private static final String[] FORM = { "山田", "花子", "ヤマダ", "ハナコ", "19800102", "09012345678",
            "hanako@example.jp", "abcd1234", "abcd1234" };

    @After
    public void stop() {
        Host.close();
    }

    private static String screen() {
        // Returns null when no screen is waiting, so a test can compare against null instead of
        // failing with a NullPointerException.
        return DisplayScreen.waitingScreen == null ? null : DisplayScreen.waitingScreen.screenName;
    }

    private static void start(String service) throws Exception {
        // The fresh card has no e-money area, so the service choice is offered; after the agree
        // tap the form is KMG001 on the plain path and KMG004 on the partner path.
        Host.launch(Host.FRESH_CARD);
        Host.tap(service);
        Host.tap("同意する");
    }

    /** Fills KMG001 with FORM, field i replaced by value, and taps next. */
    private static void submitForm(int i, String value) {
        // An index of -1 matches no field, so FORM goes in unchanged; submitForm(4, "1980012")
        // replaces only the birth date.
        for (int k = 0; k < FORM.length; k++) {
            Host.fill(k, k == i ? value : FORM[k]);
        }
        Host.tap("次へ");
    }

    /** The form shows the message of code and, once it is read, itself again. */
    private static void assertRefused(String code, String form) {
        // Passing the screen text as the message shows the whole screen when the code is missing;
        // the code is matched with its parentheses.
        assertTrue(Host.screenText(), Host.screenText().contains("(" + code + ")"));
        Host.tap("OK");
        // The same form after OK shows that the refused submit did not advance.
        assertEquals(form, screen());
    }

    private static void restart() {
        Host.restart();
        // A plain Intent for App stands for a later start by the user on the now registered chip.
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
    }

    @Test
    public void registersInMode02AndTheNextStartShowsTheTopScreen() throws Exception {
        start("WAONを登録する");
        submitForm(-1, null);
        assertEquals("KMG002", screen());
        Host.tap("確定する");

        assertEquals("KMG003", screen());
        assertEquals("01", AppState.cardType);
        assertTrue(Host.screenText(), Host.screenText().contains(AppState.waonNo));
        Account a = Host.server().account(AppState.waonNo);
        assertEquals(AppState.idm, a.idm);
        // The server keeps the SHA-1 hex of the password, so the check compares hashes rather than
        // plain text.
        assertEquals(InputChecker.sha1Hex("abcd1234"), a.passwordHash);
        assertEquals("山田", a.member.get("SBSCRBR_KNJ_SNAME"));
        Host.tap("トップメニューへ");
        assertNotNull(TopScreen.instance);

        restart();
        assertNotNull(TopScreen.instance);
        assertEquals("02", InputChecker.mode);
        // A new card reads as a zero balance, shown after a backslash.
        assertTrue(Host.digits(), Host.digits().startsWith("\\0"));
    }

    @Test
    public void partnerMemberRegistersAndTheNextStartIsInMode03() throws Exception {
        start("JMB番号で登録する");
        // Fields 0 and 1 on KMG004 are the member number and its password; the next KMG001 arrives
        // prefilled from the server, so only the password pair is filled.
        Host.fill(0, "1234567");
        Host.fill(1, "jal1234");
        Host.tap("次へ");
        assertEquals("KMG001", screen());
        assertTrue(Host.screenText(), Host.screenText().contains("taro@example.jp"));
        Host.fill(7, "pass99");
        Host.fill(8, "pass99");
        Host.tap("次へ");
        Host.tap("確定する");

        assertEquals("KMG003", screen());
        // The seven-digit number appears padded to nine digits on screen and to sixteen digits in
        // AppState.jmbNo.
        assertTrue(Host.screenText(), Host.screenText().contains("001234567"));
        assertTrue(Host.screenText(), Host.screenText().contains(AppState.waonNo));
        assertEquals("0000000001234567", AppState.jmbNo);
        assertEquals("00000000", AppState.chargeBits);

        restart();
        assertNotNull(TopScreen.instance);
        assertEquals("03", InputChecker.mode);
        assertTrue(Host.screenText(), Host.screenText().contains("マイル2倍キャンペーン"));
    }

    @Test
    public void aMinorNamesAGuardian() throws Exception {
        start("WAONを登録する");
        // The birth date is ten years before today in yyyyMMdd, so the minor case holds on any run
        // date and leads to the guardian form KMG008.
        submitForm(4, LocalDate.now().minusYears(10).format(DateTimeFormatter.BASIC_ISO_DATE));
        assertEquals("KMG008", screen());
        Host.fill(0, "山田");
        Host.fill(1, "太郎");
        Host.fill(2, "ヤマダ");
        Host.fill(3, "タロウ");
        Host.tap("次へ");
        // Names alone are refused with KMMZ6U; the choice made next lets the form through.
        assertRefused("KMMZ6U", "KMG008");
        Host.choose(0, 1);
        Host.tap("次へ");
        Host.tap("確定する");

        assertEquals("KMG003", screen());
    }

    @Test
    public void aWrongFieldIsShownAndTheFormStays() throws Exception {
        start("WAONを登録する");
        // Each case holds a field index, the bad value and the expected code. "19801301" has month
        // 13 and gives KMMZ0F. "abcd9999" in field 8 differs from the first password and gives
        // KMMZ0Q.
        String[][] cases = { { "0", "", "KMMZ01" }, { "3", "", "KMMZ04" }, { "4", "1980012", "KMMZ0C" },
                { "4", "19801301", "KMMZ0F" }, { "5", "090-1234", "KMMZ0I" }, { "6", "hanako", "KMMZ6W" },
                { "7", "ab", "KMMZ6L" }, { "8", "abcd9999", "KMMZ0Q" } };
        // All cases run on one form in turn, which works only because assertRefused confirms a
        // return to KMG001 after each one.
        for (String[] c : cases) {
            submitForm(Integer.parseInt(c[0]), c[1]);
            assertRefused(c[2], "KMG001");
        }
    }

    @Test
    public void aWrongPartnerMemberIsShownAndTheFormStays() throws Exception {
        start("JMB番号で登録する");
        // Cases are the number, the password and the code: a blank number, eight digits, a
        // non-digit, and a blank password. The last case is a well-formed pair with a password
        // other than the one accepted in the partner test.
        String[][] cases = { { "", "jal1234", "KMMZ6B" }, { "12345678", "jal1234", "KMMZ6C" },
                { "12345a7", "jal1234", "KMMZ6D" }, { "1234567", "", "KMMZ6E" }, { "1234567", "wrong", "KZMR03" } };
        for (String[] c : cases) {
            Host.fill(0, c[0]);
            Host.fill(1, c[1]);
            Host.tap("次へ");
            assertRefused(c[2], "KMG004");
        }
    }

    @Test
    public void aPartnerNumberLinkedElsewhereWithdrawsTheNewCard() throws Exception {
        start("JMB番号で登録する");
        Host.fill(0, "7654321");
        Host.fill(1, "jal5678");
        Host.tap("次へ");
        Host.fill(7, "pass99");
        Host.fill(8, "pass99");
        Host.tap("次へ");
        Host.tap("確定する");
        assertTrue(Host.screenText(), Host.screenText().contains("(KZMR05)"));
        String number = AppState.waonNo;
        // When KZMR05 is shown, the new card's account already exists on the server.
        assertNotNull(Host.server().account(number));
        Host.tap("OK");

        assertEquals("DialogKMG101_CANCEL", screen());
        assertEquals(8002, AppState.refreshState(false));
        // After OK the cancel dialog appears, refreshState(false) answers 8002, and the account
        // just made is gone from the server.
        assertNull(Host.server().account(number));
    }
}
