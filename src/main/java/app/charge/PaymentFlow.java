/*
 * Builds and handles the confirm and result screens for a payment, its cancellation and a balance
 * inquiry in one DisplayScreen subclass. The confirm and inquiry screens copy six strings into a
 * static array; the result screens are created with null parameters and read that same array, so a
 * confirm screen must have filled it first. On a confirm screen, select event 1 opens a login
 * dialog and, with a session, sends the stored trade auth code; on success it writes response
 * values into the array and opens the matching result screen, which refreshes AppState before
 * drawing the new balance.
 */
package app.charge;

import java.util.Hashtable;

import waon.app.App;
import waon.app.TopScreen;

import app.area.AppState;
import app.area.CardRequestService;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.LoginDialog;
import app.area.MessageDialog;
import app.area.ViewSettings;

/**
 * One screen class serves five flows chosen by screenId. The constructor builds the layout, and
 * onSelect dispatches on the same id.
 */
public class PaymentFlow extends DisplayScreen {
    /**
     * Shared by all instances. As the layouts read it, index 0 holds the trade auth code, 1 the
     * amount, 2 the auto-charge amount, 3 the balance after the operation, 4 the trade type and 5
     * the order number.
     */
    private static String[] data;

    public PaymentFlow(String screenId, String[] params) {
        super(screenId);
        this.screenName = screenId;
        if (screenId == "KNG001") {
            MessageDialog.message = "KDFBZ8";
            data = new String[6];
            // params must hold at least six entries; only the first six are copied.
            for (int i = 0; i < 6; i++) {
                data[i] = params[i];
            }
            showChargeScreen();
        }
        if (this.screenName == "KNG101") {
            MessageDialog.message = "KDFBZ9";
            data = new String[6];
            for (int i = 0; i < 6; i++) {
                data[i] = params[i];
            }
            showCancelScreen();
        }
        // The result screens pass null params and rely on data left by an earlier screen.
        if (this.screenName == "KNG002") {
            showChargeResult();
        }
        if (this.screenName == "KNG102") {
            showCancelResult();
        }
        if (this.screenName == "KMGZ19") {
            data = new String[6];
            for (int i = 0; i < 6; i++) {
                data[i] = params[i];
            }
            showBalanceInquiry();
        }
    }

    private void showBalanceInquiry() {
        // Each add call returns the height it used, so each top is the previous top plus that
        // height; the extra 25 is a gap before the button.
        int top = addImage("KDFSF2", 0, 0) + 0 + 25;
        // The centre button is placed at half the content width; its select event is 1, while the
        // menu button gives 0.
        addCenterButton(1, "KDFCZ9", "KDFCZA", "", getContentWidthDp() / 2, top);
        addMenuButton(0, "KDFM00", "KDFM01", "");
        this.focusId = 1;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }

    private void handleBalanceInquiry(int event) {
        if (event == 0) {
            cancel();
        }
        if (event == 1) {
            // Only event 1 sends the stored trade auth code; any value other than 0 and 1 does
            // nothing.
            InputChecker.sendTradeAuth(data[0]);
        }
    }

    private void showChargeScreen() {
        // The current balance comes from AppState, while the balance after payment is data[3] as
        // passed in.
        String wanBalanceStr = String.valueOf(AppState.balance);
        int top = 0 + addPhoto("KDFBZ8", 0, 0);
        int top2 = top + addImage("KDFSF0", 0, top) + 25;
        int top3 = top2 + addText("注文番号", 0, top2);
        int top4 = top3 + addText(data[5], 0, top3);
        int top5 = top4 + addText("現在のWAON残高", 0, top4);
        int top6 = top5 + addText(InputChecker.formatThousands(wanBalanceStr).concat("円"), 0, top5);
        int top7 = top6 + addText("購入金額", 0, top6);
        int top8 = top7 + addText(InputChecker.formatThousands(data[1]).concat("円"), 0, top7);
        // Trade types "07" and "08" add the auto-charge rows; top8 is moved down past them so the
        // following rows do not overlap.
        if (data[4].equals("07") || data[4].equals("08")) {
            int top9 = top8 + addText("ｵｰﾄﾁｬｰｼﾞ", 0, top8);
            top8 = top9 + addText(InputChecker.formatThousands(data[2]).concat("円"), 0, top9);
        }
        int top10 = top8 + addText("支払後WAON残高", 0, top8);
        int buttonTop = top10 + addText(InputChecker.formatThousands(data[3]).concat("円"), 0, top10) + 25;
        addCenterButton(1, "KDFCF0", "KDFCF1", "", getContentWidthDp() / 2, buttonTop);
        addMenuButton(0, "KDFM00", "KDFM01", "");
        this.focusId = 1;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }

    private void handleChargeScreen(int event) {
        if (event == 0) {
            cancel();
        }
        if (event == 1) {
            // The request runs only when the login dialog leaves a session; otherwise the screen
            // stays as it is.
            new LoginDialog("KNG001").execute();
            if (LoginDialog.hasSession()) {
                ViewSettings vs = new ViewSettings();
                vs.putValue("trade_auth_code", data[0]);
                vs.setPosition(0);
                vs.setVisible(true);
                // Request "27110" carries data[0]; on 0 the response values replace the amount,
                // auto-charge amount and trade type for the result screen.
                int ret = CardRequestService.executeWithIcRead("27110", vs);
                if (ret == 0) {
                    Hashtable<String, String> response = CardRequestService.getLastResponse();
                    data[1] = response.get("trade_val");
                    data[2] = response.get("charge_val");
                    data[4] = response.get("trade_type");
                    new PaymentFlow("KNG002", null).execute();
                    return;
                }
                // -1 refreshes AppState and closes this screen; any other nonzero code leaves the
                // screen open with no further action.
                if (ret == -1) {
                    AppState.refreshState(false);
                    cancel();
                }
            }
        }
    }

