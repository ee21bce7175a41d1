/*
 * Runs a family of menu and history screens, one per instance, picked by the name given to the
 * constructor, which also draws it. onSelect and onBackPressed route button ids to per-screen
 * handlers. Those handlers open nested screens by building another instance and calling execute,
 * then read static fields that the nested screen or its worker thread set (history, pageIndex,
 * hasNext, errorCode, fetchCancelled). Loops in onHistoryStep keep redrawing a history screen
 * until pageIndex becomes -1 or the display is cancelled. The balance flow resets errorCode and
 * fetchCancelled before showing the fetch screen, because the worker writes errorCode only on
 * failure.
 */
package app.charge;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.CardRequestService;
import app.area.DisplayScreen;
import app.area.FlexDate;
import app.area.InputChecker;
import app.area.LoginDialog;
import app.area.MessageDialog;
import app.area.SessionManager;
import app.area.ViewSettings;

public class WaonHistoryScreen extends DisplayScreen
{
	/**
	 * Created only by drawWaonBalance, so it is non-null only on the KMGX12 screen; stopped either
	 * by onStopRequest or by its own timeout task.
	 */
	private Timer pageTimer;
	/**
	 * Set by cancelWorker and cleared by onWaonRequest before each fetch; when true, onWaonRequest
	 * drops the fetch result.
	 */
	private static boolean fetchCancelled;
	/**
	 * Shared between instances: the nested history and balance screens draw from it. Rows are
	 * keyed trade_date_N, charge_means_N and use_val_N, alongside data_cnt and point keys.
	 */
	private static Hashtable<String, String> history;
	/**
	 * Holds a copy of DisplayScreen.title, taken while the return, fetch, balance and summary
	 * screens are drawn.
	 */
	public static String currentCode = "";
	private Thread worker;
	/**
	 * Null after a fetch means success. The worker sets a message code here before finishing on
	 * any failure.
	 */
	private static String errorCode = "";
	/**
	 * A value of -1 ends both display loops in onHistoryStep. On KMG300 it selects side 0 or 1; on
	 * KMG310 it is the page_no sent to the server.
	 */
	private static int pageIndex;
	private static boolean hasNext;
	
	public WaonHistoryScreen(String name)
	{
		super(name);
		pageTimer = null;
		worker = null;
		// Drawing happens inside the constructor, so history and pageIndex must be set before a
		// screen is built. "START" is mapped to the main menu KMGZ10 with its dialog message.
		if (name == "START")
		{
			MessageDialog.message = "KDFBZ6";
			screenName = "KMGZ10";
		}
		else
		{
			screenName = name;
		}
		if (screenName == "KMGZ10")
		{
			drawMainMenu();
		}
		if (screenName == "KMGZ12")
		{
			MessageDialog.message = "KDFBZ7";
			drawLoginGate();
		}
		if (screenName == "KMG300")
		{
			drawHistoryPage(history, pageIndex);
		}
		if (screenName == "KMG310")
		{
			drawPagedHistory(history, pageIndex);
		}
		if (screenName == "KMGX10")
		{
			drawReturnScreen();
		}
		if (screenName == "KMGX11")
		{
			// Building the KMGX11 screen also starts the worker thread that fetches the balance.
			startBalanceFetch();
		}
		if (screenName == "KMGX12")
		{
			drawWaonBalance(history);
		}
		if (screenName == "KMGD00")
		{
			drawBalanceSummary();
		}
	}
	
