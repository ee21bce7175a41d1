/*
 * Drives the device change flow through Host. On the old phone, the registered card's member logs
 * in and applies, and the server keeps a nine-character password and a copy of the card. The old
 * phone then loses its area. On the new phone, a fresh card enters that password and the member's
 * details and takes over balance and points. The tests share the server's seed account, so stop()
 * resets its device-change fields after each test. newProcess() clears CipherUtil's in-memory copy
 * so that a restart behaves like a new process.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.CipherUtil;
import app.area.DisplayScreen;
import waon.host.Host;
import waon.server.Account;
import waon.server.CardBlocks;

/** M5 and R5: device change on the old phone (17110) and the move to the new one (18110, 18120). */
@RunWith(RobolectricTestRunner.class)
public class DeviceChangeTest {
    /**
     * WAON number of the registered card, and the key of the server account that the old-phone
     * steps change and stop() resets.
     */
    private static final String SEED = "6900001234567890";

    @After
    public void stop() throws Exception {
        // The host is closed before the static copy and the account are reset, so the next test's
        // passwordOnOldPhone starts with no change pending.
        Host.close();
        newProcess();
        Account seed = Host.server().account(SEED);
        seed.deviceChangePassword = null;
        seed.deviceChangeCard = null;
    }

    /** A restart starts a new process: CipherUtil's copy in memory is gone, the work area stays. */
    private static void newProcess() throws Exception {
        // Reflection on a private static field; a null receiver in set() works only because the
        // field is static.
        java.lang.reflect.Field copy = CipherUtil.class.getDeclaredField("stored");
        copy.setAccessible(true);
        copy.set(null, null);
    }

    @Test
    public void oldPhoneShowsThePasswordAndLosesItsArea() throws Exception {
        String shown = passwordOnOldPhone();

        Account a = Host.server().account(SEED);
        String pwd = a.deviceChangePassword;
        // The server stores the password without separators, and the screen shows it in three
        // groups of three joined by hyphens, so a stored "ABCDEFGHI" is shown as "ABC-DEF-GHI".
        assertEquals(9, pwd.length());
        assertEquals(pwd.substring(0, 3) + "-" + pwd.substring(3, 6) + "-" + pwd.substring(6), shown);
        // The card copy held for the move keeps the old phone's balance of 12,345.
        assertEquals(12345, a.deviceChangeCard.balance());
        // Once the application is made, the area is gone from the old phone.
        assertEquals(AppState.STATE_NO_AREA, AppState.refreshState(false));
    }

    @Test
    public void restartOnTheEmptiedCardShowsThePasswordAgainUntilConfirmed() throws Exception {
        String shown = passwordOnOldPhone();
        // Host.restart followed by newProcess loses only the in-memory copy while the work area
        // file stays, and the test expects launch to return to KMG412 with the same password.
        Host.restart();
        newProcess();

        Host.launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
        assertEquals("KMG412", DisplayScreen.waitingScreen.screenName);
        assertTrue(Host.screenText(), Host.texts().contains(shown));

        // After the tap on this button, the next launch goes to KMGZ00 instead of the password
        // screen.
        Host.tap("確認して終了");
        Host.restart();
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
        assertEquals("KMGZ00", DisplayScreen.waitingScreen.screenName);
    }

    @Test
    public void newPhoneTakesOverTheAccountsBalanceAndPoints() throws Exception {
        passwordOnOldPhone();
        String pwd = Host.server().account(SEED).deviceChangePassword;
        Host.restart();
        newProcess();   // the new phone: its own app files, a blank work area, a fresh chip
        // Writes nine spaces, with length 9, as the work area's one-time password item before the
        // fresh card launches.
        AreaFileStore.setWorkAreaItem(RuntimeEnvironment.getApplication(), "KISHUHEN_ONETIMEPWD", "         ", 9);

        Host.launch(Host.FRESH_CARD);
        Host.tap("機種変更の手続き");
        // The password goes in lower case, and the test still expects the server to accept it.
        fillModelChange(pwd.toLowerCase(), "タロウ", "19800515", "09012345678");
        Host.tap("次へ");
        assertEquals("KMG401", DisplayScreen.waitingScreen.screenName);
        assertTrue(Host.screenText(), Host.texts().contains("12,345") && Host.texts().contains("200ﾎﾟｲﾝﾄ"));

        Host.tap("引き継ぐ");
        assertTrue(Host.screenText(), Host.screenText().contains("機種変更の手続きが完了しました"));
        Host.tap("トップメニューへ");

        // The top screen's digits begin with the balance taken over from the old card.
        assertTrue(Host.digits(), Host.digits().startsWith("\\12,345"));
        assertEquals(SEED, AppState.waonNo);
        // The two point counters together must hold the 200 points shown on KMG401.
        assertEquals(120 + 80, AppState.startPoints + AppState.endPoints);
        // The server clears the password once the move is done.
        assertNull(Host.server().account(SEED).deviceChangePassword);
    }