    private void showChargeResult() {
        // The refresh loads the balance shown below; a result of 8001 exits the app before the
        // layout is built.
        if (AppState.refreshState(false) == 8001) {
            App.exitApp();
        }
        String wanBalanceStr = String.valueOf(AppState.balance);
        int top = 0 + addPhoto("KDFBZ8", 0, 0);
        int top2 = top + addImage("KDFSF1", 0, top) + 25;
        int top3 = top2 + addText("注文番号", 0, top2);
        int top4 = top3 + addText(data[5], 0, top3);
        int top5 = top4 + addText("支払金額", 0, top4);
        int top6 = top5 + addText(InputChecker.formatThousands(data[1]).concat("円"), 0, top5);
        if (data[4].equals("07") || data[4].equals("08")) {
            int top7 = top6 + addText("ｵｰﾄﾁｬｰｼﾞ", 0, top6);
            top6 = top7 + addText(InputChecker.formatThousands(data[2]).concat("円"), 0, top7);
        }
        int top8 = top6 + addText("支払後WAON残高", 0, top6);
        // Unlike the confirm screen, the final balance comes from the refreshed AppState, not from
        // data[3].
        addText(InputChecker.formatThousands(wanBalanceStr).concat("円"), 0, top8);
        addMenuButton(0, "KDFM00", "KDFM01", "");
        // Result screens have only the menu button, so focus goes to id 0.
        this.focusId = 0;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }

    private void handleChargeDoneResult(int event) {
        if (event == 0) {
            cancel();
        }
    }

    private void showCancelScreen() {
        String wanBalanceStr = String.valueOf(AppState.balance);
        int top = 0 + addPhoto("KDFBZ9", 0, 0);
        int top2 = top + addImage("KDFSG0", 0, top) + 25;
        int top3 = top2 + addText("注文番号", 0, top2);
        int top4 = top3 + addText(data[5], 0, top3);
        int top5 = top4 + addText("現在のWAON残高", 0, top4);
        int top6 = top5 + addText(InputChecker.formatThousands(wanBalanceStr).concat("円"), 0, top5);
        int top7 = top6 + addText("取消金額", 0, top6);
        int top8 = top7 + addText(InputChecker.formatThousands(data[1]).concat("円"), 0, top7);
        int top9 = top8 + addText("取消後WAON残高", 0, top8);
        int buttonTop = top9 + addText(InputChecker.formatThousands(data[3]).concat("円"), 0, top9) + 25;
        addCenterButton(1, "KDFCG0", "KDFCG1", "", getContentWidthDp() / 2, buttonTop);
        addMenuButton(0, "KDFM00", "KDFM01", "");
        this.focusId = 1;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }

    private void handleCancelScreen(int event) {
        if (event == 0) {
            cancel();
        }
        if (event == 1) {
            new LoginDialog("KNG002").execute();
            if (LoginDialog.hasSession()) {
                ViewSettings vs = new ViewSettings();
                vs.putValue("trade_auth_code", data[0]);
                vs.setPosition(0);
                vs.setVisible(true);
                // Request "28110"; on success only the amount slot is replaced, with cancel_val.
                int ret = CardRequestService.executeWithIcRead("28110", vs);
                if (ret == 0) {
                    data[1] = CardRequestService.getLastResponse().get("cancel_val");
                    new PaymentFlow("KNG102", null).execute();
                } else if (ret == -1) {
                    AppState.refreshState(false);
                    new TopScreen().runLoop();
                }
            }
        }
    }

    private void showCancelResult() {
        if (AppState.refreshState(false) == 8001) {
            App.exitApp();
        }
        String wanBalanceStr = String.valueOf(AppState.balance);
        int top = 0 + addPhoto("KDFBZ9", 0, 0);
        int top2 = top + addImage("KDFSG1", 0, top) + 25;
        int top3 = top2 + addText("注文番号", 0, top2);
        int top4 = top3 + addText(data[5], 0, top3);
        int top5 = top4 + addText("取消金額", 0, top4);
        int top6 = top5 + addText(InputChecker.formatThousands(data[1]).concat("円"), 0, top5);
        int top7 = top6 + addText("取消後WAON残高", 0, top6);
        addText(InputChecker.formatThousands(wanBalanceStr).concat("円"), 0, top7);
        addMenuButton(0, "KDFM00", "KDFM01", "");
        this.focusId = 0;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }

    private void handleCancelDoneResult(int event) {
        if (event == 0) {
            cancel();
        }
    }

    @Override // app.area.DisplayScreen
    public void onSelect(int event) {
        // The id set in the constructor picks the handler; each screen cancels on event 0 and,
        // where it has a centre button, acts on event 1.
        if (this.screenName == "KNG001") {
            handleChargeScreen(event);
        }
        if (this.screenName == "KNG101") {
            handleCancelScreen(event);
        }
        if (this.screenName == "KNG002") {
            handleChargeDoneResult(event);
        }
        if (this.screenName == "KNG102") {
            handleCancelDoneResult(event);
        }
        if (this.screenName == "KMGZ19") {
            handleBalanceInquiry(event);
        }
    }
}
