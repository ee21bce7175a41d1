/*
 * Tests login and the member menu, starting from the registered card's top screen. login()
 * launches the card, opens member cell 2 and logs in, keeping the App for Host.back and for
 * package manager shadows. Results of a successful login are read back through
 * LoginDialog.getResult by server field name. Changes the server keeps, such as a new password,
 * personal info or the deposit limit, are checked by restarting and logging in again. Each form
 * test feeds bad input and expects the error code in parentheses on the screen; after OK, the same
 * form screen must still be shown.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.area.AnimationScreen;
import app.area.AppState;
import app.area.AreaFileStore;
import app.area.DisplayScreen;
import app.area.LoginDialog;
import waon.host.Host;

/** M1-M4, M6-M11: login and the member menu, from the registered card's top screen. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    private static final String CARD = "6900001234567890";
    private App app;

    @After
    public void stop() throws Exception {
        Host.close();
    }

    /** Starts on the registered card, opens the member cell and logs in with password. */
    private void login(String password) throws Exception {
        // The App is kept for Host.back and for shadowing its package manager.
        app = Host.launch(Host.REGISTERED_CARD).get();
        Host.tapTag(2);
        Host.fill(0, password);
        Host.tap("ログイン");
    }

    private static void assertScreen(String name) {
        assertEquals(Host.screenText(), name, DisplayScreen.waitingScreen.screenName);
    }

    private static void assertShows(String text) {
        assertTrue(Host.screenText(), Host.screenText().contains(text));
    }

    @Test
    public void loginRefusesAWrongPasswordThenOpensTheMemberMenu() throws Exception {
        app = Host.launch(Host.REGISTERED_CARD).get();
        // The top screen shows the card's points as P500.
        assertTrue(Host.digits(), Host.digits().contains("P500"));
        Host.tapTag(2);
        assertShows("3,000WAON");
        assertShows("500ﾎﾟｲﾝﾄ");
        Host.fill(0, "9999");
        Host.tap("ログイン");
        // A wrong password shows the code in parentheses, and after OK no session exists.
        assertShows("(KZMZ11)");
        Host.tap("OK");
        assertFalse(LoginDialog.hasSession());
        Host.fill(0, "1234");
        Host.tap("ログイン");
        assertScreen("KMGZ05");
        // Login results are read by server field name, such as the kana name and the balance limit
        // of 20,000.
        assertEquals("タロウ", LoginDialog.getResult("SBSCRBR_KNA_NAME"));
        assertEquals("20000", LoginDialog.getResult("REM_VAL_LMT"));
    }

    @Test
    public void animationShownAgainKeepsOneImage() throws Exception {
        Host.launch(Host.REGISTERED_CARD);
        AnimationScreen anime = new AnimationScreen();
        // Showing the same animation twice must replace the image rather than add a second one, so
        // the root's first child holds one child.
        anime.show(0);
        anime.show(0);
        assertEquals(1, ((ViewGroup) App.getRootLayout().getChildAt(0)).getChildCount());
    }

    @Test
    public void loginTakesANewerModuleAndStopsForAnAppUpdate() throws Exception {
        byte[] module = Files.readAllBytes(Paths.get("src/main/assets/KXFB01.img"));
        byte[] newer = module.clone();
        // Raising the fifth byte makes the server's module differ from the app's. The check below
        // compares the first five bytes, read as US-ASCII, with the stored definition version,
        // proving that login downloaded the module.
        newer[4]++;
        try {
            Host.server().putModule("KXFB01.img", newer);
            login("1234");
            assertScreen("KMGZ05");
            assertEquals(new String(newer, 0, 5, "US-ASCII"), AreaFileStore.getDefinitionVersion(app, 1));
        } finally {
            Host.server().putModule("KXFB01.img", module);
        }
        Host.restart();
        app = Host.launch(Host.REGISTERED_CARD).get();
        // With a software update flagged on the server, login stops at VerUp and leaves no
        // session.
        Host.server().setSoftwareUpdate(true);
        Host.tapTag(2);
        Host.fill(0, "1234");
        Host.tap("ログイン");
        assertScreen("VerUp");
        assertFalse(LoginDialog.hasSession());
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        login("1234");
        Host.tap("パスワード変更");
        Host.fill(0, "1234");
        Host.fill(1, "abcd");
        Host.fill(2, "abcd");
        Host.tap("変更する");
        assertScreen("DialogKMGB02");
        // Server state outlives Host.restart, so the old password is refused and only the new one
        // logs in.
        Host.restart();
        login("1234");
        assertShows("(KZMZ11)");
        Host.restart();
        login("abcd");
        assertScreen("KMGZ05");
    }

    @Test
    public void passwordChangeRefusesBadInputAndAWrongCurrentPassword() throws Exception {
        login("1234");
        Host.tap("パスワード変更");
        // Each row holds the current password, the new one, the confirmation and the expected
        // code: new equal to current, a confirmation that differs, two characters, a hyphen, and a
        // wrong current password.
        String[][] cases = {
            { "1234", "1234", "1234", "(KMMZ2A)" }, { "1234", "abcd", "abce", "(KMMZ29)" },
            { "1234", "ab", "ab", "(KMMZ6R)" }, { "1234", "ab-d", "ab-d", "(KMMZ6Q)" },
            { "5678", "abcd", "abcd", "(KZMZ11)" },
        };
        for (String[] c : cases) {
            Host.fill(0, c[0]);
            Host.fill(1, c[1]);
            Host.fill(2, c[2]);
            Host.tap("変更する");
            assertShows(c[3]);
            Host.tap("OK");
            // After each error, the form KMGB01 stays up and its fields are overwritten by the
            // next row.
            assertScreen("KMGB01");
        }
    }

    @Test
    public void personalInfoOfAMinorTakesTheGuardianAndComesBackInTheNextLogin() throws Exception {
        login("1234");
        Host.tap("ご本人さま情報変更");
        Host.fill(3, "ハナコ");
        // Per the test's name, this birthday makes the member a minor, so Next leads to the
        // guardian form KMG008.
        Host.fill(4, "20100301");
        Host.choose(0, 1);
        Host.tap("次へ");
        assertScreen("KMG008");
        Host.fill(0, "和音");
        Host.fill(1, "太郎");
        Host.fill(2, "ワオン");
        Host.fill(3, "タロウ");
        Host.choose(0, 1);
        Host.tap("次へ");
        assertScreen("KMGB11");
        assertShows("希望しない");
        Host.tap("変更する");
        assertScreen("DialogKMGB12");
        // After a restart and a new login, the form shows the stored name and birthday, and the
        // mail flag comes back as "00".
        Host.restart();
        login("1234");
        Host.tap("ご本人さま情報変更");
        assertShows("ハナコ");
        assertShows("20100301");
        assertEquals("00", LoginDialog.getResult("MAIL_PERMIT_DIV"));
    }

    @Test
    public void personalInfoFormRefusesBadNamesBirthdaysAndNumbers() throws Exception {
        login("1234");
        Host.tap("ご本人さま情報変更");
        // Each row holds a field index, a bad value and the expected code. After OK, that field
        // gets the value of good at the same index, so each case has exactly one bad field.
        String[][] cases = {
            { "2", "ﾜｵﾝ", "(KMMZ0T)" }, { "0", "和音1", "(KMMZ0R)" }, { "4", "19000229", "(KMMZ0F)" },
            { "4", "2000022", "(KMMZ0C)" }, { "5", "090123", "(KMMZ0H)" }, { "6", "taro@", "(KMMZ6W)" },
        };
        // Good values for fields 0 to 6, indexed like the form's fields.
        String[] good = { "和音", "太郎", "ワオン", "タロウ", "19800515", "09012345678", "taro@example.jp" };
        for (String[] c : cases) {
            int field = Integer.parseInt(c[0]);
            Host.fill(field, c[1]);
            Host.tap("次へ");
            assertShows(c[2]);
            Host.tap("OK");
            Host.fill(field, good[field]);
        }
        // Next is never tapped after the last repair, so the form KMGB10 is still shown.
        assertScreen("KMGB10");
    }

    @Test
    public void forgottenPasswordIsSetAgainAfterBirthdayAndTelephoneMatch() throws Exception {
        app = Host.launch(Host.REGISTERED_CARD).get();
        Host.tapTag(2);
        Host.tap("パスワードを忘れた方");
        Host.fill(0, "19800515");
        // The birthday matches but the telephone number does not, which gives KZMZ12.
        Host.fill(1, "09000000000");
        Host.tap("次へ");
        assertShows("(KZMZ12)");
        Host.tap("OK");
        Host.fill(0, "19800515");
        Host.fill(1, "09012345678");
        Host.tap("次へ");
        Host.fill(0, "5678");
        // A confirmation that differs from the new password gives KMMZ0Q.
        Host.fill(1, "5679");
        Host.tap("設定する");
        assertShows("(KMMZ0Q)");
        Host.tap("OK");
        Host.fill(0, "5678");
        Host.fill(1, "5678");
        Host.tap("設定する");
        assertScreen("DialogKMGC02");
        Host.restart();
        login("5678");
        assertScreen("KMGZ05");
    }

    @Test
    public void balanceLimitIsRaisedOnce() throws Exception {
        login("1234");
        Host.tap("上限額変更");
        Host.tap("同意する");
        // After agreeing, the raised limit of 50,000 yen is offered; the login results then hold
        // 50000 for REM_VAL_LMT and 49000 for T1_CHRG_LMT.
        assertShows("50,000円");
        Host.tap("申し込む");
        assertScreen("DialogKMGL02");
        assertEquals("50000", LoginDialog.getResult("REM_VAL_LMT"));
        assertEquals("49000", LoginDialog.getResult("T1_CHRG_LMT"));
        Host.tap("トップ");
        Host.tapTag(2);
        Host.tap("上限額変更");
        // A second raise is refused with KZMZ13.
        assertShows("(KZMZ13)");
    }

    @Test
    public void cardReissueNamesTheLostCardOfTheSameHolder() throws Exception {
        login("1234");
        Host.tap("カード再発行手続き");
        Host.tap("再発行の手続き");
        // Lost card number, names and a birthday one day off the member's 19800515, so the first
        // application is refused with KZMZ14.
        String[] form = { "6900001111222233", "和音", "太郎", "ワオン", "タロウ", "19800516" };
        for (int i = 0; i < form.length; i++) {
            Host.fill(i, form[i]);
        }
        Host.tap("次へ");
        Host.tap("申し込む");
        assertShows("(KZMZ14)");
        Host.tap("OK");
        Host.back(app);
        // Back on the form, only the birthday is corrected before applying again.
        Host.fill(5, "19800515");
        Host.tap("次へ");
        Host.tap("申し込む");
        assertScreen("DialogKMG712");
        // The server records the lost card's number on the member's account.
        assertEquals("6900001111222233", Host.server().account(CARD).reissueFrom);
    }

    @Test
    public void reissuedBalanceGoesOntoTheCard() throws Exception {
        // Sets the lost card on the account directly, so this test starts at taking over the
        // balance.
        Host.server().account(CARD).reissueFrom = "6900001111222233";
        login("1234");
        Host.tap("カード再発行手続き");
        Host.tap("残高の引継ぎ");
        assertShows("3,000");
        assertShows("200ﾎﾟｲﾝﾄ");
        Host.tap("受け取る");
        assertScreen("DialogKMG721");
        Host.tap("トップ");
        // The card's 12,345 plus the 3,000 taken over gives 15,345.
        assertTrue(Host.digits(), Host.digits().startsWith("\\15,345"));
        Host.tapTag(2);
        Host.tap("カード再発行手続き");
        Host.tap("残高の引継ぎ");
        // A second take-over is refused with KZMZ15.
        assertShows("(KZMZ15)");
    }

    @Test
    public void withdrawalEndsTheAccountAndRemovesTheArea() throws Exception {
        login("1234");
        Host.tap("退会");
        Host.tap("次へ");
        Host.tap("退会する");
        assertScreen("DialogKMG101");
        // Withdrawal removes the account from the server.
        assertNull(Host.server().account(CARD));
        assertEquals(8002, AppState.refreshState(false));
    }

    @Test
    public void campaignListShowsTheModesItemsAndOpensTheirLinks() throws Exception {
        login("1234");
        Host.tap("キャンペーン情報");
        assertScreen("KMGX00");
        assertShows("チャージでプレゼント");
        // Only campaign items of the current mode are listed.
        assertFalse(Host.screenText().contains("マイル2倍"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Host.server().baseUrl() + "web/campaign1"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Makes the campaign's view intent resolve to a stub browser, so tapping the link records
        // a started activity with that data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        Host.tap("詳しく見る");
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void versionInfoAndTheGuideTextsShow() throws Exception {
        login("1234");
        Host.tap("バージョン情報");
        assertShows("x02.26.02");
        // Two backs from the rule screen return to the member menu, where the reissue item is
        // tapped directly.
        Host.back(app);
        Host.tapTag(2);
        Host.tap("機種変更");
        Host.tap("機種変更の手続き案内");
        assertScreen("rule");
        assertShows("機種変更の前に");
        Host.back(app);
        Host.back(app);
        Host.tap("カード再発行手続き");
        Host.tap("再発行のご案内");
        assertShows("カードを再発行すると");
    }
}