    @Test
    public void wrongDeviceChangePasswordIsRefused() throws Exception {
        // A separate account, so the refused attempts leave the seed account untouched.
        Account a = new Account("6900005555666688", "01");
        a.member.put("SBSCRBR_KNA_SNAME", "ワオン");
        a.member.put("SBSCRBR_KNA_NAME", "ハナコ");
        a.member.put("BIRTHDAY", "19900101");
        a.member.put("MOBILE_TEL_NO_REF", "08011112222");
        a.deviceChangePassword = "K7M555Q2R";
        a.deviceChangeCard = new CardBlocks();
        Host.server().putAccount(a);
        Host.launch(Host.FRESH_CARD);
        Host.tap("機種変更の手続き");

        // Only eight characters, so the third field gets "Q2"; the app refuses the entry for its
        // digit count before the password is compared.
        fillModelChange("K7M555Q2", "ハナコ", "19900101", "08011112222");
        Host.tap("次へ");
        assertTrue(Host.screenText(), Host.screenText().contains("桁数が正しくありません"));
        Host.tap("OK");

        // Nine characters, but the last one differs from the stored password, so the server
        // refuses. The screen stays on KMG400 with no area, and the stored password is kept.
        fillModelChange("K7M555Q2S", "ハナコ", "19900101", "08011112222");
        Host.tap("次へ");
        assertTrue(Host.screenText(), Host.screenText().contains("パスワードまたはご本人さま情報が正しくありません"));
        Host.tap("OK");
        assertEquals("KMG400", DisplayScreen.waitingScreen.screenName);
        assertEquals(AppState.STATE_NO_AREA, AppState.refreshState(false));
        assertEquals("K7M555Q2R", a.deviceChangePassword);
    }

    /** Logs the registered card's member in and applies for a device change: the password shown. */
    private static String passwordOnOldPhone() throws Exception {
        Host.launch(Host.REGISTERED_CARD);
        Host.tapTag(7);
        Host.fill(0, "1234");
        Host.tap("ログイン");
        tapExact("登録情報を確認する");
        Host.tap("機種変更を申し込む");
        assertEquals("KMG412", DisplayScreen.waitingScreen.screenName);
        // Takes the first text that has three characters, a hyphen, three, a hyphen and three;
        // returns an empty string when there is none, which fails the callers' comparisons.
        return Host.texts().stream().filter(t -> t.matches("...-...-...")).findFirst().orElse("");
    }

    private static void fillModelChange(String pwd, String kanaName, String birthday, String tel) {
        // Splits the password 3, 3 and the rest over fields 0 to 2; a password shorter than six
        // characters throws StringIndexOutOfBoundsException.
        Host.fill(0, pwd.substring(0, 3));
        Host.fill(1, pwd.substring(3, 6));
        Host.fill(2, pwd.substring(6));
        // Field 3 always gets the same surname kana, which both accounts in this file use.
        Host.fill(3, "ワオン");
        Host.fill(4, kanaName);
        Host.fill(5, birthday);
        Host.fill(6, tel);
    }

    private static void tapExact(String text) {
        // Walks the layout for a clickable TextView whose text equals the argument exactly, clicks
        // it and waits for the next screen; when nothing matches, v is null and performClick
        // throws.
        View v = find(App.getRootLayout(), text);
        v.performClick();
        Host.waitForScreen();
    }

    private static View find(View v, String text) {
        // Checks the view itself before its children, depth first in child order, so the first
        // match in that order wins.
        if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
