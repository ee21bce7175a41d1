/*
 * Covers the support menu, the chip's and the server's history, reading a separate card, and the
 * registration info, each test starting on the registered card. start() copies the seed account's
 * history so that tests can replace it through trades(); stop() puts the copy back and releases
 * any held card, so neither leaks into the next test. historyMenu() opens cell 4, logs in when the
 * login dialog comes up, and then taps an item of menu KMGZ12. Separate-card reading is
 * asynchronous, so those tests wait on the screen name before checking the text.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.felicanetworks.mfc.Felica;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.area.DisplayScreen;
import waon.host.Host;
import waon.server.Account;

/** H1-H5: the support menu, the chip's and the server's history, a separate card, the registration info. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Stub card file given to Felica.holdCard; the error test also reads it directly to build
     * variants.
     */
    private static final String HELD_CARD = "stubs/felica/cards/held.txt";

    private ActivityController<App> app;
    private Account account;
    private List<Account.Trade> seeded;

    @Before
    public void start() throws Exception {
        app = Host.launch(Host.REGISTERED_CARD);
        account = Host.server().account("6900001234567890");
        // A copy, because the tests clear and refill account.history in place.
        seeded = new ArrayList<>(account.history);
    }

    @After
    public void stop() throws Exception {
        // Null releases the held card, so the next test starts with no card at the reader.
        Felica.holdCard(null);
        account.history.clear();
        account.history.addAll(seeded);
        Host.close();
    }

    /** Cell 4 behind the login, then the history menu's item. */
    private static void historyMenu(String item) {
        Host.tapTag(4);
        // The login dialog shows only when there is no session yet; later visits go straight to
        // KMGZ12.
        if (screen().equals("LoginKMGZ12")) {
            Host.fill(0, "1234");
            Host.tap("ログイン");
        }
        assertEquals("KMGZ12", screen());
        Host.tap(item);
    }

    private static String screen() {
        // Returns null when no screen is waiting, so callers compare with equals on the literal or
        // with assertEquals.
        return DisplayScreen.waitingScreen == null ? null : DisplayScreen.waitingScreen.screenName;
    }

    private static void assertShows(String... lines) {
        // The lines must appear one after another, joined by newlines, so the check also proves
        // their order.
        assertTrue(Host.screenText(), Host.screenText().contains(String.join("\n", lines)));
    }

    private void trades(int count) {
        account.history.clear();
        for (int i = 1; i <= count; i++) {
            // Trade i falls on day i of the same month at nine and is worth i times 100, so
            // trades(6) gives values from 100 up to 600, all with means "010".
            account.history.add(new Account.Trade(LocalDateTime.of(2026, 10, i, 9, 0), "010", i * 100));
        }
    }

    @Test
    public void supportMenuOpensItsLinksInTheBrowser() {
        // A stub browser registered for http view intents, so the app's link resolves and
        // Robolectric records the start.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        Host.tapTag(5);
        assertEquals("KMGZ10", screen());
        Host.tap("よくあるご質問");

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18080/web/FAQ_SITE_URL", opened.getDataString());
        // Opening the link leaves the support screen in place.
        assertEquals("KMGZ10", screen());
    }

    @Test
    public void chipHistoryShowsTheCardsThreeRecordsNewestFirst() {
        historyMenu("携帯の利用履歴");

        assertEquals("KMG300", screen());
        // The chip's three records from the stub card, newest first.
        assertShows("2026/12/12 08:05", "クレジットチャージ", "￥800", "2026/12/11 18:00", "お支払い", "￥500",
                "2026/12/10 12:30", "現金チャージ", "￥2,000");
    }

    @Test
    public void serverHistoryShowsTheAccountsTradesNewestFirst() {
        // Added after the seeded trades but with a later time, so it must be listed first.
        account.history.add(new Account.Trade(LocalDateTime.of(2026, 12, 15, 20, 30), "020", 1500));

        historyMenu("センターの利用履歴");

        assertEquals("KMG310", screen());
        assertShows("2026/12/15 20:30", "お支払い", "￥1,500", "2026/12/12 08:05", "クレジットチャージ", "￥800");
    }

    @Test
    public void serverHistoryPagesByPageNumber() {
        trades(6);
        historyMenu("センターの利用履歴");
        // With six trades, the first page shows the five newest, from the sixth down to the
        // second, with a next link but no previous link. The second page holds only the first
        // trade.
        assertShows("2026/10/06 09:00", "現金チャージ", "￥600");
        assertShows("2026/10/02 09:00", "現金チャージ", "￥200", "次のページ");
        assertFalse(Host.screenText().contains("前のページ"));

        Host.tap("次のページ");
        assertShows("2026/10/01 09:00", "現金チャージ", "￥100", "前のページ");
        assertFalse(Host.screenText().contains("2026/10/02") || Host.screenText().contains("次のページ"));

        Host.tap("前のページ");
        assertShows("2026/10/06 09:00");
        Host.back(app.get());

        // Five trades exactly fill one page, so no next link appears.
        trades(5);
        historyMenu("センターの利用履歴");
        assertShows("2026/10/01 09:00");
        assertFalse(Host.screenText().contains("次のページ"));
    }

    @Test
    public void separateCardShowsItsBalanceAndHistoryUntilBack() throws Exception {
        Felica.holdCard(HELD_CARD);
        historyMenu("別のカードの残高");
        assertEquals("KMGX10", screen());

        Host.tap("読み取り開始");
        // Reading runs in the background: the test waits up to five seconds for KMGX12, then waits
        // for the screen to be drawn.
        Host.waitFor(() -> "KMGX12".equals(screen()), 5000);
        Host.waitForScreen();

        assertShows("WAON残高", "4,560WAON");
        assertShows("2026/12/05 16:45", "お支払い(ポイント)", "P20", "2026/12/05 16:45", "お支払い", "￥980",
                "2026/11/28 10:20", "お支払い", "￥1,200", "2026/11/03 09:10", "現金チャージ", "￥5,000", "トップメニューへ");
        Host.back(app.get());
        // Back from the result leaves no waiting screen.
        assertEquals(null, screen());
    }

    @Test
    public void separateCardErrorsShowTheirMessages() throws Exception {
        String held = new String(Files.readAllBytes(new File(HELD_CARD).toPath()), "UTF-8");
        File empty = File.createTempFile("held", ".txt");
        // A copy of the held card with one value zeroed; it is paired below with the no-balance
        // message.
        Files.write(empty.toPath(), held.replace("000011D0", "00000000").getBytes("UTF-8"));
        File noArea = File.createTempFile("held", ".txt");
        // A card file with only an idm line, which the test pairs with the no-WAON message.
        Files.write(noArea.toPath(), "idm 0000000000000001\n".getBytes("UTF-8"));
        historyMenu("別のカードの残高");

        // no card: back while it waits ends the wait without a message
        Host.tap("読み取り開始");
        assertEquals("KMGX11", screen());
        Host.back(app.get());
        assertEquals("KMGX10", screen());

        // Paired by index with messages; null holds no card, which the test pairs with the read
        // failure after up to fifteen seconds of waiting.
        String[] cards = { empty.getPath(), noArea.getPath(), null };
        String[] messages = { "このカードには残高がありません。", "このカードにはWAONが登録されていません。", "カードを読み取れませんでした。" };
        for (int i = 0; i < cards.length; i++) {
            Felica.holdCard(cards[i]);
            Host.tap("読み取り開始");
            // Waits until the reader's waiting screen KMGX11 is left, whatever comes next.
            Host.waitFor(() -> !"KMGX11".equals(screen()), 15000);
            Host.waitForScreen();
            assertTrue(Host.screenText(), Host.screenText().contains(messages[i]));
            Host.tap("OK");
            // After each message, OK returns to KMGX10 so the next card can be read.
            assertEquals("KMGX10", screen());
        }
    }

    @Test
    public void registrationInfoShowsTheMembersDetails() {
        historyMenu("ご登録情報");

        assertEquals("KMGD00", screen());
        // The registration screen shows the deposit limit, the WAON number and the code.
        assertShows("入金額の上限は20,000円です。", "WAON番号", "6900001234567890", "ｺｰﾄﾞ", "4821");
    }
}
