/*
 * Drives a chain of balance-charge, point-charge, download and auto-charge screens. The
 * constructor takes a screen code and builds that screen's widgets, and onSelect sends each button
 * press to the handler for the same code. Handlers validate input through InputChecker, send
 * requests through CardRequestService with a ViewSettings payload, and open the next step by
 * constructing and executing a new ChargeScreen, so a flow is a nested series of execute calls.
 * Values that must outlive one screen instance, such as amounts, page number, card data and server
 * responses, live in static fields that a later screen reads after an earlier one writes them. The
 * InputChecker mode "02" or "03" changes which menu entries appear, how button numbers map and
 * which request codes are sent.
 */
package app.charge;

import java.util.Calendar;
import java.util.Hashtable;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.CardRequestService;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.LoginDialog;
import app.area.MessageDialog;
import app.area.ViewSettings;

//---- 画面 ----

public class ChargeScreen extends DisplayScreen {


	/**
	 * Two point balances filled by showBalanceCheck from InputChecker.currentPointBalances; their
	 * sum is the point total that is shown, validated against and reduced on the confirmation
	 * screen.
	 */
	private static int[] balances = new int[2]; // 残高
	/**
	 * Set from "reserve1" and "reserve2" of the response to request 03160 before KMG500 opens;
	 * showSettingSummary shows index 0 as the card number and index 1 as the expiry.
	 */
	private static String reserves[] = new String[2]; // WebSvc変数
	/**
	 * Replaced by each page response inside the paging loop of onCheckAmount; showPageList and
	 * showPremiumList read next_flg and the numbered name and amount keys from it.
	 */
	private static Hashtable<String, String> premiumMap = new Hashtable<String, String>(); // WebSvc変数

	/**
	 * Card and auto-charge data shared by the card-entry, phone-verification and auto-charge
	 * screens. In card flows it has 13 slots: 0 phone, 1 card number, 2 month, 3 two-digit year, 4
	 * security code, 5 on/off code, 6 threshold and 7 amount in thousands, 8 to 11 the two phone
	 * numbers and their types from the server, and 12 the screen code that started verification.
	 * The KMG600 flow replaces it with three slots: on/off code, threshold, amount.
	 */
	private static String creditData[]; // WebSvc変数
	/**
	 * In the yen flow this holds the charge in yen after onAmountInput appends "000"; in the point
	 * flow it holds the raw point count. The KMG201 and KMGA01 constructors and the request
	 * handlers read it.
	 */
	private static String chargeAmount = ""; // WebSvc変数

	/**
	 * enablePoint comes from dl_enable_point_0 of the 30110 response, maxAmount is the cap
	 * computed in showTotalScreen, and dlPoint is the amount finally sent as dl_point.
	 */
	private static String enablePoint, maxAmount, dlPoint; // WebSvc変数
	/**
	 * next_flg of the page on screen; "0" hides the next button and makes onPageNav ignore button
	 * 1.
	 */
	private static String nextFlag = ""; // WebSvc変数
	/**
	 * Zero-based page requested by the paging loop; -1 ends the loop, and onPageNav moves it up or
	 * down before finishing so the loop fetches the new page.
	 */
	private static int pageNo;
	/**
	 * Per-instance flag set by showAcSetting from AppState.autoChargeThreshold and read by
	 * onCardStatus on the same instance to choose KMG511 or KMG512 as the result screen.
	 */
	private boolean autoChargeOn; // 自動チャージ用


