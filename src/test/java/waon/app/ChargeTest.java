/*
 * Drives the charge menu end to end on a simulated host. Each test starts the registered card,
 * logs in and taps through the screens. It then checks the screen name, the shown text, the
 * balance digits and the server-side account. The starting balance these checks build on is
 * 12,345, which chargeStaysWithinTheRemainingLimit sees again after its cancel. Host.close runs
 * after every test.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.area.AppState;
import app.area.DisplayScreen;
import waon.host.Host;
import waon.server.Account;

/** C1-C9: the charge menu behind the login, and the checks its forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

    @After
    public void stop() throws Exception {
        Host.close();
    }

    private static Account account() {
        // The server-side account of the card, which tests change before a flow or check after it.
        return Host.server().account("6900001234567890");
    }

    /** Starts on the registered card, logs in to the charge menu and taps button there. */
    private static void menu(String button) throws Exception {
        // Taps tag 1 and enters 1234 before logging in.
        Host.launch(Host.REGISTERED_CARD);
        Host.tapTag(1);
        Host.fill(0, "1234");
        Host.tap("ログイン");
        Host.tap(button);
    }

    private static void assertScreen(String name) {
        // Shows the current screen text when the screen name does not match.
        assertEquals(Host.screenText(), name, DisplayScreen.waitingScreen.screenName);
    }

    private static void assertShows(String text) {
        assertTrue(Host.screenText(), Host.screenText().contains(text));
    }

    /** Back on the top screen, its balance and the account's last trade. */
    private static void assertCharged(String balance, String means, int value) {
        Host.tap("トップメニューへ");
        // The balance check is a prefix match on the shown digits; the last trade in the account
        // history must carry the given means and value.
        assertTrue(Host.digits(), Host.digits().startsWith(balance));
        Account.Trade t = account().history.get(account().history.size() - 1);
        assertEquals(means + " " + value, t.means + " " + t.value);
    }

    /** Card number, December two years on, security code (KMG502 / KMG521). */
    private static String enterCard(String number, String code) {
        // Chooses month index 11 and year index 2, which the returned value renders as month 12
        // and the current year plus two.
        Host.fill(0, number);
        Host.choose(0, 11);
        Host.choose(1, 2);
        Host.fill(1, code);
        Host.tap("次へ");
        // MMyy form: "12" followed by the last two digits of the current year plus two.
        return "12" + String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2).substring(2);
    }

    private static void phoneCheck() {
        Host.tap("電話番号1で認証");
        Host.fill(0, account().phoneAuthCode);
        Host.tap("認証する");
    }

    @Test
    public void creditChargeRaisesTheBalance() throws Exception {
        menu("クレジットチャージ");
        Host.choose(0, 2);
        Host.tap("次へ");
        Host.tap("チャージする");
        assertScreen("DialogKMG202");
        // 12,345 plus 3,000 gives 15,345, booked with means 030.
        assertCharged("\\15,345", "030", 3000);
    }

    @Test
    public void pointChargeSpendsTheCardsPoints() throws Exception {
        menu("ポイントチャージ");
        Host.fill(0, "50");
        Host.tap("次へ");
        Host.tap("チャージする");
        assertScreen("DialogKMGA02");
        // 12,345 plus the 50 points entered gives 12,395, booked as means 050.
        assertCharged("\\12,395", "050", 50);
        assertEquals(70, AppState.startPoints);
    }

    @Test
    public void heldValueComesDownToTheCard() throws Exception {
        menu("センターお預かり分の受取り");
        Host.tap("金額を指定する");
        // Entering 12 books 1,200, leaving 1,800 held on the server.
        Host.fill(0, "12");
        Host.tap("次へ");
        Host.tap("受け取る");
        assertScreen("DialogKMGW01");
        assertCharged("\\13,545", "060", 1200);
        assertEquals(1800, account().heldValue);
        assertEquals("[お誕生日特典=600, 春のチャージキャンペーン=200, ポイント2倍キャンペーン=400, 夏のお買い物キャンペーン=600]",
                account().heldItems.entrySet().toString());
    }

    @Test
    public void heldValueBreakdownIsPaged() throws Exception {
        menu("センターお預かり分の受取り");
        Host.tap("内訳を見る");
        String first = Host.screenText();
        // The first page carries both named items; the second page has no next-page button, and
        // going back must restore the first page text exactly.
        assertTrue(first, first.contains("ご入会特典\n500円") && first.contains("ポイント2倍キャンペーン\n400円"));
        Host.tap("次のページ");
        assertShows("夏のお買い物キャンペーン\n600円\n前のページ");
        assertFalse(Host.screenText().contains("次のページ"));
        Host.tap("前のページ");
        assertEquals(first, Host.screenText());
    }

    @Test
    public void creditCardIsRegisteredAfterThePhoneCheck() throws Exception {
        // No card on the account, so the registration flow is offered.
        account().creditNo = null;
        menu("クレジットカード登録");
        Host.tap("登録に進む");
        Host.tap("同意する");
        String expiry = enterCard("4980111122223333", "123");
        phoneCheck();
        Host.choose(1, 2);
        Host.choose(2, 3);
        Host.tap("次へ");
        Host.tap("確定する");
        assertScreen("DialogKMG506");
        assertEquals("4980111122223333 " + expiry, account().creditNo + " " + account().creditExpiry);
        Host.tap("トップメニューへ");
        // The top menu leaves AppState with threshold 3000 and amount 5000.
        assertEquals(3000, AppState.autoChargeThreshold);
        assertEquals(5000, AppState.autoChargeAmount);
    }

    @Test
    public void registeredCardAndAutoChargeAreShown() throws Exception {
        menu("登録内容の確認");
        assertScreen("KMG500");
        // Only the last four digits of the card number are shown.
        assertShows("************9012\n有効期限(月/年)\n12/30");
        assertShows("1,000円を下回った場合\n5,000円をｵｰﾄﾁｬｰｼﾞする");
    }

    @Test
    public void creditCardIsChangedAfterThePhoneCheck() throws Exception {
        menu("登録内容の確認");
        Host.tap("クレジットカードの変更");
        enterCard("4980444455556666", "456");
        phoneCheck();
        Host.tap("次へ");
        Host.tap("確定する");
        assertScreen("DialogKMG525");
        assertEquals("4980444455556666", account().creditNo);
        // Changing the card also leaves the account's auto-charge amount at 3000.
        assertEquals(3000, account().autoChargeAmount);
    }

    @Test
    public void autoChargeSettingsAreChanged() throws Exception {
        menu("登録内容の確認");
        Host.tap("オートチャージ設定の変更");
        Host.choose(1, 4);
        Host.choose(2, 1);
        Host.tap("次へ");
        Host.tap("確定する");
        assertScreen("DialogKMG602");
        Host.tap("トップメニューへ");
        assertEquals(10000, AppState.autoChargeThreshold);
        assertEquals(1000, account().autoChargeAmount);
    }

    @Test
    public void autoChargeIsSwitchedOffOnTheCard() throws Exception {
        menu("登録内容の確認");
        Host.tap("オートチャージの切替え");
        Host.tap("切り替える");
        assertShows("(KMMZ6X)");
        Host.tap("OK");
        assertScreen("DialogKMG512");
        Host.tap("トップメニューへ");
        assertEquals(0, AppState.autoChargeThreshold);
        assertFalse(account().autoCharge);
    }

    @Test
    public void chargeStaysWithinTheRemainingLimit() throws Exception {
        // Trade count before the attempt, compared at the end to show that no trade was booked.
        int trades = account().history.size();
        menu("クレジットチャージ");
        Host.choose(0, 0);
        Host.fill(0, "8");
        Host.tap("次へ");
        // Amount 8 is refused on the phone with KMMZ1I.
        assertShows("(KMMZ1I)");
        Host.tap("OK");
        // The server holds to its own limit, here lowered after the login answered it.
        account().balanceLimit = 15000;
        Host.fill(0, "3");
        Host.tap("次へ");
        Host.tap("チャージする");
        // Amount 3 passes the phone check, but the server, now at 15,000, refuses it with KZMC02;
        // the balance stays 12,345.
        assertShows("(KZMC02)");
        Host.tap("キャンセル");
        Host.tap("OK");
        assertTrue(Host.digits(), Host.digits().startsWith("\\12,345"));
        assertEquals(trades, account().history.size());
    }

    @Test
    public void expiredCreditCardIsRefused() throws Exception {
        // An expiry long past, so the charge is refused with KZMC04.
        account().creditExpiry = "0120";
        menu("クレジットチャージ");
        Host.tap("次へ");
        Host.tap("チャージする");
        assertShows("有効期限が切れています(KZMC04)");
    }

    @Test
    public void securityCodeNeedsItsLengthAndThePhoneItsCode() throws Exception {
        account().creditNo = null;
        menu("クレジットカード登録");
        Host.tap("登録に進む");
        Host.tap("同意する");
        // A two-digit security code is refused with KMMZ12 before the phone check.
        enterCard("4980111122223333", "12");
        assertShows("(KMMZ12)");
        Host.tap("OK");
        enterCard("4980111122223333", "123");
        Host.tap("電話番号1で認証");
        // Picks a code that differs from the account's, so the check fails with KZMC05 and the
        // flow returns to KMG532.
        Host.fill(0, account().phoneAuthCode.equals("0000") ? "0001" : "0000");
        Host.tap("認証する");
        assertShows("(KZMC05)");
        Host.tap("OK");
        assertScreen("KMG532");
    }

    @Test
    public void autoChargeAmountsOutOfRangeAreRefused() throws Exception {
        menu("登録内容の確認");
        Host.tap("オートチャージ設定の変更");
        Host.choose(1, 0);
        // Amount 0 gives KMMZ14; amount 16 with choice 3 gives KMMZ1B.
        Host.fill(0, "0");
        Host.tap("次へ");
        assertShows("(KMMZ14)");
        Host.tap("OK");
        Host.fill(0, "16");
        Host.choose(2, 3);
        Host.tap("次へ");
        assertShows("(KMMZ1B)");
    }
}