	/**
	 * Turns the three trade records in AppState into the row table; returns null when the stored
	 * trade count is zero.
	 */
	private Hashtable<String, String> buildTradeHistory()
	{
		int cnt = AreaFileStore.getItemIntDefault("TRADE_DISP_NUM");
		int[][] useVals = new int[2][cnt];
		String[] yyyyMMddHHmm = new String[cnt];
		String[] typeBits = new String[cnt];
		int lastIdx = cnt - 1;
		// tradeCountBits is a binary string; for example "11" gives 3, so the latest record goes
		// into slot 2.
		int tradeCnt = Integer.parseInt(AppState.tradeCountBits, 2);
		String datetime = "";
		String[] chargeCategory = null;
		if (tradeCnt == 0)
		{
			return null;
		}
		// The three stored records are placed backwards from the latest one, wrapping around
		if (tradeCnt != 0)
		{
			// Trace with TRADE_DISP_NUM 3 and a count of 1: record 1 lands in slot 0, record 2
			// wraps to slot 2, and record 3 goes to slot 1.
			--tradeCnt;
		}
		else
		{
			tradeCnt = lastIdx;
		}
		// The year is stored as an offset from 2005, and each other field is padded to two digits,
		// giving yyyy/MM/dd HH:mm.
		datetime = String.valueOf(AppState.dateYear1 + 2005) + "/" + InputChecker.padNumber(AppState.dateMonth1, 2) + "/" + InputChecker.padNumber(AppState.dateDay1, 2) + " " + InputChecker.padNumber(AppState.dateHour1, 2) + ":" + InputChecker.padNumber(AppState.dateMinute1, 2);
		yyyyMMddHHmm[tradeCnt] = datetime;
		// The trade code is the two-digit typeCode followed by the decimal value of the binary
		// bits. For example, typeCode 3 with bits "1" gives "031", which is later looked up as
		// TRADE031.
		String bits = InputChecker.padNumber(AppState.typeCode1, 2) + Integer.parseInt(AppState.bits1, 2);
		typeBits[tradeCnt] = bits;
		// Row 0 of useVals holds valueA and row 1 holds valueB; field 3 of the trade's area entry
		// picks which one is shown.
		useVals[0][tradeCnt] = AppState.valueA1;
		useVals[1][tradeCnt] = AppState.valueB1;
		if (tradeCnt == 0)
		{
			tradeCnt = lastIdx;
		}
		else
		{
			--tradeCnt;
		}
		datetime = String.valueOf(AppState.dateYear2 + 2005) + "/" + InputChecker.padNumber(AppState.dateMonth2, 2) + "/" + InputChecker.padNumber(AppState.dateDay2, 2) + " " + InputChecker.padNumber(AppState.dateHour2, 2) + ":" + InputChecker.padNumber(AppState.dateMinute2, 2);
		yyyyMMddHHmm[tradeCnt] = datetime;
		bits = InputChecker.padNumber(AppState.typeCode2, 2) + Integer.parseInt(AppState.bits2, 2);
		typeBits[tradeCnt] = bits;
		useVals[0][tradeCnt] = AppState.valueA2;
		useVals[1][tradeCnt] = AppState.valueB2;
		if (tradeCnt != 0)
		{
			--tradeCnt;
		}
		else
		{
			tradeCnt = lastIdx;
		}
		datetime = String.valueOf(AppState.dateYear3 + 2005) + "/" + InputChecker.padNumber(AppState.dateMonth3, 2) + "/" + InputChecker.padNumber(AppState.dateDay3, 2) + " " + InputChecker.padNumber(AppState.dateHour3, 2) + ":" + InputChecker.padNumber(AppState.dateMinute3, 2);
		yyyyMMddHHmm[tradeCnt] = datetime;
		bits = InputChecker.padNumber(AppState.typeCode3, 2) + Integer.parseInt(AppState.bits3, 2);
		typeBits[tradeCnt] = bits;
		useVals[0][tradeCnt] = AppState.valueA3;
		useVals[1][tradeCnt] = AppState.valueB3;
		
		Hashtable<String, String> result = new Hashtable<String, String>();
		// cnt2 is the row number. It advances with i on every pass, including skipped "000" slots,
		// and the split branch adds one more.
		for (int i = 0, cnt2 = 0; i < cnt; ++i, ++cnt2)
		{
			chargeCategory = AreaFileStore.splitItem("TRADE" + typeBits[i], ",");
			String bitsStr = typeBits[i];
			if (bitsStr == null)
			{
				// A slot left unfilled by the three writes above stops the scan.
				break;
			}
			if (bitsStr.equals("000"))
			{
				continue;
			}
			// Field 0 equal to "1" marks a trade that is split into the two codes held in fields 1
			// and 2.
			if (chargeCategory[0].equals("1"))
			{
				// A split trade takes two rows; its second part gets the lower one
				++cnt2;
				String[] cat = AreaFileStore.splitItem("TRADE" + chargeCategory[1], ",");
				int idx1 = Integer.parseInt(cat[3]);
				result.put("trade_date_" + String.valueOf(cnt2), yyyyMMddHHmm[i]);
				result.put("charge_means_" + String.valueOf(cnt2), chargeCategory[1]);
				result.put("use_val_" + String.valueOf(cnt2), String.valueOf(useVals[idx1][i]));
				int prevCnt = cnt2 - 1;
				cat = AreaFileStore.splitItem("TRADE" + chargeCategory[2], ",");
				int idx2 = Integer.parseInt(cat[3]);
				result.put("trade_date_" + String.valueOf(prevCnt), yyyyMMddHHmm[i]);
				result.put("charge_means_" + String.valueOf(prevCnt), chargeCategory[2]);
				result.put("use_val_" + String.valueOf(prevCnt), String.valueOf(useVals[idx2][i]));
				// This leaves cnt2 on the higher of the two rows, so the loop update moves to the
				// next free row. For example, a split at i=0 fills rows 1 and 0, and the next pass
				// writes row 2.
				cnt2 = prevCnt + 1;
			}
			else
			{
				String[] cat = AreaFileStore.splitItem("TRADE" + typeBits[i], ",");
				int idx = Integer.parseInt(cat[3]);
				result.put("trade_date_" + String.valueOf(cnt2), yyyyMMddHHmm[i]);
				result.put("charge_means_" + String.valueOf(cnt2), typeBits[i]);
				result.put("use_val_" + String.valueOf(cnt2), String.valueOf(useVals[idx][i]));
			}
			// Rewritten on each pass, so it ends as the number of the last row written rather than
			// a row count; three plain trades give rows 0–2 and data_cnt 2.
			result.put("data_cnt", String.valueOf(cnt2));
		}
		// These are the defaults for the final put: without a point record it writes pointtatal
		// "0".
		String key = "pointtatal";
		String val = "0";
		if (AppState.hasPointRecord())
		{
			result.put("pointused", "1");
			int[] points = InputChecker.calculatePointBalances(AppState.startDate, AppState.endDate, AppState.startPoints, AppState.endPoints);
			result.put("point1", InputChecker.formatThousands(String.valueOf(points[0])));
			result.put("point2", InputChecker.formatThousands(String.valueOf(points[1])));
			result.put("pointtatal", InputChecker.formatThousands(String.valueOf(points[0] + points[1])));
			Date startTimestamp = AppState.startDate;
			String endTimestamp = InputChecker.currentTimestamp(0);
			// Expiry dates come from the month range between the stored start date and now,
			// formatted as year, month and "end of month".
			FlexDate[] dates = InputChecker.calcMonthRange(new FlexDate(startTimestamp), new FlexDate(endTimestamp));
			String expiry1 = dates[0].format("yyyy年M月末日");
			String expiry2 = dates[1].format("yyyy年M月末日");
			result.put("point1date", expiry1);
			// The second expiry date is stored by the shared put after the branch.
			key = "point2date";
			val = expiry2;
		}
		else
		{
			result.put("pointused", "0");
		}
		result.put(key, val);
		return result;
	}
    