	/**
	 * Builds the screen named by arg, with "START" meaning KMGZ04. All widgets are added here,
	 * before the caller runs execute. Codes KMG202, KMG506, KMG525, KMG602, KMG511, KMG512 and
	 * KMGA02 add no widgets and run a MessageDialog built from the screen code at once.
	 */
	public //コンストラクタ
	ChargeScreen(String arg) {
		super(arg);
		// Screen names are compared with == here and in onSelect, so they match only when
		// the same interned literal is passed. A name built at runtime, for example by
		// concatenation or substring, matches no branch and leaves the screen empty.
		if (arg == "START") {
			screenName = "KMGZ04";
		} else {
			screenName = arg;
		}
		if (screenName == "KMGZ04") { MessageDialog.message = "KDFBZ3"; showStart(); }
		if (screenName == "KMG200") { showChargeAmount(); }
		if (screenName == "KMG201") { showChargeResult(chargeAmount); }
		if (screenName == "KMG202") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMG501") { showCancelNotice(); }
		if (screenName == "KMG507") { showCreditList(); }
		if (screenName == "KMG502") { showCardInfo(); }
		if (screenName == "KMG503") { showAutoChargeSettings(creditData); }
		if (screenName == "KMG505") { showAutoChargeConfirm(creditData); }
		if (screenName == "KMG506") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMG500") { showSettingSummary(reserves); }
		if (screenName == "KMG521") { showCreditChange(); }
		if (screenName == "KMG522") { showAutoChargeSettingsAlt(creditData); }
		if (screenName == "KMG524") { showAutoChargeConfirmAlt(creditData); }
		if (screenName == "KMG525") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMG531") { showPhoneNumbers(creditData); }
		if (screenName == "KMG532") { showAuthCode(creditData); }
		if (screenName == "KMG600") { showAutoChargeSettingsThird(); }
		if (screenName == "KMG601") { showAutoChargeConfirmThird(creditData); }
		if (screenName == "KMG602") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMG510") { showAcSetting(); }
		if (screenName == "KMG511") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMG512") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMGA00") { MessageDialog.message = "KDFBZ3"; showBalanceCheck(); }
		if (screenName == "KMGA01") { showAmountCheck(chargeAmount, balances); }
		if (screenName == "KMGA02") { new MessageDialog(100, screenName).execute(); }
		if (screenName == "KMGW00") { showTotalScreen(); }
		if (screenName == "KMGW01") { showChargeConfirm(); }
		if (screenName == "KMGW03") { showChargeSetup(); }
		if (screenName == "KMGW10") { showPageList(); }
	}

	/**
	 * Point-charge confirmation handler: button 1 sends chargeAmount as charge_val with request
	 * 07110, which reads the IC card. Result 0 opens KMGA02, -1 cancels, and -4 opens the member
	 * screen with "LEAVE"; -3 and any other value open nothing.
	 */
	private void onChargeResult(int btn){
		if ( btn == 0 ) finish();
		if ( btn == 1 ) {
			ViewSettings vs = new ViewSettings();
			vs.putValue("charge_val", chargeAmount);
			vs.setPosition(2);
			vs.setVisible(true);
			int ret = CardRequestService.executeWithIcRead("07110", vs);
			DisplayScreen s = null;
			if ( ret == 0 ) s = new ChargeScreen("KMGA02");
			else if ( ret == -1 ) cancel();
			else if ( ret == -3 ) {
			}
			else if (ret == -4) s = new MemberScreen("LEAVE");
			// Only results 0 and -4 assign s; every other result returns here with this screen
			// still open.
			if (s == null) return;
			s.execute();
		}
	}

	//---- 画面 ----

	private void showStart(){
		// When executeCharge reports true the screen ends before any login; afterwards a missing
		// session also ends it, so the menu is only built for a logged-in session.
		if ( InputChecker.executeCharge()) { finish(); return; }
		new LoginDialog("KMGZ04").execute();
		if ( !LoginDialog.hasSession()) { finish(); return; }
		addPhoto("KDFBZ3", 0, 0);

		// Mode "02" shows six entries and mode "03" four, in a different order; onStartMenu remaps
		// mode "03" numbers onto the mode "02" numbering so one set of branches serves both.
		addMenuButton(1, "KDFMe0", "KDFMe1", "");
		if ("02".equals(InputChecker.mode)) {
			addMenuButton(2, "KDFMe3", "KDFMe4", "");
			addMenuButton(3, "KDFMW0", "KDFMW1", "");
			addMenuButton(4, "KDFMeF", "", "");
			addMenuButton(5, "KDFMeG", "", "");
			addMenuButton(6, "KDFMeH", "", "");
		} else if ("03".equals(InputChecker.mode)) {
			addMenuButton(2, "KDFMW0", "KDFMW1", "");
			addMenuButton(3, "KDFMeB", "KDFMeC", "");
			addMenuButton(4, "KDFMeD", "KDFMeE", "");
		}
		addMenuButton(0, "KDFM00", "KDFM01", "");
		focusId = 1;
		setSoftKeyLabels("ﾒﾆｭｰ", "");
	}

	/**
	 * In mode "03" button 2 becomes 3, 3 becomes 5 and 4 becomes 6, matching the mode "02" button
	 * that carries the same item; for example the KDFMW0 entry is slot 2 in mode "03" and slot 3
	 * in mode "02".
	 */
	private void onStartMenu(int btn) {
		if ("03".equals(InputChecker.mode)) {
			if (btn == 2) btn = 3;
			else if (btn == 3 || btn == 4) btn += 2;
		}
		if (btn == 0) cancel();
		if (btn == 1) {
			// Headroom is REM_VAL_LMT minus the current balance; with a limit of 50,000 and a
			// balance of 49,500 it is 500, so the error KMMZ6Y is shown instead of the charge
			// screen. A non-numeric limit makes parseInt throw.
			int restLimit = Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT")) - AppState.balance;
			if ( restLimit < 1000) {
				InputChecker.showError("KMMZ6Y");
				return;
			} else {
				new ChargeScreen("KMG200").execute();
			}
		}
		if (btn == 2) new ChargeScreen("KMGA00").execute();

		// Fetches the downloadable amount with a confirmed request 30110 and stores it in
		// enablePoint before KMGW00 opens, because showTotalScreen parses that field.
		if (btn == 3) {
			ViewSettings vs = new ViewSettings();
			vs.setPosition(0);
			vs.setVisible(true);
			vs.setConfirmed(true);
			int ret = CardRequestService.executeWithCheck("30110", vs);
			if ( ret == 0 ) {
				enablePoint = CardRequestService.getLastResponse().get("dl_enable_point_0");
				new ChargeScreen("KMGW00").execute();
			} else if ( ret == -1 ) cancel();
		}
		if (btn == 4) {

			// The point screen needs a login, so without one a message is shown and this menu
			// closes.
			if (!InputChecker.isLoggedIn()) {
				new MessageDialog(1, AreaFileStore.getLabeledItem("MSG_KMMZ42")).execute();
				finish();
				return;
			}

			ViewSettings vs = new ViewSettings();
			vs.setPosition(0);
			vs.setVisible(true);
			vs.setConfirmed(true);
			int ret = CardRequestService.executeWithCheck("09110", vs);
			if ( ret == 0 ) {
				Hashtable<String, String> resTable = CardRequestService.getLastResponse();
				// PointScreen receives the currently usable amount and the next amount from the
				// 09110 response.
				new PointScreen( resTable.get("dl_enable_point_0"), resTable.get("dl_nearest_point") ).execute();
				MessageDialog.message = "KDFBZ3";
			} else if ( ret == -1 ) cancel();

		}
		if (btn == 5) {
			new ChargeScreen("KMG501").execute();
		}
		if (btn == 6) {
			ViewSettings vs = new ViewSettings();
			vs.setPosition(0);
			vs.setVisible(true);

			// This request is not marked confirmed, unlike the 30110 and 09110 requests above; its
			// reserve values are stored before KMG500 opens because showSettingSummary reads them.
			int ret = CardRequestService.executeWithCheck("03160", vs);
			if ( ret == 0 ) {
				Hashtable<String, String> resTable = CardRequestService.getLastResponse();
				reserves[0] = resTable.get("reserve1");
				reserves[1] = resTable.get("reserve2");
				new ChargeScreen("KMG500").execute();
			} else if ( ret == -1 ) {
				cancel();
			}
		}
	}

	/**
	 * Shows the downloadable total and current balance, then computes maxAmount as the smallest of
	 * enablePoint, T1_CHRG_LMT and REM_VAL_LMT minus the balance.
	 */
	private void showTotalScreen() {
		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFSW3", 0, y);
		y += addImage("KDFSW5", 0, y);

		y += 25;
		// Only modes "02" and "03" have a heading; any other mode ends the application with an
		// error.
		if ("02".equals(InputChecker.mode)) {
			y+= addText("ｷｬﾝﾍﾟｰﾝ合計額", 0, y);
		} else if ("03".equals(InputChecker.mode)) {
			y+= addText("WAON(ｾﾝﾀｰお預かり分)", 0, y);
		} else {
			InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		y+= addText(InputChecker.formatThousands(enablePoint)+"円", 0, y);

		int zanZandaka = AppState.balance;
		y+= addText("現在のWAON残高", 0, y);
		y+= addText(InputChecker.formatThousands(String.valueOf(zanZandaka))+"円", 0, y);

		int tmpAcLimit =  Integer.parseInt(LoginDialog.getResult("T1_CHRG_LMT"));
		int tmpLimit = Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT"));

		// Worked example: enablePoint 8,000, T1_CHRG_LMT 50,000, REM_VAL_LMT 50,000 and balance
		// 45,000 give zanLimit 5,000, which lowers tmpAcLimit to 5,000, so maxAmount is min(8,000,
		// 5,000) = 5,000. A missing enablePoint makes parseInt throw.
		int tmpMaxAmount = Integer.parseInt(enablePoint);
		int zanLimit = tmpLimit - zanZandaka;
		if ( zanLimit < tmpAcLimit ) tmpAcLimit = zanLimit;
		tmpMaxAmount = tmpMaxAmount < tmpAcLimit ? tmpMaxAmount : tmpAcLimit;
		maxAmount = String.valueOf(tmpMaxAmount);

		y+= addText("今回ﾀﾞｳﾝﾛｰﾄﾞ可能額", 0, y);

		addText(InputChecker.formatThousands(maxAmount)+"円", 0, y);

		// Button 1 downloads the whole maxAmount, 2 asks for an amount and 3 lists the breakdown
		// page by page; onCheckAmount handles all three.
		addMenuButton(1, "KDFMW2", "KDFMW3", "");
		addMenuButton(2, "KDFMW4", "KDFMW5", "");
		addMenuButton(3, "KDFMW6", "KDFMW7", "");

		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Button 1 uses the full maxAmount once it is positive; button 2 also requires the minimum
	 * before the entry screen; button 3 pages through the breakdown after checking enablePoint.
	 */
	private void onCheckAmount(int btn) {
		if (btn == 0) {
			finish();
		} else if (btn == 1) { // すべて
			if ( !InputChecker.checkPositive(maxAmount) ) return ;
			dlPoint = maxAmount;
			new ChargeScreen("KMGW01").execute();
		} else if (btn == 2) { // 金額指定
			if ( !InputChecker.checkPositive(maxAmount) ) return ;
			if ( !InputChecker.checkMinValue(maxAmount) ) return ;
			new ChargeScreen("KMGW03").execute();
		} else if ( btn == 3 ) {
			if ( !InputChecker.checkPositiveBreakdown(enablePoint) ) return ;
			// ここに次を探すルーチン
			ViewSettings vs = new ViewSettings();
			vs.setPosition(0);
			vs.setVisible(true);
			// Each pass requests page pageNo with 30150 and shows it as a nested KMGW10 screen;
			// when that screen returns, pageNo holds what onPageNav set, so the loop fetches the
			// next or previous page or stops at -1.
			pageNo = 0;
			int lastPage = -1;
			while ( pageNo != -1) {
				vs.putValue("page_no", ""+pageNo);
				int ret = CardRequestService.executeWithCheck("30150", vs);
				if ( ret == 0 ) {
					premiumMap = CardRequestService.getLastResponse();
					// A page without item 0 ends the listing with error KMMZ62.
					if ( premiumMap.get("premium_pro_name_0") != null &&
							premiumMap.get("dl_enable_point_0") != null ) {
						// lastPage remembers the last page that was shown so a -3 result can fall
						// back to it.
						lastPage = pageNo;
						new ChargeScreen("KMGW10").execute();
						// The static cancelled flag set during the nested screen stops the loop.
						if (DisplayScreen.cancelled) pageNo = -1;
					} else {
						InputChecker.showError("KMMZ62");
						pageNo = -1;
						return;
					}
				} else if ( ret == -1 ) {
					pageNo = -1;
					cancel();
				} else if ( ret == -3 ) {
					pageNo = lastPage;
				}
			}
		}
	}

	private void showChargeConfirm() {
		// If refreshState reports the app unusable, the screen cancels without building widgets.
		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}

		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFSW1", 0, y);

		y += 25;

		y += addText("ﾀﾞｳﾝﾛｰﾄﾞ額", 0, y);
		y += addText(InputChecker.formatThousands( dlPoint)+"円", 0, y);

		// Balance after download is dlPoint plus the current balance, for example 5,000 + 45,000 =
		// 50,000.
		int zanZandaka = Integer.parseInt(dlPoint) + AppState.balance;
		y += addText("受取後WAON残高", 0, y);
		y += addText(InputChecker.formatThousands(String.valueOf(zanZandaka))+"円", 0, y);


		y += 25;
		addCenterButton(1, "KDFC03", "KDFC04", "", getContentWidthDp()/2 ,y);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Button 1 sends the chosen dl_point with the available dl_enable_point as IC-card request
	 * 30120. Success shows a MessageDialog for this screen's code, -4 opens the member screen, -1
	 * cancels and other results open nothing.
	 */
	private void onChargeCommit(int btn) {
		if ( btn == 0 ) finish();
		else if ( btn == 1 ) {
			ViewSettings vs = new ViewSettings();
			vs.setPosition(2);
			vs.setVisible(true);
			vs.setConfirmed(true);
			vs.putValue("dl_point", dlPoint);
			vs.putValue("dl_enable_point", enablePoint);

			int ret = CardRequestService.executeWithIcRead("30120", vs);

			DisplayScreen s = null;
			if ( ret == 0 ) s = new MessageDialog(100, screenName);
			else if ( ret == -1 ) cancel();
			else if ( ret == -3 ) {
			} 	else if (ret == -4) s = new MemberScreen("LEAVE");
			if (s == null) return;
			s.execute();
		}
	}

	/**
	 * Entry screen for a chosen download amount: shows the totals again and the cap rounded down
	 * to a multiple of DL_ENABLE_VALUE_UNIT.
	 */
	private void showChargeSetup() {
		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFSW0", 0, y);

		y += 25;
		if ("02".equals(InputChecker.mode)) {
			y+= addText("ｷｬﾝﾍﾟｰﾝ合計額", 0, y);
		} else if ("03".equals(InputChecker.mode)) {
			y+= addText("WAON(ｾﾝﾀｰお預かり分)", 0, y);
		} else {
			InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		y+= addText(InputChecker.formatThousands(enablePoint)+"円", 0, y);

		String zanZandaka = String.valueOf(AppState.balance);
		y+= addText("現在のWAON残高", 0, y);
		y+= addText(InputChecker.formatThousands(zanZandaka)+"円", 0, y);

		int dlUnit = AreaFileStore.getItemIntDefault("DL_ENABLE_VALUE_UNIT");
		// This local dlPoint hides the static field of the same name, so the static value is not
		// changed here.
		int dlPoint =Integer.parseInt(maxAmount);
		// Integer division rounds down, so with a unit of 100 a cap of 5,350 shows as 5,300; a
		// unit of zero makes this division throw.
		int roundedMax = dlPoint / dlUnit * dlUnit;

		String newMaxAmount = String.valueOf(roundedMax);

		y+= addText("今回ﾀﾞｳﾝﾛｰﾄﾞ可能額", 0, y);
		y+= addText(InputChecker.formatThousands(newMaxAmount)+"円", 0, y);

		y += 25;

		addText("ﾀﾞｳﾝﾛｰﾄﾞ額", 0, y);
		// The typed value is a count of units, shown beside a fixed "00円" label, and its digit
		// limit comes from the area file store.
		addEditText(2, "", 0, 1, 130, y, 70, AreaFileStore.getItemIntDefault("INCHK_WAONDOWN_DIGIT_MAX"));
		addText("00円", 210, y + 2);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Validates the typed count against maxAmount and converts it to yen by the unit: 50 with a
	 * unit of 100 gives dlPoint 5,000 before KMGW01 opens.
	 */
	private void onAmountEntered(int btn) {
		if ( btn == 0 ) finish();
		else if ( btn == 1) {
			if ( !InputChecker.checkDownAmount(getInputText(2), Integer.parseInt(maxAmount)) ) return ;
			dlPoint = String.valueOf(Integer.parseInt(getInputText(2))*AreaFileStore.getItemIntDefault("DL_ENABLE_VALUE_UNIT"));
			new ChargeScreen("KMGW01").execute();
		}
	}


	private void showPageList() {
		// If the response lacks next_flg this is null and the equals call below throws.
		nextFlag = premiumMap.get("next_flg");
		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFSW4", 0, y);
		y += addImage("KDFBZ1", 0, y);
		showPremiumList(premiumMap, y);

		// Layout by position: with no next page, page 0 shows only the menu button with focus 0
		// and later pages add previous; with a next page, next is added with focus 1 and previous
		// is added only after page 0.
		if ( nextFlag.equals("0") ) {
			if ( pageNo == 0 ) { focusId = 0; } else { focusId = 2; addMenuButton(2, "KDFM0C", "KDFM0D", ""); }
		} else {
			focusId = 1;
			addMenuButton(1, "KDFM09", "KDFM0A", "");
			if ( pageNo != 0 ) addMenuButton(2, "KDFM0C", "KDFM0D", "");
		}
		addMenuButton(0, "KDFM00", "KDFM01", "");

		setSoftKeyLabels("ﾒﾆｭｰ", "");

	}

	/**
	 * Only changes pageNo and closes the screen; the loop in onCheckAmount does the fetching.
	 * Cancel sets -1 first so the loop stops, and next or previous are ignored at the last or
	 * first page.
	 */
	private void onPageNav(int btn) {
		if ( btn == 0 ) { pageNo = -1; cancel(); }
		if ( btn == 1 ) { if ( nextFlag.equals("0") ) return ;
			pageNo++;
			finish();
		}
		if ( btn == 2 ) { if ( pageNo == 0 ) return ;
			pageNo--;
			finish();
		}
	}


	/**
	 * Builds the threshold spinner. With REM_VAL_LMT 50,000 the cap is (50,000 − 1,000) / 1,000 =
	 * 49 thousand; a cap under 3 ends the application. The first option, free entry, is selected
	 * by default.
	 */
	private void addLimitSelector(int id, int x, int y) {
		String limitAmountText[][];
		String values[];
		String mapValues[];
		int len, i;
		int remval = (Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT")) - 1000) / 1000;
		if ( remval < 3 ) InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");

		limitAmountText = buildAmountOptions(remval);

		values = limitAmountText[1];
		len = values.length;
		boolean[] defVal= new boolean[len];
		defVal[0] = true;
		for (i = 1; i < len; i++) {
			defVal[i] = false;
		}
		mapValues = limitAmountText[0];
		addSpinner(id, mapValues, values, limitAmountText[2], 3, x, y, 150, defVal, 2);
	}

	private void addAmountSelector(int id, int x, int y) {
		String limitAmountText[][];
		String values[];
		String mapValues[];
		int len, i;
		// Same as the threshold spinner but the cap is T1_AC_LMT in thousands, for example 20,000
		// gives 20, with no 1,000 deducted.
		int payval = (Integer.parseInt(LoginDialog.getResult("T1_AC_LMT"))) / 1000;
		if ( payval < 3 ) InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");

		limitAmountText = buildAmountOptions(payval);

		values = limitAmountText[1];
		len = values.length;
		boolean[] defVal= new boolean[len];
		defVal[0] = true;
		for (i = 1; i < len; i++) {
			defVal[i] = false;
		}
		mapValues = limitAmountText[0];
		addSpinner(id, mapValues, values, limitAmountText[2], 3, x, y, 150, defVal, 2);

	}

	/**
	 * Offers eleven two-digit years, from the current year to ten years ahead, using the last two
	 * digits of each four-digit year; labels and values are the same, so the selection is stored
	 * as a two-digit year.
	 */
	private void addExpiryYears(int id, int x, int y) {
		int i;
		String years[] = new String[11];
		Calendar now = Calendar.getInstance();
		long val = now.get(Calendar.YEAR);

		String s = String.valueOf(val).substring(2);
		years[0] = s;
		for (i = 1; i < 11; i++) {
			now.add(Calendar.YEAR, 1);
			val = now.get(Calendar.YEAR);
			s = String.valueOf(val).substring(2);
			years[i] = s;
		}
		addChoiceList(id, years, years, 1, x, y, 85);

	}

	/**
	 * Lists at most CENTER_TRADE_DISP_NUM entries and stops at the first whose name or formatted
	 * amount is missing; with a limit of 5 and entries 0 to 2 present, count ends at 3.
	 */
	private void showPremiumList(Hashtable<String, String> mapPremium, int y) {

		int num = AreaFileStore.getItemIntDefault("CENTER_TRADE_DISP_NUM");
		String[] premiumList = new String[num];
		String[] valueList = new String[num];
		try {
			int i;
			int count = 0;
			for (i = 0; i < num; i++) {
				premiumList[i] = mapPremium.get("premium_pro_name_" + i);
				valueList[i] = InputChecker.formatThousands(mapPremium.get("dl_enable_point_" + i));

				count++;
				// count is raised before the check and lowered again on a gap, so it equals the
				// number of complete entries before the first gap.
				if (valueList[i] == null || premiumList[i] == null) {
					count--;
					break;
				}
			}
			for (i = 0; i < count; i++) {
				y += addText(premiumList[i], 0, y);
				y += addText(valueList[i]+"円", 0, y);
				y += addImage("KDFBZ1", 0, y);
			}

		} catch (Exception e) {
		}
	}


	/**
	 * Returns three parallel arrays: short labels, values in thousands and long labels. The first
	 * entry is free entry "ANY" and the last is the cap; between them come the presets 1, 3, 5,
	 * 10, 20 and 30 that are strictly below the cap, stopping at the first that is not.
	 */
	private String[][] buildAmountOptions(int remval) {
		String limitAmountText[] = {"金額指定", " 1,000円", " 3,000円", " 5,000円", "10,000円", "20,000円", "30,000円", InputChecker.formatThousands(String.valueOf(remval * 1000)) + "円"};

		if ( remval < 10 ) {
			// A one-digit cap gets a leading space so it lines up with the padded preset labels.
			limitAmountText[7] = " " + limitAmountText[7];
		}

		String values[] = {"ANY", "1", "3", "5", "10", "20", "30", String.valueOf(remval)};
		// Worked example: a cap of 10 passes 1, 3 and 5 and stops at 10, so tempLen is 5 and the
		// values are ANY, 1, 3, 5, 10; a cap of 49 keeps all six presets for 8 entries, and a cap
		// of 1 keeps only ANY and 1.
		int tempLen = 2;
		for (int i = 1; i < 7; i++) {
			int tempVal = Integer.parseInt(values[i]);
			if (tempVal < remval) {
				tempLen++;
			} else {
				break;
			}
		}
		String[] outLimitAmountText = new String[tempLen];
		String[] outValues = new String[tempLen];
		String[] outMapValues = new String[tempLen];

		outLimitAmountText[0] = limitAmountText[0];
		outValues[0] = values[0];
		// Only the free-entry item has a different long label; every other long label equals its
		// short label.
		outMapValues[0] = "金額指定（1,000円単位）";
		outLimitAmountText[tempLen - 1] = limitAmountText[7];
		outValues[tempLen - 1] = values[7];
		outMapValues[tempLen - 1] = limitAmountText[7];

		if ( tempLen > 2 ) { // preset amounts below the upper limit
			for (int i = 1; i < tempLen - 1; i++) {
				outLimitAmountText[i] = limitAmountText[i];
				outValues[i] = values[i];
				outMapValues[i] = limitAmountText[i];
			}
		}
		return new String[][]{outLimitAmountText, outValues, outMapValues};
	}

	//---- メニュー ----

	private void onMenuResult(int btn){
		// Mode "03" lacks the first menu entry, so every nonzero button moves up one: its button 1
		// opens KMG600 and button 2 opens KMG510, as buttons 2 and 3 do in mode "02".
		if ("03".equals(InputChecker.mode) && btn >= 1) btn++;
		if (btn == 1) {
			new ChargeScreen("KMG521").execute();
		}
		if (btn == 2) {
			new ChargeScreen("KMG600").execute();
		}
		if (btn == 3) {
			new ChargeScreen("KMG510").execute();
		}
		if (btn == 0) {
			finish();
		}
	}

	/**
	 * Button 1 on the notice screen opens the card list.
	 */
	private void onCreditMenu(int btn){
		if (btn == 1 ) {
			new ChargeScreen("KMG507").execute();
		}
		if (btn == 0 ) {
			finish();
		}
	}

	//---- クレカ入力 ----

	private void onCreditInput(int btn){
		// Mode "02" reads card number, month, year and security code from fields 2 to 5 into slots
		// 1 to 4; mode "03" reads fields 2 to 6 into slots 0 to 4 with the phone first.
		if (btn == 1 ) {
			if ("02".equals(InputChecker.mode)) {
				creditData = new String[13];
				for (int i = 0; i < 4; i++) creditData[i+1] = getInputText(i+2);
				// The security code field is cleared right after reading, before any check, so it
				// is empty even when validation fails.
				setEditText(5, "");

				if (!InputChecker.checkCreditNo(creditData[1])) return ;
				if (!InputChecker.checkYuko(creditData[2], creditData[3])) return ;
				if (!InputChecker.checkSecurityCode(creditData[4])) return ;
				ViewSettings vs = new ViewSettings();
				vs.putValue("credit_no", creditData[1]);
				vs.putValue("validity_term", creditData[2]+creditData[3]);
				vs.putValue("c_security_cd", creditData[4]);

				vs.setPosition(0);
				// Mode "02" verifies the card with request 02120 and then phone verification; mode
				// "03" skips the server and goes straight to the settings screen.
				int ret = CardRequestService.executeWithCheck("02120", vs);
				if ( ret == 0 ) {
					Hashtable<String, String> resTable = CardRequestService.getLastResponse();
					String userInf = resTable.get("user_inf");
					// user_inf is unquoted and split into "key=value" pairs on ";", keeping only
					// pairs with exactly one "="; for example "TEL1=x;TELTYPE1=y" fills slot 8
					// with x and slot 9 with y. A missing user_inf makes replaceAll throw.
					userInf = userInf.replaceAll("\"", "");
					String[] entries = userInf.split(";");

					for (String s : entries) {
						String[] array = s.split("=");
						if (array.length == 2) {
							if ("TEL1".equals(array[0])) creditData[8] = array[1];
							if ("TELTYPE1".equals(array[0])) creditData[9] = array[1];
							if ("TEL2".equals(array[0])) creditData[10] = array[1];
							if ("TELTYPE2".equals(array[0])) creditData[11] = array[1];
						}
					}
					// Records the starting screen so onAuthCode returns to KMG503 after
					// verification.
					creditData[12] = "KMG502";
					new ChargeScreen("KMG531").execute();
				} else if ( ret == -1 ) cancel();

			} else if ("03".equals(InputChecker.mode)) {
				creditData = new String[13];
				for (int i = 0; i < 5; i++) creditData[i] = getInputText(i+2);
				setEditText(6, "");

				if (!InputChecker.checkTelNo(creditData[0])) return ;
				if (!InputChecker.checkCreditNo(creditData[1])) return ;
				if (!InputChecker.checkYuko(creditData[2], creditData[3])) return ;
				if (!InputChecker.checkSecurityCode(creditData[4])) return ;

				new ChargeScreen("KMG503").execute();
			} else {
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
		}
		if (btn == 0 ) {
			finish();
		}
	}

	//---- ＡＣ設定 ----

	private void onAutoChargeSettings(int btn) {
		if (btn == 1 ) {
			if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) { cancel(); return ; }

			creditData[5] = getInputText(2);

			creditData[6] = getInputText(3);
			if ( "ANY".equals(creditData[6]) ) creditData[6] = getInputText(4);

			creditData[7] = getInputText(5);
			if ( "ANY".equals(creditData[7]) ) creditData[7] = getInputText(6);

			if (!InputChecker.checkAutoCharge(creditData[5], creditData[6], creditData[7])) return ;

			new ChargeScreen("KMG505").execute();
		}
		if (btn == 0 ) {
			finish();
		}
	}

	//---- ＡＣ確認 ----
	private void onAcConfirm(int btn) {
		// Mode "02" sends only the card number with 02180, since the card was already verified;
		// mode "03" sends phone, card number, expiry and security code with 02160. Thresholds are
		// sent only when the on/off code is the "on" flag, with "000" appended, so "5" becomes
		// 5000.
		if (btn == 1 ) {
			if ("02".equals(InputChecker.mode)) {
				ViewSettings vs = new ViewSettings();
				vs.putValue("credit_no", creditData[1]);
				vs.putValue("ac_set", creditData[5]);
				if (InputChecker.isFlagOne(creditData[5])) {
					vs.putValue("ac_judge_amount", creditData[6]+"000");
					vs.putValue("ac_amount", creditData[7]+"000");
				}
				vs.setPosition(0);
				int ret = CardRequestService.executeWithIcRead("02180", vs);
				if (ret == 0) new ChargeScreen("KMG506").execute();
				else if ( ret == -1 ) cancel();
			} else if ("03".equals(InputChecker.mode)) {
				ViewSettings vs = new ViewSettings();
				vs.putValue("tel_no", creditData[0]);
				vs.putValue("credit_no", creditData[1]);
				vs.putValue("validity_term", creditData[2]+creditData[3]);
				vs.putValue("c_security_cd", creditData[4]);
				vs.putValue("ac_set", creditData[5]);
				if (InputChecker.isFlagOne(creditData[5])) {
					vs.putValue("ac_judge_amount", creditData[6]+"000");
					vs.putValue("ac_amount", creditData[7]+"000");
				}
				vs.setPosition(0);
				int ret = CardRequestService.executeWithIcRead("02160" , vs);
				if (ret == 0) new ChargeScreen("KMG506").execute();
				else if ( ret == -1 ) cancel();
			} else {
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
		}
		if (btn == 0 ) {
			finish();
		}
	}

	//---- ＡＣ設定 設定状況照会 ----
	private void onCardStatus(int btn) {
		// Requires a usable app and the user's confirmation, then sends 05110 in mode "02" or
		// 05150 in mode "03". The result screen depends on autoChargeOn captured when this screen
		// was shown: KMG511 when it was off, KMG512 when on.
		if (btn == 1 ) {
			if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) { cancel(); return ; }

			int ret;
			if (!InputChecker.confirmAutoChargeRequest()) { finish(); return ; }

			DisplayScreen s = null;
			ViewSettings vs = new ViewSettings();
			vs.setPosition(0);
			vs.setVisible(true);

			String opName = null;
			if ("02".equals(InputChecker.mode)) opName = "05110";
			else if ("03".equals(InputChecker.mode)) opName = "05150";
			else
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			ret = CardRequestService.executeWithIcRead(opName, vs);
			if ( ret == 0 ) {
				if ( autoChargeOn == false ) s = new ChargeScreen("KMG511");
				else s = new ChargeScreen("KMG512");
			} else if ( ret == -1 ) cancel();
			else if ( ret == -3 ) {
			} else if (ret == -4) s = new MemberScreen("LEAVE");

			if (s == null) return;
			s.execute();

		}
		if (btn == 0 ) {
			finish();
		}
	}
	//---- クレカ入力 ----
	private void onCreditChange(int btn) {
		// Same card entry and 02120 verification as mode "02" of onCreditInput, but it records
		// KMG521 as the origin so verification continues to KMG522.
		if (btn == 1 ) {
			creditData = new String[13];
			for (int i = 0; i < 4; i++) creditData[i+1] = getInputText(i+2);
			setEditText(5, "");

			if (!InputChecker.checkCreditNo(creditData[1])) return ;
			if (!InputChecker.checkYuko(creditData[2], creditData[3])) return ;
			if (!InputChecker.checkSecurityCode(creditData[4])) return ;
			ViewSettings vs = new ViewSettings();
			vs.putValue("credit_no", creditData[1]);
			vs.putValue("validity_term", creditData[2]+creditData[3]);
			vs.putValue("c_security_cd", creditData[4]);

			vs.setPosition(0);
			int ret = CardRequestService.executeWithCheck("02120", vs);
			if ( ret == 0 ) {
				Hashtable<String, String> resTable = CardRequestService.getLastResponse();
				String userInf = resTable.get("user_inf");
				userInf = userInf.replaceAll("\"", "");
				String[] entries = userInf.split(";");

				for (String s : entries) {
					String[] array = s.split("=");
					if (array.length == 2) {
						if ("TEL1".equals(array[0])) creditData[8] = array[1];
						if ("TELTYPE1".equals(array[0])) creditData[9] = array[1];
						if ("TEL2".equals(array[0])) creditData[10] = array[1];
						if ("TELTYPE2".equals(array[0])) creditData[11] = array[1];
					}
				}
				creditData[12] = "KMG521";
				new ChargeScreen("KMG531").execute();
			} else if ( ret == -1 ) cancel();
		}
		if (btn == 0 ) {
			finish();
		}
	}

	/**
	 * Reads the same fields as onAutoChargeSettings into the same slots, then opens KMG524 instead
	 * of KMG505.
	 */
	private void onAcSet(int btn) {
		if (btn == 1 ) {
			if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) { cancel(); return ; }

			creditData[5] = getInputText(2);

			creditData[6] = getInputText(3);
			if ( "ANY".equals(creditData[6]) ) creditData[6] = getInputText(4);

			creditData[7] = getInputText(5);
			if ( "ANY".equals(creditData[7]) ) creditData[7] = getInputText(6);

			if (!InputChecker.checkAutoCharge(creditData[5], creditData[6], creditData[7])) return ;

			new ChargeScreen("KMG524").execute();
		}
		if (btn == 0 ) {
			finish();
		}
	}

	/**
	 * Sends the card number and settings as IC-card request 03180, with thresholds only when the
	 * flag is on, and opens KMG525 on success.
	 */
	private void onAcSetComplete(int btn) {
		if (btn == 1 ) {
			ViewSettings vs = new ViewSettings();
			vs.putValue("credit_no", creditData[1]);
			vs.putValue("ac_set", creditData[5]);
			if (InputChecker.isFlagOne(creditData[5])) {
				vs.putValue("ac_judge_amount", creditData[6]+"000");
				vs.putValue("ac_amount", creditData[7]+"000");
			}
			vs.setPosition(0);
			int ret = CardRequestService.executeWithIcRead("03180", vs);
			if (ret == 0) new ChargeScreen("KMG525").execute();
			else if ( ret == -1 ) cancel();
		}
		if (btn == 0 ) {
			finish();
		}
	}

	/**
	 * Buttons 1 and 2 send the type of phone number 1 or 2 as page_no with request 02130 and then
	 * ask for the code; button 2 exists only when a second number was returned.
	 */
	private void onPhoneSelect(int btn){
		if (btn == 1) {
			ViewSettings vs = new ViewSettings();
			vs.putValue("page_no", creditData[9]);
			vs.setPosition(0);
			int ret = CardRequestService.executeWithCheck("02130", vs);
			if (ret == 0) new ChargeScreen("KMG532").execute();
			else if ( ret == -1 ) cancel();
		}
		if (btn == 2) {
			ViewSettings vs = new ViewSettings();
			vs.putValue("page_no", creditData[11]);
			vs.setPosition(0);
			int ret = CardRequestService.executeWithCheck("02130", vs);
			if (ret == 0) new ChargeScreen("KMG532").execute();
			else if ( ret == -1 ) cancel();
		}
		if (btn == 3) {
			InputChecker.openUrl(AreaFileStore.getItemDefault("INQUIRY_TEL_URL"));
		}
		if (btn == 0) {
			finish();
		}
	}

	private void onAuthCode(int btn) {
		// After the code passes its check and request 02140 succeeds, slot 12 decides the next
		// screen: KMG503 for the new-card flow, KMG522 for the change flow. A success with any
		// other origin opens nothing.
		if ( btn == 1 ) {
			String authCode = getInputText(2);
			if (!InputChecker.checkAuthCode(authCode)) return ;
			ViewSettings vs = new ViewSettings();
			vs.putValue("trade_auth_code", authCode);
			vs.setPosition(0);
			int ret = CardRequestService.executeWithCheck("02140", vs);
			if ( ret == 0 && "KMG502".equals(creditData[12])) {
				new ChargeScreen("KMG503").execute();
			} else if ( ret == 0 && "KMG521".equals(creditData[12])) {
				new ChargeScreen("KMG522").execute();
			} else if ( ret == -1 ) cancel();
		}
		if (btn == 0 ) {
			finish();
		}
	}

	private void onAutoChargeSettingsThird(int btn) {
		if ( btn == 1 ) {
			if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) { cancel(); return ; }
			// This flow replaces creditData with a three-slot array of on/off code, threshold and
			// amount, discarding card data from other flows.
			creditData = new String[3];
			creditData[0] = getInputText(2);

			creditData[1] = getInputText(3);
			if ( "ANY".equals(creditData[1]) ) creditData[1] = getInputText(4);

			creditData[2] = getInputText(5);
			if ( "ANY".equals(creditData[2]) ) creditData[2] = getInputText(6);

			if (!InputChecker.checkAutoCharge(creditData[0], creditData[1], creditData[2])) return ;

			new ChargeScreen("KMG601").execute();
		}
		if ( btn == 0 ) {
			finish();
		}
	}

	/**
	 * Sends the three-slot settings as IC-card request 04110, with thresholds in yen only when the
	 * flag is on. Success opens KMG602, -4 the member screen, -1 cancels, other results open
	 * nothing.
	 */
	private void onAcEntry(int btn) {
		if ( btn == 1 ) {
			ViewSettings vs = new ViewSettings();
			vs.putValue("ac_set", creditData[0]);
			if (InputChecker.isFlagOne(creditData[0])) {
				vs.putValue("ac_judge_amount", creditData[1]+"000");
				vs.putValue("ac_amount", creditData[2]+"000");
			}
			vs.setPosition(0);
			vs.setVisible(true);
			int ret = CardRequestService.executeWithIcRead("04110", vs);
			DisplayScreen s = null;
			if ( ret == 0 ) s = new ChargeScreen("KMG602");
			else if ( ret == -1 ) cancel();
			else if ( ret == -3 ) {
			}
			else if (ret == -4) s = new MemberScreen("LEAVE");

			if (s == null) return;
			s.execute();
		}
		if (btn == 0) {
			finish();
		}
	}


	//---- 画面 ----

	private void showChargeAmount(){

		// Yen charge entry: checks the app is usable, shows the balance and offers amounts in
		// thousands up to the smaller of T1_CHRG_LMT and REM_VAL_LMT minus the balance.
		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}

		String zanZandaka = String.valueOf(AppState.balance);

		int y = addPhoto("KDFBZ3", 0, 0);

		y+= 25;
		y+= addText("WAON残高", 0, y);
		addText(InputChecker.formatThousands(zanZandaka)+"円", 150, y);

		y+= addImage("KDFBZ0", 0, y);

		y+= addImage("KDFS20", 0, y);

		y+= 25;

		y += addText("ﾁｬｰｼﾞ額", 0, y);
		int tmpLimit = Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT"));
		int tmpAcLimit =  Integer.parseInt(LoginDialog.getResult("T1_CHRG_LMT"));
		int zanLimit = tmpLimit - AppState.balance;

		int limits;
		// Worked example: limits 50,000 and 50,000 with balance 12,345 give headroom 37,655, below
		// 50,000, so limits is 37 and the options are ANY, 1, 3, 5, 10, 20, 30 and 37.
		if (zanLimit > tmpAcLimit) {
			limits = tmpAcLimit / 1000;
		} else {
			limits = zanLimit / 1000;
		}

		String limitAmountText[][] = buildAmountOptions(limits);

		String values[] = limitAmountText[1];
		int len = values.length;
		boolean[] defVal= new boolean[len];
		defVal[0] = true;
		for (int i = 1; i < len; i++) {
			defVal[i] = false;
		}
		// Field 2 returns a value from the values array, so "ANY" tells onAmountInput to read edit
		// field 3 instead.
		addChoiceListWithFlags(2, limitAmountText[2], values, 2, 81, y, 230, defVal, 4);

		y += 25;
		addImage("KDFS24", 0, y);

		y+= 25;
		// Free entry is a two-digit count of thousands next to a fixed ",000円" label.
		addEditText(3, "", 0, 1, 81, y, 68, 2);
		addText(",000円", 150, y);
		addImage("KDFS23", 0, y + 25);


		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Takes the selected value, or the typed one when "ANY" is chosen, checks it in thousands and
	 * then appends "000", so "5" becomes "5000" yen before KMG201 opens.
	 */
	private void onAmountInput(int btn) {
		if ( btn == 0 ) finish();
		if ( btn == 1 ) {
			String s = getInputText(2);
			chargeAmount = s;
			if ( "ANY".equals(s) ) {
				chargeAmount = getInputText(3);
			}
			if ( !InputChecker.checkCreditCharge(chargeAmount) ) return ;
			chargeAmount = chargeAmount + "000";
			new ChargeScreen("KMG201").execute();
		}
	}

	private void showChargeResult(String arg){

		// Balance after charge is the current balance plus arg, for example 12,345 + 5,000 =
		// 17,345; arg must be numeric or parseInt throws.
		String a = String.valueOf(AppState.balance);
		int total = Integer.parseInt(a);
		chargeAmount = arg;
		total = total + Integer.parseInt(arg);
		a = String.valueOf(total);

		int y = addPhoto("KDFBZ3", 0, 0);

		y+= addImage("KDFS21", 0, y);

		y += 25; //改行

		addText("ﾁｬｰｼﾞ額", 0, y);
		y+= addText(InputChecker.formatThousands(chargeAmount)+"円", 200, y);

		addText("ﾁｬｰｼﾞ後WAON残高", 0, y);
		y+= addText(InputChecker.formatThousands(a)+"円", 200, y);

		y += 25; //改行
		addCenterButton(1, "KDFC20", "KDFC21", "", getContentWidthDp()/2 ,y);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Sends chargeAmount as charge_val with IC-card request 06110; success opens KMG202, -4 the
	 * member screen, -1 cancels and other results open nothing.
	 */
	private void onChargeSubmit(int btn) {
		if ( btn == 0 ) finish();
		if ( btn == 1 ) {
			ViewSettings vs = new ViewSettings();
			vs.putValue("charge_val", chargeAmount);
			vs.setPosition(2);
			vs.setVisible(true);
			int ret = CardRequestService.executeWithIcRead("06110", vs);
			DisplayScreen s = null;
			if ( ret == 0 ) s = new ChargeScreen("KMG202");
			else if ( ret == -1 ) cancel();
			else if ( ret == -3 ) {
			} else if (ret == -4) s = new MemberScreen("LEAVE");
			if (s == null) return;
			s.execute();
		}
	}

	/**
	 * Shows the card and expiry from data, then the current auto-charge setting from AppState. The
	 * expiry is shown only when present and not "00000000".
	 */
	private void showSettingSummary(String[] data) {

		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS50", 0, y);

		y += 25;
		y = y+ addText("現在申請中のｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);

		y = y+ addText(data[0], 0, y);

		y += 25;
		if (data[1] != null && data[1].length() > 0 && !"00000000".equals(data[1])) {
			y = y+  addText("有効期限(月/年)", 0, y);
			y = y+  addText(data[1], 0, y);
		}

		y += 25;
		y = y+ addText("現在の設定内容", 0, y);
		y = y+ addText("ｵｰﾄﾁｬｰｼﾞの設定", 0, y);

		// A zero threshold means auto-charge is off; otherwise both amounts are shown in whole
		// thousands by integer division, so 2,500 shows as "2,000円".
		int limitLine = AppState.autoChargeThreshold;
		String acValueJ;
		if (limitLine != 0) {
			int acValue = AppState.autoChargeAmount/1000;
			y = y+  addText((limitLine / 1000) + ",000円を下回った場合", 0, y);
			acValueJ = (acValue) + ",000円をｵｰﾄﾁｬｰｼﾞする";
		} else {
			acValueJ = "  利用しない";
		}
		addText(acValueJ, 0, y);

		// Mode "03" omits the first entry; onMenuResult shifts its button numbers to match.
		if ("02".equals(InputChecker.mode)) {
			addMenuButton(1, "KDFM50", "KDFM51", "");
			addMenuButton(2, "KDFM53", "KDFM54", "");
			addMenuButton(3, "KDFM56", "KDFM57", "");
		} else if ("03".equals(InputChecker.mode)) {
			addMenuButton(1, "KDFM53", "KDFM54", "");
			addMenuButton(2, "KDFM56", "KDFM57", "");
		}
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");

	}

	private void showCancelNotice() {

		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFS51", 0, y);
		// Button 1 goes to the card list through onCreditMenu.
		addMenuButton(1, "KDFM03", "KDFM04", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}

	private void showCardInfo(){

		// Names are joined with a full-width space; BIRTHDAY must have at least eight characters
		// in year, month, day order or substring throws.
		String username = LoginDialog.getResult("SBSCRBR_KNJ_SNAME")+"　"+LoginDialog.getResult("SBSCRBR_KNJ_NAME");
		String kana = LoginDialog.getResult("SBSCRBR_KNA_SNAME")+"　"+LoginDialog.getResult("SBSCRBR_KNA_NAME");
		String birth = LoginDialog.getResult("BIRTHDAY");
		birth = birth.substring(0, 4) +"/"+ birth.substring(4, 6) +"/"+birth.substring(6, 8);

		// Values are indented by the width of the label plus 10 so they line up after it.
		int length = getTextWidth("漢字氏名:") + 10;

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS54", 0, y);

		y += 25; //改行
		addText("漢字氏名:", 0, y);
		y += addScrollableText(username, length, y, getContentWidthDp()-length-8);

		addText("カナ氏名:", 0, y);
		y += addScrollableText(kana, length, y, getContentWidthDp()-length-8);
		addText("生年月日:", 0, y);
		y += addText(birth, length, y);

		// Field ids differ by mode: mode "02" uses 2 card, 3 month, 4 year, 5 security; mode "03"
		// adds the phone as 2 and shifts the rest to 3 to 6, matching what onCreditInput reads.
		if ("02".equals(InputChecker.mode)) {
			y += addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);
			y += addEditText(2, "", 0, 1, 10, y, 270, AreaFileStore.getItemIntDefault("INCHK_CREDITNO_DIGIT_CONST"));

			y += addText("有効期限", 0, y);

			String[] a = new String[]{"01",
					"02",
					"03",
					"04",
					"05",
					"06",
					"07",
					"08",
					"09",
					"10",
					"11",
					"12"};
			addChoiceList(3, a, a, 1, 10, y, 85);
			addText("月/", 106, y);

			addExpiryYears(4, 143, y);
			y = y + addText("年", 238, y);
			y = y + addImage("KDFS58", 0, y);
			addEditText(5, "", 1, 1, 10, y, 60, AreaFileStore.getItemIntDefault("INCHK_SECURITY_DIGIT_CONST"));

		}


		if ("03".equals(InputChecker.mode)) {
			addText("電話番号", 0, y);
			y += addEditText(2, "", 0, 1, 10, y, 270, AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"));

			y += addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);
			y += addEditText(3, "", 0, 1, 10, y, 270, AreaFileStore.getItemIntDefault("INCHK_CREDITNO_DIGIT_CONST"));
			y += addText("有効期限", 0, y);

			String[] a = new String[]{"01",
					"02",
					"03",
					"04",
					"05",
					"06",
					"07",
					"08",
					"09",
					"10",
					"11",
					"12"};
			addChoiceList(4, a, a, 1, 10, y, 85);
			addText("月/", 106, y);

			addExpiryYears(5, 143, y);

			y = y + addText("年", 238, y);
			// The security field is placed below the image whose height is added inline.
			addEditText(6, "", 1, 1, 10, y + addImage("KDFS58", 0, y), 60, AreaFileStore.getItemIntDefault("INCHK_SECURITY_DIGIT_CONST"));
		}
		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Shared layout for auto-charge settings; field ids 2 to 6 match those read by
	 * onAutoChargeSettings. The on/off list starts on the second item when a threshold is set, and
	 * falls back to the first if reading the area items throws.
	 */
	private void showAutoChargeSettings(String[] data) {
		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}
		String[] items = {"",""};
		String[] code = {"",""};
		boolean[] choiceFlags = {false, true};

		int initial;
		try {
			items[0] = AreaFileStore.getItemDefault("AUTOCHARGE_OFF_STR");
			items[1] = AreaFileStore.getItemDefault("AUTOCHARGE_ON_STR");
			code[0] = AreaFileStore.getItemIntDefault("AUTOCHARGE_OFF_CODE")+"";
			code[1] = AreaFileStore.getItemIntDefault("AUTOCHARGE_ON_CODE")+"";
			if (AppState.autoChargeThreshold != 0) {
				initial = 2;
			} else {
				initial = 1;
			}
		} catch (Exception e) {
			initial = 1;
		}

		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFS53", 0, y);

		y += 25; //改行
		addText("ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
		y += addChoiceListWithFlags(2, items, code, initial, 140, y, 173, choiceFlags, 9);

		y+= 25;
		addText("WAON残高が", 0, y);
		y+= 25;
		addLimitSelector(3, 2, y);

		// Edit field 4 is read only when threshold spinner 3 holds "ANY"; field 6 plays the same
		// role for amount spinner 5.
		addEditText(4, "", 0, 1, 160, y, 55, 2);
		addText(",000円", 220, y);

		y+= 25;
		addText("を下回った場合", 0, y);
		y+= 25; y += 25; // 2行改行
		addAmountSelector(5, 2, y);
		addEditText(6, "", 0, 1, 160, y, 55, 2);
		addText(",000円", 220, y);
		y+= 25;
		addText("をｵｰﾄﾁｬｰｼﾞする。", 0, y);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Confirmation built from the 13-slot card data; the phone is shown only in mode "03".
	 */
	private void showAutoChargeConfirm(String[] data) {
		String[] items = {"",""};

		try {
			items[0] = AreaFileStore.getItemDefault("AUTOCHARGE_OFF_STR");
			items[1] = AreaFileStore.getItemDefault("AUTOCHARGE_ON_STR");

		} catch (Exception e) {
		}

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS55", 0, y);

		y += 25;
		if ("03".equals(InputChecker.mode)) {
			addText("電話番号", 0, y);

			y += 25;
			y = y + addText(data[0], 0, y) + 25;
		}

		addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);

		y+= 25;
		// Only the last four of a 16-digit number are shown; a card number shorter than 16
		// characters makes substring throw.
		y = y + addText("************"+data[1].substring(12, 16), 0, y) + 25;

		y = y+  addText("有効期限", 0, y);

		y = y + addText(data[2]+"/"+data[3], 0, y) + 25;

		if (InputChecker.isFlagOne(data[5])) {
			y+= addText("ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
			y+= addText(data[6]+",000円を下回った場合", 0, y);
			y+= addText(data[7]+",000円をｵｰﾄﾁｬｰｼﾞする", 0, y);
		} else {
			// When auto-charge is off only the off label is shown, without amounts.
			y+= addText("ｵｰﾄﾁｬｰｼﾞ設定を"+items[0], 0, y) + 25;
		}

		y += 25;
		addCenterButton(1, "KDFC00", "KDFC01", "", getContentWidthDp()/2 ,y);

		focusId = 1;
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Text button 3 opens the card list link and buttons 4 upward open the rule links, one per
	 * WEB_CREDIT_RULE_ITEM entry; centre button 1 continues to card entry and 2 closes.
	 */
	private void showCreditList(){

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS57", 0, y);


		y += 25; //改行
		y = y+  addText(AreaFileStore.getItemDefault("WEB_CREDIT_LIST_TITLE"), 0, y);

		y = y+  addTextButton(3, AreaFileStore.getItemDefault("WEB_CREDIT_LIST_ITEM"), 0, y);
		y += 25; //改行

		// A non-numeric count makes parseInt throw.
		int creditRuleCount = Integer.parseInt(AreaFileStore.getItemDefault("WEB_CREDIT_RULE_NUM"));
		for(int i = 0; i < creditRuleCount; i++){
			y = y+  addTextButton(4 + i, AreaFileStore.getItemDefault("WEB_CREDIT_RULE_ITEM" + (i+1)), 0, y);
		}

		y += 50;
		y = y+  addCenterButton(1, "KDFC06", "KDFC07", "", getContentWidthDp()/2, y);
		y = y+  addCenterButton(2, "KDFC09", "KDFC0A", "", getContentWidthDp()/2, y + 5);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");



	}

	/**
	 * Rule buttons map back by subtracting 3: button 5 was built from WEB_CREDIT_RULE_ITEM2 and
	 * opens WEB_CREDIT_RULE_URL2.
	 */
	private void onCreditListSelect(int btn) {
		if ( btn == 0 || btn == 2) {
			finish();
		} else if ( btn == 1 ){
			new ChargeScreen("KMG502").execute();
		} else {
			if ( btn == 3 ) {
				InputChecker.openUrl(AreaFileStore.getItemDefault("WEB_CREDIT_LIST_URL"));
			} else {
				int num = btn - 3;
				InputChecker.openUrl(AreaFileStore.getItemDefault("WEB_CREDIT_RULE_URL" + num));
			}
		}
	}

	private void showAcSetting() {
		int y = addPhoto("KDFBZ3", 0, 0);

		// Records the current state in autoChargeOn because onCardStatus later chooses its result
		// screen from it.
		if (AppState.autoChargeThreshold != 0) {
			autoChargeOn = true;
			y += addImage("KDFS5A", 0, y);
		} else {
			autoChargeOn = false;
			y += addImage("KDFS5C", 0, y);
		}

		addCenterButton(1, "KDFC50", "KDFC51", "", getContentWidthDp()/2, y +25);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Fields 2 to 5 here are card number, month, year and security code, read into slots 1 to 4 by
	 * onCreditChange.
	 */
	private void showCreditChange() {
		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS5M", 0, y);

		y += 25; //改行
		y = y+  addText("変更後のｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);
		y += addEditText(2, "", 0, 1, 10, y, 270, AreaFileStore.getItemIntDefault("INCHK_CREDITNO_DIGIT_CONST"));

		y += addText("有効期限", 0, y);

		String[] a = new String[]{"01",
				"02",
				"03",
				"04",
				"05",
				"06",
				"07",
				"08",
				"09",
				"10",
				"11",
				"12"};
		addChoiceList(3, a, a, 1, 10, y, 85);
		addText("月/", 106, y);

		addExpiryYears(4, 143, y);
		y = y + addText("年", 238, y);
		y += addImage("KDFS58", 0, y);


		addEditText(5, "", 1, 1, 10, y, 60, AreaFileStore.getItemIntDefault("INCHK_SECURITY_DIGIT_CONST"));

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Same layout and field ids as showAutoChargeSettings; presses go to onAcSet.
	 */
	private void showAutoChargeSettingsAlt(String[] data) {
		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}
		String[] items = {"",""};
		String[] code = {"",""};
		boolean[] choiceFlags = {false, true};

		int initial;
		try {
			items[0] = AreaFileStore.getItemDefault("AUTOCHARGE_OFF_STR");
			items[1] = AreaFileStore.getItemDefault("AUTOCHARGE_ON_STR");
			code[0] = AreaFileStore.getItemIntDefault("AUTOCHARGE_OFF_CODE")+"";
			code[1] = AreaFileStore.getItemIntDefault("AUTOCHARGE_ON_CODE")+"";
			if (AppState.autoChargeThreshold != 0) {
				initial = 2;
			} else {
				initial = 1;
			}
		} catch (Exception e) {
			initial = 1;
		}

		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFS53", 0, y);

		y += 25; //改行
		addText("ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
		y += addChoiceListWithFlags(2, items, code, initial, 140, y, 173, choiceFlags, 9);

		y+= 25;
		addText("WAON残高が", 0, y);
		y+= 25;
		addLimitSelector(3, 2, y);

		addEditText(4, "", 0, 1, 160, y, 55, 2);
		addText(",000円", 220, y);

		y+= 25;
		addText("を下回った場合", 0, y);
		y+= 25; y += 25; // 2行改行
		addAmountSelector(5, 2, y);
		addEditText(6, "", 0, 1, 160, y, 55, 2);
		addText(",000円", 220, y);
		y+= 25;
		addText("をｵｰﾄﾁｬｰｼﾞする。", 0, y);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Same as showAutoChargeConfirm without the phone number, for the card-change flow.
	 */
	private void showAutoChargeConfirmAlt(String[] data) {
		String[] items = {"",""};

		try {
			items[0] = AreaFileStore.getItemDefault("AUTOCHARGE_OFF_STR");
			items[1] = AreaFileStore.getItemDefault("AUTOCHARGE_ON_STR");

		} catch (Exception e) {
		}

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS55", 0, y);

		y += 25;
		y = y+  addText("ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);

		y = y + addText("************"+data[1].substring(12, 16), 0, y) + 25;

		y = y+  addText("有効期限", 0, y);

		y = y + addText(data[2]+"/"+data[3], 0, y) + 25;

		if (InputChecker.isFlagOne(data[5])) {
			y+= addText("ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
			y+= addText(data[6]+",000円を下回った場合", 0, y);
			y+= addText(data[7]+",000円をｵｰﾄﾁｬｰｼﾞする", 0, y);
		} else {
			y+= addText("ｵｰﾄﾁｬｰｼﾞ設定を"+items[0], 0, y) + 25;
		}

		y += 25;
		addCenterButton(1, "KDFC00", "KDFC01", "", getContentWidthDp()/2 ,y);

		focusId = 1;
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Phone number 1 is always shown; number 2 and its button only when the server returned TEL2.
	 * Button 3 opens the inquiry link.
	 */
	private void showPhoneNumbers(String[] data) {
		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFS5O", 0, y);

		y += addText("電話番号1："+data[8], 0, y);
		if(data[10] != null) {
			y += addText("電話番号2："+data[10], 0, y);
		}
		addImage("KDFS5P", 0, y);
		addMenuButton(1, "KDFME1", "", "");

		if(data[10] != null) {
			addMenuButton(2, "KDFME2", "", "");
		}
		addMenuButton(3, "KDFME3", "", "");

		addMenuButton(0, "KDFM0I", "", "");

		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Field 2 holds the code read by onAuthCode, shown above the IVR phone number from the area
	 * file store.
	 */
	private void showAuthCode(String[] data) {
		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFS5Q", 0, y);
		y += addEditText(2, "", 0, 1, 10, y, 120, AreaFileStore.getItemIntDefault("INCHK_AUTH_CD_CONST"));
		y += 25;
		y += addImage("KDFS5R", 0, y);
		y += addText(AreaFileStore.getItemDefault("IVR_PHONE_NUMBER"), 0, y);
		y += 25;
		addImage("KDFS5S", 0, y);
		addMenuButton(1, "KDFME4", "", "");
		addMenuButton(0, "KDFM0I", "", "");

		focusId = 2;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Same widgets and field ids as the other settings screens; onAutoChargeSettingsThird stores
	 * the result in the three-slot array.
	 */
	private void showAutoChargeSettingsThird() {
		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}
		String[] items = {"",""};
		String[] code = {"",""};
		boolean[] choiceFlags = {false, true};

		int initial;
		try {
			items[0] = AreaFileStore.getItemDefault("AUTOCHARGE_OFF_STR");
			items[1] = AreaFileStore.getItemDefault("AUTOCHARGE_ON_STR");
			code[0] = AreaFileStore.getItemIntDefault("AUTOCHARGE_OFF_CODE")+"";
			code[1] = AreaFileStore.getItemIntDefault("AUTOCHARGE_ON_CODE")+"";
			if (AppState.autoChargeThreshold != 0) {
				initial = 2;
			} else {
				initial = 1;
			}
		} catch (Exception e) {
			initial = 1;
		}

		int y = addPhoto("KDFBZ3", 0, 0);
		y += addImage("KDFS60", 0, y);

		y += 25; //改行
		addText("ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
		y += addChoiceListWithFlags(2, items, code, initial, 140, y, 173, choiceFlags, 9);

		y+= 25;
		addText("WAON残高が", 0, y);
		y+= 25;
		addLimitSelector(3, 2, y);

		addEditText(4, "", 0, 1, 160, y, 55, 2);
		addText(",000円", 220, y);

		y+= 25;
		addText("を下回った場合", 0, y);
		y+= 25; y += 25; // 2行改行
		addAmountSelector(5, 2, y);
		addEditText(6, "", 0, 1, 160, y, 55, 2);
		addText(",000円", 220, y);
		y+= 25;
		addText("をｵｰﾄﾁｬｰｼﾞする。", 0, y);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 2;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Reads the three-slot layout: on/off code at 0, threshold at 1 and amount at 2.
	 */
	private void showAutoChargeConfirmThird(String[] data) {
		String[] items = {"",""};

		try {
			items[0] = AreaFileStore.getItemDefault("AUTOCHARGE_OFF_STR");
			items[1] = AreaFileStore.getItemDefault("AUTOCHARGE_ON_STR");

		} catch (Exception e) {
		}

		int y = addPhoto("KDFBZ3", 0, 0);

		y += addImage("KDFS55", 0, y);

		y += 25;
		if (InputChecker.isFlagOne(data[0])) {
			y+= addText("ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
			y+= addText(data[1]+",000円を下回った場合", 0, y);
			y+= addText(data[2]+",000円をｵｰﾄﾁｬｰｼﾞする", 0, y);
		} else {
			y+= addText("ｵｰﾄﾁｬｰｼﾞ設定を"+items[0], 0, y) + 25;
		}

		y += 25;
		addCenterButton(1, "KDFC00", "KDFC01", "", getContentWidthDp()/2 ,y);

		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * Point-charge entry: needs a usable app and a login, refreshes the shared balances, and shows
	 * the balance and the point total.
	 */
	private void showBalanceCheck(){

		int y;

		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}

		if (!InputChecker.isLoggedIn()) {
			new MessageDialog(1, AreaFileStore.getLabeledItem("MSG_KMMZ42")).execute();
			finish();
			return;
		}

		balances = InputChecker.currentPointBalances();


		String zanZandaka = String.valueOf(AppState.balance);
		String pointTotal =String.valueOf(balances[0] + balances[1]);

		int length = getTextWidth("WAONﾎﾟｲﾝﾄ残高") + 5;

		y = addPhoto("KDFBZ3", 0, 0);


		y += 25;
		y = y+ addText("WAON残高", 0, y);
		y = y+ addText(InputChecker.formatThousands(zanZandaka)+"円", length, y);


		y = y+ addText("WAONﾎﾟｲﾝﾄ残高", 0, y);
		y = y+ addText(InputChecker.formatThousands(pointTotal)+"ﾎﾟｲﾝﾄ", length, y);

		y+= addImage("KDFBZ0", 0, y);

		y+= addImage("KDFSA0", 0, y);

		y+= 25;


		addText("ﾁｬｰｼﾞﾎﾟｲﾝﾄ", 0, y);
		// Field 3 takes up to six digits of points and is read by onBalanceInput.
		addEditText(3, "", 0, 1, 135, y, 100, 6);
		addImage("KDFSA3", 0, y + addText("ﾎﾟｲﾝﾄ", 240, y) + 25);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(2, "KDFMA0", "KDFMA1", "");

		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 3;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Button 1 keeps the points as typed, with no "000" appended unlike the yen flow, and checks
	 * them against the point total; button 2 opens the point screen from request 09110.
	 */
	private void onBalanceInput(int btn) {
		if ( btn == 0 ) { // QUIT
			finish();
		}
		if ( btn == 1 ) {
			String s = getInputText(3);
			chargeAmount = s;
			if ( !InputChecker.checkChargeAmount(s, balances[0] + balances[1])) return ;
			new ChargeScreen("KMGA01").execute();
		}
		if ( btn == 2 ) {
			ViewSettings vs = new ViewSettings();
			vs.setPosition(0);
			vs.setVisible(true);
			vs.setConfirmed(true);
			int ret = CardRequestService.executeWithCheck("09110", vs);
			if ( ret == 0 ) {
				Hashtable<String, String> resTable = CardRequestService.getLastResponse();
				// toString throws if the response lacks either key.
				String enablePoint = resTable.get("dl_enable_point_0").toString();
				String nextEnablePoint = resTable.get("dl_nearest_point").toString();
				new PointScreen(enablePoint, nextEnablePoint).execute();
				MessageDialog.message = "KDFBZ3";
			} else if ( ret == -1 ) cancel();
		}
	}

	/**
	 * Worked example: balances 300 and 700 with a charge of 400 leave 600 points, and a balance of
	 * 1,000 becomes 1,400.
	 */
	private void showAmountCheck(String arg1, int[] balances){

		if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel();
			return;
		}

		String a = String.valueOf(AppState.balance);
		int total = Integer.parseInt(a);
		chargeAmount = arg1;
		total = total + Integer.parseInt(arg1);
		a = String.valueOf(total);

		this.balances = balances;
		int deduct = balances[0] + balances[1];
		deduct = deduct - Integer.parseInt(arg1);
		String b = String.valueOf(deduct);

		int y = addPhoto("KDFBZ3", 0, 0);

		y+= addImage("KDFS21", 0, y);

		y += 25; //改行

		y = y+ addText("ﾁｬｰｼﾞﾎﾟｲﾝﾄ数", 0, y);
		y = y+ addText(InputChecker.formatThousands(chargeAmount)+"ﾎﾟｲﾝﾄ", 0, y);

		y = y+ addText("ﾁｬｰｼﾞ後WAONﾎﾟｲﾝﾄ残高", 0, y);
		y = y+ addText(InputChecker.formatThousands(b)+"ﾎﾟｲﾝﾄ", 0, y);

		y = y+ addText("ﾁｬｰｼﾞ後WAON残高", 0, y);
		y = y+ addText(InputChecker.formatThousands(a)+"円", 0, y);

		y += 25;
		addCenterButton(1, "KDFC20", "KDFC21", "", getContentWidthDp()/2 ,y);

		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * Routes a button press to the handler for this screen's code; codes that only show a
	 * MessageDialog have no branch, so presses there do nothing here.
	 */
	@Override
	public void onSelect(int btn) {
		if ( screenName == "KMGZ04" )  onStartMenu(btn);
		if ( screenName == "KMG200" ) onAmountInput(btn);
		if ( screenName == "KMG201" ) onChargeSubmit(btn);
		if ( screenName == "KMG501" ) onCreditMenu(btn);
		if ( screenName == "KMG507" ) onCreditListSelect(btn);
		if ( screenName == "KMG502" ) onCreditInput(btn);
		if ( screenName == "KMG503" ) onAutoChargeSettings(btn);
		if ( screenName == "KMG505" ) onAcConfirm(btn);
		if ( screenName == "KMG500" ) onMenuResult(btn);
		if ( screenName == "KMG521" ) onCreditChange(btn);
		if ( screenName == "KMG522" ) onAcSet(btn);
		if ( screenName == "KMG524" ) onAcSetComplete(btn);
		if ( screenName == "KMG531" ) onPhoneSelect(btn);
		if ( screenName == "KMG532" ) onAuthCode(btn);
		if ( screenName == "KMG600" ) onAutoChargeSettingsThird(btn);
		if ( screenName == "KMG601" ) onAcEntry(btn);
		if ( screenName == "KMG510" ) onCardStatus(btn);
		if ( screenName == "KMGA00" ) onBalanceInput(btn);
		if ( screenName == "KMGA01" ) onChargeResult(btn);
		if ( screenName == "KMGW00" ) onCheckAmount(btn);
		if ( screenName == "KMGW01" ) onChargeCommit(btn);
		if ( screenName == "KMGW03" ) onAmountEntered(btn);
		if ( screenName == "KMGW10" ) onPageNav(btn);
	}

}
