/*
 * Polls the Felica service for a held card, decodes its blocks by lending them to
 * AppState.parseBlocks, and turns the result into a string table keyed for the screen. fetchStatus
 * fills read; commitSession then publishes it as sessionData, which getSessionData hands out.
 * endSession or suspend clear active, which ends a poll in progress with 7. After each held-card
 * decode, AppState's fields are decoded again from the phone's own chip when that chip was
 * readable.
 */
package app.area;

import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Hashtable;

import waon.app.App;

/**
 * Reads a separate card held to the phone (KMGX10-12): waits for the card, reads its e-money
 * area with AppState's block layout, and keeps its balance, points and history for the screen.
 */
public class SessionManager {

	/**
	 * Pause between reads; with the 10000 ms limit, a card gets up to 51 read attempts.
	 */
	private static final int POLL_MS = 200;
	private static final int POLL_LIMIT_MS = 10000;

	public static String resultCode = "00";
	public static String pointFlag = "00";

	private static boolean active = false;
	private static int balance = 0;
	private static Hashtable<String, String> read = null;
	private static Hashtable<String, String> sessionData = new Hashtable<String, String>();

	/**
	 * Waits for a held card and reads it. Returns 0 when read, 5 when the card has no e-money
	 * area, 6 when no card was held in time or the chip is not usable, 7 when interrupted, 8 when
	 * its blocks do not read as a card.
	 */
	public static int fetchStatus() {
		active = true;
		Felica felica = App.getFelicaService();
		if (felica == null) {
			return 6;
		}
		// waited grows only after a sleep, and the loop also ends with 7 when active is cleared
		// elsewhere between attempts.
		for (int waited = 0; active; waited += POLL_MS) {
			try {
				byte[][] blocks = felica.readHeldCard(AppState.SERVICE_CODE, 0, AppState.BLOCK_COUNT);
				readCard(blocks);
				return 0;
			} catch (RuntimeException e) {
				return 8;
			} catch (FelicaException e) {
				// A missing area ends the wait at once; other chip errors are retried until the
				// limit.
				if (e.getID() == FelicaException.ID_NO_AREA) {
					return 5;
				}
				if (waited >= POLL_LIMIT_MS) {
					return 6;
				}
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return 7;
			}
		}
		return 7;
	}

	/*
	 * 保持カードのブロックを AppState のレイアウトで読み、端末の状態は読み直す。履歴は
	 * buildTradeHistory と同じく取引件数の指す最新の記録から新しい順に並べ、data_cnt は件数
	 */
	private static void readCard(byte[][] blocks) {
		// getIcInfo re-reads the phone's chip, so its image is taken before parseBlocks overwrites
		// the shared AppState fields with the held card, and the finally block decodes it back;
		// when the phone's state is not readable, nothing is restored.
		byte[][] own = AppState.getState() == AppState.STATE_READABLE ? AppState.getIcInfo() : null;
		AppState.parseBlocks(blocks);
		try {
			readFields();
		} finally {
			if (own != null) {
				AppState.parseBlocks(own);
			}
		}
	}

