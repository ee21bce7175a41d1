/*
 * Tests the points menu behind the login, and the input checks its forms depend on. openMenu()
 * reads the top screen's digits before logging in through points cell 3, then returns the card's
 * points parsed from the end of those digits. top() builds the digits expected afterwards from the
 * server's and the card's points, so each test can check where the points moved. refused() enters
 * one value, expects the error code and checks that OK goes back to the same form.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.area.DisplayScreen;
import app.area.InputChecker;
import waon.host.Host;

/** P1-P4: the points menu behind the login, and the point checks its forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class PointTest {
    private ActivityController<App> app;

    @After
    public void stop() {
        Host.close();
    }

    /** Starts on the card, logs in through the points cell; returns the card's points the top screen showed. */
    private int openMenu(String card) throws Exception {
        app = Host.launch(card);
        // Digits are read before the points cell opens, while the top screen is still shown.
        String digits = Host.digits();
        Host.tapTag(3);
        Host.fill(0, "1234");
        Host.tap("ログイン");
        assertEquals("KMGZ07", screen());
        // The digits end with P and the card's points, so the text after the last P, without
        // commas, gives them; for example, "\12,345P500P1,234" gives 1234.
        return Integer.parseInt(digits.substring(digits.lastIndexOf('P') + 1).replace(",", ""));
    }

    private static String screen() {
        return DisplayScreen.waitingScreen == null ? null : DisplayScreen.waitingScreen.screenName;
    }

    private static String top(int serverPoints, int cardPoints) {
        // Top digits are the balance, then P and the server's points, then P and the card's
        // points, each with thousands commas.
        return "\\12,345P" + InputChecker.formatThousands("" + serverPoints) + "P" + InputChecker.formatThousands("" + cardPoints);
    }

    /** Enters the field's text, taps the button and expects the error of the code, then closes it. */
    private static void refused(String entry, String button, String code) {
        // Remembers the form so the test can check that OK returns to it.
        String form = screen();
        Host.fill(0, entry);
        Host.tap(button);
        assertTrue(entry + ": " + Host.screenText(), Host.screenText().contains("(" + code + ")"));
        Host.tap("OK");
        assertEquals(form, screen());
    }

    @Test
    public void downloadAllPointsWritesThemToTheCard() throws Exception {
        int card = openMenu(Host.REGISTERED_CARD);
        Host.tap("ポイントを受け取る");
        assertTrue(Host.screenText(), Host.texts().contains("50ﾎﾟｲﾝﾄ"));  // the items that expire first
        Host.tap("すべて受け取る");
        Host.tap("受け取る");
        assertEquals("DialogKMG802", screen());
        Host.tap("ポイントをチャージする");
        assertEquals("KMGA00", screen());
        Host.tap("戻る");
        Host.tap("トップメニューへ");

        // All 500 server points move to the card, which leaves the server with 0.
        assertEquals(top(0, card + 500), Host.digits());
    }

    @Test
    public void downloadAnAmountInHundreds() throws Exception {
        int card = openMenu(Host.REGISTERED_CARD);
        Host.tap("ポイントを受け取る");
        Host.tap("ポイント数を指定する");
        Host.fill(0, "3");
        // The amount is entered in hundreds, so 3 means 300 points.
        Host.tap("次へ");
        assertTrue(Host.screenText(), Host.texts().contains("300ﾎﾟｲﾝﾄ"));
        Host.tap("受け取る");
        Host.tap("トップメニューへ");

        // 300 of the server's 500 go to the card, leaving 200 on the server.
        assertEquals(top(200, card + 300), Host.digits());
    }

    @Test
    public void pointItemListPagesByPageNumber() throws Exception {
        openMenu(Host.REGISTERED_CARD);
        Host.tap("ポイントを受け取る");
        Host.tap("ポイントの明細");
        assertEquals("KMG810", screen());
        String first = Host.screenText();
        // The first page runs from the newest item down to a cut-off, and the second page holds
        // the rest with no next link.
        assertTrue(first, first.contains("2026/11/11") && first.contains("2026/03/03") && !first.contains("2026/02/14"));
        Host.tap("次のページ");
        String second = Host.screenText();
        assertTrue(second, second.contains("2026/02/14") && second.contains("2026/01/10") && !second.contains("次のページ"));
        Host.tap("前のページ");
        // Going back shows exactly the first page's text again.
        assertEquals(first, Host.screenText());
    }

    @Test
    public void depositTakesPointsFromTheCard() throws Exception {
        int card = openMenu(Host.REGISTERED_CARD);
        Host.tap("ポイントを預ける");
        Host.tap("預け入れのご案内");
        assertTrue(Host.screenText(), Host.screenText().contains("1ポイント1円"));
        Host.back(app.get());
        Host.tap("次へ");
        assertEquals("KMGP10", screen());
        Host.fill(0, "100");
        Host.tap("次へ");
        Host.tap("申し込む");
        assertEquals("KMGP12", screen());
        assertTrue(Host.screenText(), Host.texts().contains(InputChecker.formatThousands("" + (card - 100)) + "ﾎﾟｲﾝﾄ"));
        // The server records the 100 deposited points while its own point total stays 500, as the
        // final check shows.
        assertEquals(100, Host.server().account("6900001234567890").depositedPoints);
        Host.tap("トップメニューへ");

        assertEquals(top(500, card - 100), Host.digits());
    }

    @Test
    public void downloadAmountChecks() throws Exception {
        openMenu(Host.REGISTERED_CARD);
        Host.tap("ポイントを受け取る");
        Host.tap("ポイント数を指定する");
        // An empty field, zero and a leading zero each give their own code.
        refused("", "次へ", "KMMZ1K");
        refused("0", "次へ", "KMMZ1M");
        refused("05", "次へ", "KMMZ4B");
        refused("101", "次へ", "KMMZ1R");   // 10,100 over POINT_DL_MAX
        refused("6", "次へ", "KMMZ1O");     // 600 over the 500 to take
    }

    @Test
    public void downloadsStopAtTheCardsPointTotal() throws Exception {
        // A card holding 99,950 points this year: DL_POINT_TOTAL is 100,000.
        LocalDate today = LocalDate.now();
        // Dates are built from today, so the rewritten block's period covers the day the test
        // runs.
        DateTimeFormatter ymd = DateTimeFormatter.ofPattern("yyyyMMdd");
        File card = File.createTempFile("points", ".txt");
        card.deleteOnExit();
        // Swaps the registered card's 684F block line for one that, per the assertion below, makes
        // the card read 99,950 points.
        Files.writeString(card.toPath(), Files.readString(new File(Host.REGISTERED_CARD).toPath()).replace(
                "block 684F 3 20250401202603310000007800000050",
                "block 684F 3 " + today.format(ymd) + today.plusYears(1).minusDays(1).format(ymd) + "0001866E00000000"));
        assertEquals(99950, openMenu(card.getPath()));
        Host.tap("ポイントを受け取る");
        Host.tap("ポイント数を指定する");
        // The refusal comes both from the amount form and from taking all points.
        refused("1", "次へ", "KMMZ1P");     // checkPointDown
        Host.tap("戻る");
        Host.tap("すべて受け取る");
        Host.tap("受け取る");               // checkPointTotal
        assertTrue(Host.screenText(), Host.screenText().contains("(KMMZ1P)"));
        // After the refusals, the server still holds its 500 points.
        assertEquals(500, Host.server().account("6900001234567890").points);
    }

    @Test
    public void depositChecks() throws Exception {
        openMenu(Host.REGISTERED_CARD);
        Host.tap("ポイントを預ける");
        Host.tap("次へ");
        // An empty field and a leading zero are refused first, each with its own code.
        refused("", "次へ", "KMMZ50");
        refused("050", "次へ", "KMMZ4B");
        refused("200000", "次へ", "KMMZ55");  // over POINT_GIFT_MAX
        refused("20000", "次へ", "KMMZ52");   // over dep_enable_point
        refused("150", "次へ", "KMMZ53");     // not in units of min_dep_rate
        refused("300", "次へ", "KMMZ54");     // over the card's points
    }
}