    @Override
    public void onBackPressed()
    {
        // On the two history screens, Back ends the paging loop. On the fetch screen it marks the
        // fetch cancelled, and on the balance screen it ends the session and stops the timeout
        // timer.
        if (screenName == "KMG300")
        {
            this.resetPaging();
        }
        else if (screenName == "KMG310")
        {
            this.rewindPaging();
        }
		else if (screenName == "KMGX11")
		{
            this.cancelAndRefresh();
		}
		else if (screenName == "KMGX12")
		{
            this.stopPolling();
		}
		else
		{
			super.onBackPressed();
		}
    }
    
    private void resetPaging()
    {
        // Setting -1 before closing the screen is what stops the redraw loop in onHistoryStep.
        pageIndex = -1;
        this.cancel();
    }
    
    private void rewindPaging()
    {
        pageIndex = -1;
        this.cancel();
    }
    
    private void cancelAndRefresh()
    {
        // cancelWorker sets fetchCancelled, so onWaonRequest returns without showing either the
        // result or an error.
        this.cancelWorker();
        this.finish();
    }
    
    private void stopPolling()
    {
        this.onStopRequest(0);
    }
	
	@Override
	public void onSelect(int idx)
	{
		// idx is the id given to addMenuButton or addCenterButton when the current screen was
		// drawn; id 0 is the bottom menu or back button on each screen.
		if (screenName == "KMGZ10")
		{
			onMenuSelect(idx);
		}
		if (screenName == "KMGZ12")
		{
			onHistoryStep(idx);
		}
		if (screenName == "KMG300")
		{
			onToggleSide(idx);
		}
		if (screenName == "KMG310")
		{
			onPageStep(idx);
		}
		if (screenName == "KMGX10")
		{
			onWaonRequest(idx);
		}
		if (screenName == "KMGX11")
		{
			onFetchCancel(idx);
		}
		if (screenName == "KMGX12")
		{
			onStopRequest(idx);
		}
		if (screenName == "KMGD00")
		{
			onReturn(idx);
		}
	}
	
	private void onToggleSide(int idx)
	{
		if (idx == 0)
		{
            this.resetPaging();
		}
		// Button 1 exists only when drawHistoryPage found more rows than one side holds. It flips
		// pageIndex between 0 and 1 and finishes, so the loop in onHistoryStep redraws the other
		// half.
		if (idx == 1)
		{
			if (pageIndex == 0)
			{
				pageIndex = 1;
			}
			else if (pageIndex == 1)
			{
				pageIndex = 0;
			}
            this.finish();
		}
	}
	
	private void onPageStep(int idx)
	{
		if (idx == 0)
		{
            this.resetPaging();
		}
		// Next is allowed only when the last response's next_flg allowed it. Finishing lets the
		// loop in onHistoryStep request the new page_no.
		if (idx == 1)
		{
			if (!hasNext)
			{
				return;
			}
			++pageIndex;
            this.finish();
		}
		// Previous never goes below page 0.
		if (idx == 2)
		{
			if (pageIndex == 0)
			{
				return;
			}
			--pageIndex;
            this.finish();
		}
	}
	
	private void onReturn(int idx)
	{
		if (idx == 0)
		{
            this.cancel();
		}
	}
	