	private static void readFields() {
		// The held card's values are copied out of AppState here, while its blocks are the ones
		// decoded.
		resultCode = AppState.resultCode;
		pointFlag = AppState.pointFlag;
		balance = AppState.balance;
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("moneyzandaka", InputChecker.formatThousands(String.valueOf(balance)));
		if (AppState.hasPointRecord()) {
			int[] points = InputChecker.calculatePointBalances(AppState.startDate, AppState.endDate, AppState.startPoints, AppState.endPoints);
			FlexDate[] dates = InputChecker.calcMonthRange(new FlexDate(AppState.startDate), new FlexDate(InputChecker.currentTimestamp(0)));
			data.put("pointused", "1");
			data.put("point1", InputChecker.formatThousands(String.valueOf(points[0])));
			data.put("point2", InputChecker.formatThousands(String.valueOf(points[1])));
			data.put("pointtatal", InputChecker.formatThousands(String.valueOf(points[0] + points[1])));
			data.put("point1date", dates[0].format("yyyy年M月末日"));
			data.put("point2date", dates[1].format("yyyy年M月末日"));
		} else {
			data.put("pointused", "0");
			data.put("pointtatal", "0");
		}
		int[][] rows = {
			{ AppState.dateYear1, AppState.dateMonth1, AppState.dateDay1, AppState.dateHour1, AppState.dateMinute1, AppState.typeCode1, Integer.parseInt(AppState.bits1, 2), AppState.valueA1, AppState.valueB1 },
			{ AppState.dateYear2, AppState.dateMonth2, AppState.dateDay2, AppState.dateHour2, AppState.dateMinute2, AppState.typeCode2, Integer.parseInt(AppState.bits2, 2), AppState.valueA2, AppState.valueB2 },
			{ AppState.dateYear3, AppState.dateMonth3, AppState.dateDay3, AppState.dateHour3, AppState.dateMinute3, AppState.typeCode3, Integer.parseInt(AppState.bits3, 2), AppState.valueA3, AppState.valueB3 } };
		int latest = Integer.parseInt(AppState.tradeCountBits, 2);
		int count = 0;
		for (int k = 0; latest != 0 && k < rows.length; k++) {
			// Rows are walked newest first, starting from the row the count points at: with latest
			// 3 the order is rows 3, 2, 1, and with latest 1 it is rows 1, 3, 2. A count of 0
			// shows no history.
			int[] r = rows[((latest - 1 - k) % rows.length + rows.length) % rows.length];
			// The trade code is the type padded to two digits followed by the flag byte in
			// decimal: type 1 with flags 1 gives "011"; "000" marks an empty row.
			String code = InputChecker.padNumber(r[5], 2) + r[6];
			if (code.equals("000")) {
				continue;
			}
			// The year byte is an offset from 2005.
			String date = (r[0] + 2005) + "/" + InputChecker.padNumber(r[1], 2) + "/" + InputChecker.padNumber(r[2], 2)
					+ " " + InputChecker.padNumber(r[3], 2) + ":" + InputChecker.padNumber(r[4], 2);
			String[] cells = AreaFileStore.splitItem("TRADE" + code, ",");
			// 分割取引は二行: buildTradeHistory と同じく二つ目の内訳を先に
			String[] parts = cells[0].equals("1") ? new String[] { cells[2], cells[1] } : new String[] { code };
			for (String part : parts) {
				String[] cat = AreaFileStore.splitItem("TRADE" + part, ",");
				String unit = AreaFileStore.splitItem("TRADE_UNIT" + cat[2], ",")[0];
				data.put("trade_date_" + count, date);
				data.put("charge_means_" + count, cat[1]);
				// cat[3] picks amount A (0) or amount B (1) of the row.
				data.put("use_val_" + count, unit + InputChecker.formatThousands(String.valueOf(r[7 + Integer.parseInt(cat[3])])));
				count++;
			}
		}
		// data_cnt counts display lines, so a split trade adds two.
		data.put("data_cnt", String.valueOf(count));
		// The table replaces read only once complete, so a failed build leaves the previous read.
		read = data;
	}

	public static boolean hasBalance() {
		// Needs a completed read as well as a positive balance.
		return read != null && balance > 0;
	}

	/* 読み取った内容を表示用に確定する */
	public static void commitSession() {
		// Publishes whatever read holds, including null when nothing has been read since reset.
		sessionData = read;
	}

	public static Hashtable<String, String> getSessionData() {
		return sessionData;
	}

	public static void endSession() {
		active = false;
	}

	public static void suspend() {
		active = false;
	}

	/**
	 * Also drops both tables, so getSessionData gives an empty table until the next commit.
	 */
	public static void reset() {
		active = false;
		resultCode = "00";
		pointFlag = "00";
		balance = 0;
		read = null;
		sessionData = new Hashtable<String, String>();
	}
}
