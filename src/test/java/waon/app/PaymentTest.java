/*
 * Tests online payment started from a browser. An order is placed on the stub server through
 * PaymentServices, which returns a trade auth code. browserReturns() starts BrowserHook with a
 * waonapp view URL that carries the code, and picks up the App intent BrowserHook starts. App
 * keeps the code in a static field, so stop() clears it between tests. Each payment or
 * cancellation needs a login before it is applied, and refused codes must leave the account's
 * history unchanged.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.area.DisplayScreen;
import waon.host.Host;
import waon.server.Account;
import waon.server.PaymentServices;

/** O1-O3: online payment from the browser (BrowserHook, 29110, PaymentFlow with 27110 or 28110). */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @After
    public void stop() {
        Host.close();
        App.tradeAuthCode = null;   // the browser's code lives in App's static field
    }

    /** The browser opens BrowserHook with the code; returns the App intent BrowserHook started. */
    private static Intent browserReturns(String code) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("waonapp://pay?trade_auth_code=" + code));
        // setup() creates, starts and resumes the hook, and the shadow records the intent it
        // starts.
        BrowserHook hook = Robolectric.buildActivity(BrowserHook.class, view).setup().get();
        return shadowOf(hook).getNextStartedActivity();
    }

    private static void openFromBrowser(String code) throws Exception {
        Intent app = browserReturns(code);
        // The registered card is prepared first, and App is then launched with the intent from the
        // hook instead of a plain one.
        Host.prepare(Host.REGISTERED_CARD);
        Host.launch(app);
    }

    private static String screen() {
        // Returns "top" when no screen is waiting, which is where a closed error dialog leads.
        return DisplayScreen.waitingScreen == null ? "top" : DisplayScreen.waitingScreen.screenName;
    }

    private static void login() {
        Host.fill(0, "1234");
        Host.tap("ログイン");
    }

    private static List<Account.Trade> history() {
        return Host.server().account("6900001234567890").history;
    }

    @Test
    public void payOrderFromTheBrowserIsPaidFromTheChipOnce() throws Exception {
        String code = PaymentServices.placeOrder(Host.server(), 1200, PaymentServices.PAY, "A0001");

        openFromBrowser(code);
        assertEquals("KNG001", screen());
        String order = Host.screenText();
        // The order screen shows the order number, the balance of 12,345, the 1,200 to pay and the
        // 11,145 that will remain.
        assertTrue(order, order.contains("A0001") && order.contains("12,345円") && order.contains("1,200円")
                && order.contains("11,145円"));
        Host.tap("支払う");
        // Paying first asks for a login on LoginKNG001.
        assertEquals("LoginKNG001", screen());
        login();
        assertEquals("KNG002", screen());
        assertTrue(Host.screenText(), Host.screenText().contains("お支払いが完了しました。")
                && Host.screenText().contains("11,145円"));
        Host.tap("トップメニューへ");
        assertTrue(Host.digits(), Host.digits().startsWith("\\11,145"));
        Account.Trade last = history().get(history().size() - 1);
        // The payment is recorded on the server as means "020" with the full amount.
        assertEquals("020", last.means);
        assertEquals(1200, last.value);

        // The same code a second time: refused, nothing taken.
        int trades = history().size();
        openFromBrowser(code);
        // A second use of the same code is refused with KVM002, and the history keeps its size.
        assertTrue(Host.screenText(), Host.screenText().contains("KVM002"));
        Host.tap("OK");
        assertEquals("top", screen());
        assertEquals(trades, history().size());
    }

    @Test
    public void cancelOrderReturningToTheRunningAppGivesTheAmountBack() throws Exception {
        ActivityController<App> app = Host.launch(Host.REGISTERED_CARD);
        String code = PaymentServices.placeOrder(Host.server(), 700, PaymentServices.CANCEL, "B0002");

        app.pause().stop();                 // the browser is in front
        browserReturns(code);
        // Stopping and then restarting the running activity stands for the browser coming to the
        // front and going back, so the return arrives without a new launch.
        app.restart().resume();             // App already runs: onRestart takes the return
        Host.waitForScreen();
        assertEquals("KNG101", screen());
        // Cancelling 700 would bring the balance from 12,345 to 13,045.
        assertTrue(Host.screenText(), Host.screenText().contains("B0002") && Host.screenText().contains("13,045円"));
        Host.tap("取り消す");
        login();
        assertEquals("KNG102", screen());
        Host.tap("トップメニューへ");
        assertTrue(Host.digits(), Host.digits().startsWith("\\13,045"));
        // A cancellation is recorded with means "070".
        assertEquals("070", history().get(history().size() - 1).means);
    }

    @Test
    public void unknownCodeAndShortBalanceAreRefused() throws Exception {
        int trades = history().size();

        // A code the server never issued is refused with KVM001.
        openFromBrowser("ABCDEFGHIJKLMNOPQRSTUVWX1");
        assertTrue(Host.screenText(), Host.screenText().contains("KVM001"));
        Host.tap("OK");
        assertEquals("top", screen());

        Host.restart();
        // Clears the first launch's code before the next order's code is handed over.
        App.tradeAuthCode = null;
        // 12,346 is one more than the card's 12,345, so the payment is refused with KVM003 and the
        // balance and history stay unchanged.
        openFromBrowser(PaymentServices.placeOrder(Host.server(), 12346, PaymentServices.PAY, "C0003"));
        assertTrue(Host.screenText(), Host.screenText().contains("KVM003"));
        Host.tap("OK");
        assertTrue(Host.digits(), Host.digits().startsWith("\\12,345"));
        assertEquals(trades, history().size());
    }
}