	private void onWaonRequest(int idx)
	{
		if (idx == 1)
		{
            this.setTitle(screenName);
			// Reset so that success can be detected: the worker leaves errorCode untouched when
			// the fetch succeeds, so a code from an earlier failure would otherwise be shown
			// again.
			errorCode = null;
			fetchCancelled = false;
            new WaonHistoryScreen("KMGX11").execute();
			if (DisplayScreen.cancelled)
			{
                this.cancelWorker();
				return;
			}
			// The user left the fetch screen through cancelWorker, so any result it produced is
			// dropped.
			if (fetchCancelled)
			{
				return;
			}
			// Reached once the fetch screen's execute has returned, after the worker has filled
			// history or set a code.
			if (errorCode == null)
			{
                new WaonHistoryScreen("KMGX12").execute();
			}
			else
			{
                InputChecker.showError(errorCode);
			}
		}
		if (idx == 0)
		{
            this.finish();
		}
	}
	
	private void onFetchCancel(int idx)
	{
		// Both buttons do the same thing: cancelling the worker first sets fetchCancelled, which
		// onWaonRequest checks.
		if (idx == 1)
		{
            this.cancelWorker();
            this.finish();
		}
		if (idx == 0)
		{
            this.cancelWorker();
            this.finish();
		}
	}
	
	private void onStopRequest(int idx)
	{
		// Reached only from KMGX12, where pageTimer exists. Cancelling the Timer discards its
		// pending timeout task, so the task cannot close the screen again later.
		if (idx == 0)
		{
            SessionManager.endSession();
            pageTimer.cancel();
            pageTimer.purge();
            pageTimer = null;
            this.cancel();
		}
	}
	
	private void onHistoryStep(int idx)
	{
		if (idx == 1)
		{
			// A refreshState result of 8001 closes this menu instead of showing the history.
			if (AppState.refreshState(false) == 8001)
			{
                this.cancel();
				return;
			}
			String tradeBits = AppState.tradeCountBits;
			int lastTrade = Integer.parseInt(tradeBits, 2);
			// With no stored trades, a message is shown and the menu stays open.
			if (lastTrade == 0)
			{
				new MessageDialog(10, AreaFileStore.getLabeledItem("MSG_KMMZ34")).execute();
				return;
			}
			history = new Hashtable<String, String>();
			history = this.buildTradeHistory();
			pageIndex = 0;
			// Each pass redraws KMG300 for the current side. onToggleSide changes pageIndex, and
			// resetPaging sets it to -1.
			while (pageIndex != -1)
			{
                new WaonHistoryScreen("KMG300").execute();
				if (DisplayScreen.cancelled)
				{
					break;
				}
				System.gc();
			}
		}
		if (idx == 2)
		{
			ViewSettings conf = new ViewSettings();
			conf.setConfirmed(true);
			conf.setPosition(0);
			conf.setVisible(true);
			pageIndex = 0;
			int lastSuccess = -1;
			while (pageIndex != -1)
			{
				conf.putValue("page_no", String.valueOf(pageIndex));
				// Each pass requests one page from the server with the current page_no.
				int rc = CardRequestService.executeWithCheck("12110", conf);
				if (rc == 0)
				{
					history = new Hashtable<String, String>();
					history = CardRequestService.getLastResponse();
					lastSuccess = pageIndex;
					new WaonHistoryScreen("KMG310").execute();
					if (DisplayScreen.cancelled)
					{
						break;
					}
					System.gc();
				}
				else
				{
					if (rc == -1)
					{
						// Code -1 ends the loop and closes this menu.
						pageIndex = -1;
                        this.cancel();
						continue;
					}
					if (rc == -3)
					{
						// Code -3 falls back to the last page that loaded. If no page has loaded
						// yet, lastSuccess is -1 and the loop ends. Any other non-zero code
						// retries the same page.
						pageIndex = lastSuccess;
					}
				}
			}
		}
		if (idx == 3)
		{
            this.setTitle(screenName);
            new WaonHistoryScreen("KMGX10").execute();
		}
		if (idx == 4)
		{
			this.setTitle(screenName);
            new WaonHistoryScreen("KMGD00").execute();
		}
		if (idx == 0)
		{
            this.cancel();
		}
	}
	
	private void onMenuSelect(int idx)
	{
		if (idx == 1)
		{
			InputChecker.openUrl(AreaFileStore.getItemDefault("INQUIRY_TEL_URL"));
		}
		if (idx == 2)
		{
            this.setTitle("KMGZ11");
            new MemberScreen("KMGC00").execute();
		}
		if (idx == 3)
		{
			this.setTitle(screenName);
            new MemberScreen("KMGE00").execute();
		}
		if (idx == 4)
		{
			// The rule site depends on mode "03" or "02"; any other mode ends the application with
			// an error.
			if ("03".equals(InputChecker.mode))
			{
				String itemJALSiteUrl = "SERVICE_RULE_JAL_SITE_URL";
				InputChecker.openUrl(AreaFileStore.getItemDefault(itemJALSiteUrl));
			}
			else if ("02".equals(InputChecker.mode))
			{
				String itemWAONSiteUrl = "SERVICE_RULE_SITE_URL";
				InputChecker.openUrl(AreaFileStore.getItemDefault(itemWAONSiteUrl));
			}
			else
			{
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}

		}
		if (idx == 5)
		{
			// The dialog message is swapped for the nested member screen, then restored to KDFBZ6,
			// the value the constructor sets for START.
			MessageDialog.message = "KDFBZ4";
            new MemberScreen("KMG410").execute();
			MessageDialog.message = "KDFBZ6";
		}
		if (idx == 6)
		{
			InputChecker.openUrl(AreaFileStore.getItemDefault("FAQ_SITE_URL"));
		}
		if (idx == 7)
		{
			InputChecker.openUrl(AreaFileStore.getItemDefault("PRIVACY_POLICY_SITE_URL"));
		}
		if (idx == 0)
		{
            this.finish();
		}
	}
	
	private void drawHistoryPage(Hashtable<String, String> history, int pageIndex)
	{
		int screenTop = 0;
		screenTop += addPhoto("KDFBZ7", 0, 0);
		if (history != null)
		{
			screenTop = this.drawPointLines(history, AppState.pointFlag, 0, screenTop);
			int y = screenTop;
			y += addText("利用履歴", 0, y + 25);
			y += addImage("KDFBZ1", 0, y);
			this.drawTradeRows(screenName, history, y);
			// Example: with TRADE_DISP_NUM 3, one side holds 6 rows, so the side button appears
			// once data_cnt reaches 6.
			int count = Integer.parseInt(history.get("data_cnt"));
			int tradeDispCnt = AreaFileStore.getItemIntDefault("TRADE_DISP_NUM") * 2;
			boolean hasPaging = count > tradeDispCnt - 1;
			if (hasPaging)
			{
				this.focusId = 1;
				String cancelKey = "KDFM0F";
				String enterKey = "KDFM0G";
				// Side 0 uses its own pair of button labels.
				if (pageIndex == 0)
				{
					cancelKey = "KDFM0O";
					enterKey = "KDFM0P";
				}
				this.addMenuButton(1, cancelKey, enterKey, "");
			}
			else
			{
				this.focusId = 0;
			}
		}
		else
		{
			this.focusId = 0;
		}
		this.addMenuButton(0, "KDFM00", "KDFM01", "");
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
	}
	
	private void drawPagedHistory(Hashtable<String, String> history, int pageIndex)
	{
		// Keeps the static pageIndex in step with the page being drawn.
		WaonHistoryScreen.pageIndex = pageIndex;
		// String.valueOf turns a missing next_flg into "null", so an absent flag counts as having
		// more pages.
		if (String.valueOf(history.get("next_flg")).equals("0"))
		{
			hasNext = false;
		}
		else
		{
			hasNext = true;
		}
		int screenTop = 0;
		screenTop += addPhoto("KDFBZ7", 0, 0);
		screenTop += addImage("KDFS3A", 0, screenTop) + 25;
		screenTop += addImage("KDFBZ1", 0, screenTop);
		this.drawTradeRows(screenName, history, screenTop);
		// Button layout: next only when more pages exist, previous only past page 0, and focus on
		// whichever is present; with neither, focus falls on the menu button.
		if (!hasNext)
		{
			if (pageIndex == 0)
			{
				this.focusId = 0;
			}
			else
			{
				this.addMenuButton(2, "KDFM0C", "KDFM0D", "");
				this.focusId = 2;
			}
		}
		else
		{
			this.addMenuButton(1, "KDFM09", "KDFM0A", "");
			this.focusId = 1;
			if (pageIndex != 0)
			{
				this.addMenuButton(2, "KDFM0C", "KDFM0D", "");
			}
		}
		this.addMenuButton(0, "KDFM00", "KDFM01", "");
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
	}
	
	private void drawBalanceSummary()
	{
		if (AppState.refreshState(false) == 8001)
		{
            this.cancel();
			return;
		}
		int screenTop = 0;
		currentCode = DisplayScreen.title;
		// The header photo is chosen by title: KMGZ12 gives KDFBZ7, KMGZ05 gives KDFBZ4, and any
		// other title has no photo, so content starts at 0.
		if (!currentCode.equals("KMGZ12"))
		{
			if (!currentCode.equals("KMGZ05"))
			{
			}
			else
			{
				String itemCode = "KDFBZ4";
				screenTop += addPhoto(itemCode, 0, 0);
			}
		}
		else
		{
			String itemCode = "KDFBZ7";
			screenTop += addPhoto(itemCode, 0, 0);
		}
		{
			if ("02".equals(InputChecker.mode))
			{	
				// WAON
				String itemCode = "KDFSD0";
				screenTop += addImage(itemCode, 0, screenTop);
			}
			else if ("03".equals(InputChecker.mode))
			{
				// JMB_WAON
				String itemCode = "KDFSD1";
				screenTop += addImage(itemCode, 0, screenTop);

			}
			else
			{
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
			screenTop += 25;
		}
		{
			// Shows the deposit limit from the login result, passed through formatThousands, in
			// the sentence "the deposit limit is … yen".
			String text = LoginDialog.getResult("REM_VAL_LMT");
			text = InputChecker.formatThousands(text);
			text += "円です。";
			text = "入金額の上限は" + text;
			screenTop += addText(text, 0, screenTop) + 25;
		}
		{
			String label = "WAON番号";
			screenTop += addText(label, 0, screenTop);
			String text = AppState.waonNo;
			screenTop += addText(text, 0, screenTop) + 25;
		}
		{
			String label = "ｺｰﾄﾞ";
			screenTop += addText(label, 0, screenTop);
			String text = LoginDialog.getResult("SCRTY_CD");
			screenTop +=  addText(text, 0, screenTop) + 25;
		}

		// The extra member-number row appears only in mode "03".
		if ("03".equals(InputChecker.mode))
		{
			{
				String label = "ご登録のJMBお得意様番号";
				screenTop += addText(label, 0, screenTop);
				String text = LoginDialog.getResult("JMB_NO");
				screenTop += addText(text, 0, screenTop) + 25;
			}
		}
		{
			if ("02".equals(InputChecker.mode))
			{
				{
					String label = "ﾓﾊﾞｲﾙWAON発行者";
					screenTop += addText(label, 0, screenTop);
					String issuer = "ｻﾝﾌﾟﾙｶｰﾄﾞ社";
					screenTop += addText(issuer, 0, screenTop);
				}
			}
			else if ("03".equals(InputChecker.mode))
			{
				{
					String label = "ﾓﾊﾞｲﾙJMB WAON発行者";
					screenTop += addText(label, 0, screenTop);
					String issuer = "ｻﾝﾌﾟﾙｴｱ社";
					screenTop += addText(issuer, 0, screenTop);
				}
			}
			else
			{
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
			screenTop += 25;
		}
		{
			String label = "ﾊﾞﾘｭｰ発行者";
			screenTop += addText(label, 0, screenTop);
			String issuer = "ｻﾝﾌﾟﾙｽﾄｱ社";
			screenTop += addText(issuer, 0, screenTop);
		}
		{
			this.addMenuButton(0, "KDFM00", "KDFM01", "");
			this.focusId = 0;
			this.setSoftKeyLabels("ﾒﾆｭｰ", "");
		}
	}
	
	private void drawReturnScreen()
	{
		int screenTop = 0;
		currentCode = DisplayScreen.title;
		screenTop += addPhoto("KDFBZ7", 0, 0);
		screenTop += addImage("KDFSX6", 0, screenTop);
		// The centre button sits at half the content width, 55 below the image (30 + 25).
		int buttonX = getContentWidthDp() / 2;
		int y = screenTop + 30;
		int buttonTop = y + 25;
		this.addCenterButton(1, "KDFCX5", "", "", buttonX, buttonTop);
		this.addMenuButton(0, "KDFM0I", "", "");
		this.focusId = 1;
		this.setSoftKeyLabels("戻る", "");
	}
	
	private void startBalanceFetch()
	{
		// Ten frames at 200 ms each make up the waiting animation.
		final String[] itemCodes =
                {
			"KDFEA000", "KDFEA001", "KDFEA002", "KDFEA003", "KDFEA004",
			"KDFEA005", "KDFEA006", "KDFEA007", "KDFEA008", "KDFEA009"
		};
		int screenTop = 0;
		currentCode = DisplayScreen.title;
		String itemCode = "KDFBZ7";
		screenTop += addPhoto(itemCode, 0, 0);
		int frameDelay = 200;
		screenTop += this.addAnimation(itemCodes, frameDelay, screenTop);
		int buttonX = getContentWidthDp() / 2;
		int buttonTop = screenTop + 25;
		this.addCenterButton(1, "KDFCX6", "", "", buttonX, buttonTop);
		this.addMenuButton(0, "KDFM0I", "", "");
		this.focusId = 1;
		this.setSoftKeyLabels("戻る", "");
		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Interruption is checked only around this sleep; after it the worker runs to
					// the end, and fetchCancelled is what makes its result ignored.
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
					return;
				}
				// A non-zero status maps 5 to KMMZ3U, 6 to KMMZ3V and anything else to KMMZ72.
				// After that, the result code must be "01" (otherwise KMMZ73) and a balance must
				// be present (otherwise KMMZ74).
				int getResult = SessionManager.fetchStatus();
				if (getResult != 0)
				{
					String resultCode;
					if (getResult == 5)
						resultCode = "KMMZ3U";
					else if (getResult == 6)
						resultCode = "KMMZ3V";
					else
						resultCode = "KMMZ72";
					errorCode = resultCode;
                    finish();
					return;
				}
				if (!"01".equals(SessionManager.resultCode))
				{
					errorCode = "KMMZ73";
                    finish();
					return;
				}
				if (!SessionManager.hasBalance())
				{
					errorCode = "KMMZ74";
                    finish();
					return;
				}
				// On success, errorCode stays null and history is replaced with the session data
				// before the screen closes.
				SessionManager.commitSession();
				history = SessionManager.getSessionData();
                // finish is called from the worker thread; closing the fetch screen lets
                // onWaonRequest continue.
                finish();
			}
		});
        worker.start();
	}
	
	private void drawWaonBalance(Hashtable<String, String> history)
	{
		int screenTop = 0;
		currentCode = DisplayScreen.title;
		String itemCode = "KDFBZ7";
		screenTop += this.addPhoto(itemCode, 0, 0);
		String label = "WAON残高";
		this.addText(label, 0, screenTop);
		String text = String.valueOf(history.get("moneyzandaka")) + "WAON";
		int margin = 8;
		// Right-aligns the balance with an 8-unit margin; for example, width 240 and text width
		// 100 give x = 132.
		int w = this.getContentWidthDp() - (this.getTextWidth(text) + margin);
		screenTop += this.addText(text, w, screenTop);
		screenTop = this.drawPointLines(history, SessionManager.pointFlag, 0, screenTop);
		int y = screenTop;
		y += addText("利用履歴", 0, y + 25);
		y += addImage("KDFBZ1", 0, y);
		this.drawWaonRows(screenName, history, y);
		this.addMenuButton(0, "KDFM00", "", "");
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
		this.focusId = 0;
		int timeoutSec = AreaFileStore.getItemIntDefault("WAON_CARD_RESULT_TIMEOUT");
		// The timeout is read in seconds and scheduled in milliseconds, so 60 becomes 60000.
		int timeoutMs = timeoutSec * 1000;
		pageTimer = new Timer();
		pageTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// If the user has not left by then, the task stops its own timer, ends the session
				// and closes the screen.
				pageTimer.cancel();
				SessionManager.endSession();
                WaonHistoryScreen.this.cancel();
			}
		}, timeoutMs);
	}
	
	private void drawMainMenu()
	{
		int screenTop = 0;
		screenTop += addPhoto("KDFBZ6", 0, 0);
		this.addImage("KDFSZA", 0, screenTop);
		this.addMenuButton(1, "KDFMZA", "KDFMZB", "");
		this.addMenuButton(2, "KDFMZ3", "KDFMZ4", "");
		this.addMenuButton(3, "KDFMZG", "KDFMZH", "");
		// Entries 4–7 appear only when the area file has them; onMenuSelect handles those ids.
		if (AreaFileStore.hasEntry("KDFMZQ"))
			this.addMenuButton(4, "KDFMZQ", "", "");
		if (AreaFileStore.hasEntry("KDFMZS"))
			this.addMenuButton(5, "KDFMZS", "", "");
		if (AreaFileStore.hasEntry("KDFMZU"))
			this.addMenuButton(6, "KDFMZU", "", "");
		if (AreaFileStore.hasEntry("KDFMZW"))
			this.addMenuButton(7, "KDFMZW", "", "");
		this.addMenuButton(0, "KDFM0I", "KDFM0J", "");
		this.focusId = 1;
		this.setSoftKeyLabels("戻る", "");
	}
	
	private void drawLoginGate()
	{
		// When executeCharge returns true, the screen closes before any login or drawing.
		if (InputChecker.executeCharge())
		{
            this.finish();
			return;
		}
		new LoginDialog("KMGZ12").execute();
		// Without a session after login, the menu is closed instead of drawn.
		if (!LoginDialog.hasSession())
		{
            this.finish();
			return;
		}
		int screenTop = 0;
		screenTop += addPhoto("KDFBZ7", 0, 0);
		this.addImage("KDFSX5", 0, screenTop);
		this.addMenuButton(1, "KDFMZ6", "KDFMZ7", "");
		this.addMenuButton(2, "KDFMZJ", "KDFMZK", "");
		this.addMenuButton(3, "KDFMZO", "", "");
		this.addMenuButton(4, "KDFMZP", "", "");
		this.addMenuButton(0, "KDFM00", "KDFM01", "");
		this.focusId = 1;
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
	}
	
	/**
	 * Draws optional point lines starting at y and returns the y below them. Each label is drawn
	 * without advancing y, so its value shares the row, right-aligned 8 units from the edge.
	 */
	private int drawPointLines(Hashtable<String, String> history, String pointFlag, int x, int y)
	{
		int width = 8;
		String text;
		int w;
		if ("01".equals(pointFlag))
		{
			text = "ポイント数";
			this.addText(text, x, y);
			text = String.valueOf(history.get("pointtatal")) + "ﾎﾟｲﾝﾄ";
			w = this.getContentWidthDp() - (this.getTextWidth(text) + width);
			y += this.addText(text, w, y);
		}
		if ("1".equals(history.get("pointused")))
		{
			String gaku1 = history.get("point2");
			// The point2 amount and its date are drawn before point1. Either line is hidden when
			// its value is null or "0".
			if (gaku1 != null && !"0".equals(gaku1))
			{
				String t2 = String.valueOf(history.get("point2date")) + "まで有効";
				this.addWrappedText(t2, 1, x, y);
				text = String.valueOf(gaku1) + "ﾎﾟｲﾝﾄ";
				w = this.getContentWidthDp() - (this.measureTextDp(text, 1) + width);
				y += this.addWrappedText(text, 1, w, y);
			}
			gaku1 = history.get("point1");
			if (gaku1 != null && !"0".equals(gaku1))
			{
				String t2 = String.valueOf(history.get("point1date")) + "まで有効";
				this.addWrappedText(t2, 1, x, y);
				text = String.valueOf(gaku1) + "ﾎﾟｲﾝﾄ";
				w = this.getContentWidthDp() - (this.measureTextDp(text, 1) + width);
				y += this.addWrappedText(text, 1, w, y);
			}
		}
		return y;
	}
	
	/**
	 * KMG300 shows 2 × TRADE_DISP_NUM rows starting at pageIndex times that count; for example,
	 * with 3, side 1 starts at row 6. KMG310 shows CENTER_TRADE_DISP_NUM rows from row 0, because
	 * each server response holds one page.
	 */
	private void drawTradeRows(String screenName, Hashtable<String, String> history, int rowY)
	{
		int itemCount = 0;
		if (screenName.equals("KMG300"))
		{
			itemCount = AreaFileStore.getItemIntDefault("TRADE_DISP_NUM");
			itemCount *= 2;
		}
		else if (screenName.equals("KMG310"))
		{
			itemCount = AreaFileStore.getItemIntDefault("CENTER_TRADE_DISP_NUM");
		}
		// Any other screen name gives 0 rows, and nothing is drawn.
		if (itemCount == 0)
		{
			return;
		}
		String[] dateStrings = new String[itemCount];
		String[] dispCodes = new String[itemCount];
		String[] amounts = new String[itemCount];
		try
		{
			int itemNo;
			if (screenName.equals("KMG300"))
			{
				itemNo = pageIndex * itemCount;
			}
			else
			{
				itemNo = 0;
			}
			int actualRowCount = 0;
			for (int i = 0; i < itemCount; ++i)
			{
				int targetItem = i + itemNo;
				dateStrings[i] = history.get("trade_date_" + targetItem);
				dispCodes[i] = history.get("charge_means_" + targetItem);
				amounts[i] = InputChecker.formatThousands(history.get("use_val_" + targetItem));
				String moneyValue = amounts[i];
				++actualRowCount;
				// Reading stops at the first row missing a field; actualRowCount counts only
				// complete rows.
				if (dateStrings[i] == null || dispCodes[i] == null || moneyValue == null)
				{
					--actualRowCount;
					break;
				}
			}
			for (int i = 0; i < actualRowCount; ++i)
			{
				String dispCode = dispCodes[i];
				// The TRADE entry gives the type label (field 1) and the unit key (field 2). The
				// unit's first field is placed before the amount.
				String[] dispCells = AreaFileStore.splitItem("TRADE" + dispCode, ",");
				String typeLabel = dispCells[1];
				String[] currencyCells = AreaFileStore.splitItem("TRADE_UNIT" + dispCells[2], ",");
				String currencyLabel = currencyCells[0];
				String priceStr = String.valueOf(currencyLabel) + amounts[i];
				int priceWidth = this.getContentWidthDp() - (this.getTextWidth(priceStr) + 8);
				int indent = 5;
				rowY += this.addWrappedText(dateStrings[i], 1, indent, rowY);
				this.addText(typeLabel, indent, rowY);
				rowY += this.addText(String.valueOf(currencyLabel) + amounts[i], priceWidth, rowY);
				rowY += this.addImage("KDFBZ1", 0, rowY);
			}
			return;
		}
		catch (Exception ex) {}
	}
	
	private void drawWaonRows(String screenName, Hashtable<String, String> history, int rowY)
	{
		// Treats data_cnt as a row count, drawing keys 0 to data_cnt − 1. The strings are drawn as
		// they are, with no area-file lookup.
		int max = Integer.parseInt(history.get("data_cnt"));
		for (int i = 0; i < max; ++i)
		{
			String dateStr = history.get("trade_date_" + i);
			String typeStr = history.get("charge_means_" + i);
			String amountStr = history.get("use_val_" + i);
			int w = this.getContentWidthDp() - (this.getTextWidth(amountStr) + 8);
			int indent = 5;
			rowY += this.addWrappedText(dateStr, 1, indent, rowY);
			this.addText(typeStr, indent, rowY);
			rowY += this.addText(amountStr, w, rowY);
			rowY += this.addImage("KDFBZ1", 0, rowY);
		}
	}
	
	/**
	 * Public. It sets fetchCancelled even when no worker exists, and onWaonRequest reads that flag
	 * once the fetch screen returns.
	 */
	public void cancelWorker()
	{
		if (worker != null)
		{
			worker.interrupt();
			worker = null;
		}
		fetchCancelled = true;
	}
}
