/*
 * Drives a home-screen widget that shows the card balance, and sometimes points, when tapped, then
 * blanks it again. Widget updates and the two tap broadcasts are all handed to WidgetService as
 * queued work; each job binds the Felica service, reloads settings from the stored area file, and
 * then branches on the intent action. State is shared through static fields (settings, hoshiMode,
 * clicked) and the service's views field, which each path rebuilds before updateWidget pushes it.
 * A text tap shows the balance and starts a timer that resets the widget; a second text tap before
 * the reset opens the app instead.
 */
package waon.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.widget.RemoteViews;

import com.felicanetworks.mfc.Felica;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.InputChecker;
import app.area.Logger;
import app.area.WaonAvailability;
import app.area.WidgetStatusChecker;
import androidx.core.app.JobIntentService;

/**
 * ウィジェット用アプリ
 */
public class WidgetApp extends AppWidgetProvider {

	/**
	 * Set by loadSettings from the stored file; "02" selects pattern 1 layouts and doubles the
	 * error text in showError.
	 */
	public static String fileType = "";
	private static String errorText = "";
	private static int dispSeconds = 0;
	private static int centerNoticeTapLimitSeconds = 0;
	/**
	 * Set only by setupViews (status 1 is true, 2 is false) and kept across jobs in the process;
	 * it picks the star or plain layout family everywhere else.
	 */
	private static boolean hoshiMode;

	/**
	 * Loaded by loadSettings only when fileType is "02" or "03", so other file types leave the
	 * previous or initial value.
	 */
	public static int schedTermSecSuccess = 0;
	public static int schedTermSecFail = 0;

	public static int dlEnableValueUnit = 0;
	public static int dlEnablePointUnit = 0;

	/**
	 * True while the balance is on screen after a text tap; resetWidget and the non-text paths
	 * clear it.
	 */
	private static boolean clicked = false;

	/**
	 * 日付の差分取得
	 *
	 * @param date1 yyyyMMddHHmmss形式の日時
	 * @param date2 yyyyMMddHHmmss形式の日時
	 * @return date1 - date2 のミリ秒
	 * @throws ParseException
	 */
	public static long dateDiffMillis(String date1, String date2) throws ParseException {
		// Both strings must match this pattern or parse throws ParseException; for example, two
		// timestamps 30 seconds apart give 30000, and a negative result means date1 is earlier.
		final String DATE_FORMAT = "yyyyMMddHHmmss";
		DateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date d1 = sdf.parse(date1);
		Date d2 = sdf.parse(date2);
		return d1.getTime() - d2.getTime();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		Logger.log("onUpdate");
		// Only the two click actions are forwarded here; other broadcasts, such as widget updates,
		// are left to super.onReceive, which dispatches them to onUpdate.
		if (WidgetService.ACTION_TEXTVIEW_CLICK.equals(intent.getAction())
				|| WidgetService.ACTION_IMAGEVIEW_CLICK.equals(intent.getAction())) {
			WidgetService.enqueue(context, intent);
		}
	}

	/** ウィジェットのアップデート時の処理 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Logger.log("onUpdate");
		// The intent has no action, so handleIntent takes its final branch and rebuilds the idle
		// widget from the card status.
		WidgetService.enqueue(context, new Intent(context, WidgetService.class));
	}

	/**
	 * ウィジェット更新用非同期タスク
	 *
	 * <pre>
	 * テキストビュー、イメージビューのクリック時にそれぞれ受信し処理を行う。
	 * </pre>
	 *
	 */
	public static class WidgetService extends JobIntentService {

		/**
		 * Lets only one updateText proceed at a time, including when the Timer thread and a job
		 * overlap.
		 */
		private static AtomicBoolean updating = new AtomicBoolean(false);

		private static final String ACTION_TEXTVIEW_CLICK = "waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK";
		private static final String ACTION_IMAGEVIEW_CLICK = "waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK";

		/**
		 * Rebuilt by setupViews, the inflate methods or resetWidget, and must be non-null before
		 * updateWidget runs.
		 */
		RemoteViews views = null;
		ComponentName provider = null;
		AppWidgetManager appWidgetManager = null;
		private Context appContext = null;

		private void updateWidget(ComponentName provider, AppWidgetManager appWidgetManager) {

			int pendingFlags = 0;

			// Below API 23 the flags stay 0; from 23 on the PendingIntents are immutable and
			// replace any existing extras.
			if (Build.VERSION.SDK_INT >= 23) {
				pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			}

			Intent clickIntentT = new Intent(appContext, WidgetApp.class);
			clickIntentT.setAction(ACTION_TEXTVIEW_CLICK);
			// Both PendingIntents use request code 0 but carry different actions, so the system
			// keeps them as two separate intents.
			PendingIntent pendingIntentT = PendingIntent.getBroadcast(appContext, 0, clickIntentT, pendingFlags);

			Intent clickIntentI = new Intent(appContext, WidgetApp.class);
			clickIntentI.setAction(ACTION_IMAGEVIEW_CLICK);
			PendingIntent pendingIntentI = PendingIntent.getBroadcast(appContext, 0, clickIntentI, pendingFlags);

			views.setOnClickPendingIntent(R.id.widgetTextView, pendingIntentT);
			views.setOnClickPendingIntent(R.id.widgetImageView, pendingIntentI);
			// Updating by ComponentName applies the same views to every placed instance of this
			// widget.
			appWidgetManager.updateAppWidget(provider, views);
		}

		/**
		 * ウィジェット画面セットアップ
		 *
		 * <pre>
		 * カードのステータスを確認し、ステータスに応じたViewsを生成する。
		 * ステータスが1、2以外の場合はViewsを変更せず4を返す。
		 * </pre>
		 *
		 * @return ステータス
		 */
		private int setupViews(String checkTapType) {
			int status;
			WidgetStatusChecker wsc = new WidgetStatusChecker(); // WidgetStatusCheckerインスタンス生成

			if ("CENTER_ACCESS_TAP".equals(checkTapType)) {
				status = wsc.getTouchStatus(appContext);
			} else {
				status = wsc.getStatus(appContext);
			}

			// Status 1 chooses the star layout and 2 the plain one; any other value leaves views
			// and hoshiMode untouched and is reported as 4, which callers treat as failure.
			if (status == 1) {
				hoshiMode = true; // 星モードオン
				views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
			} else if (status == 2) {
				hoshiMode = false; // 星モードオフ
				views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
			} else {
				return 4;
			}

			return status;
		}

		/**
		 * 表示更新
		 *
		 * <pre>
		 * WAONステータスを確認し、エラーでなければ指定条件に合わせたViewsを生成、
		 * 指定フォーマットに従って文字列を整形してViewsに反映する。
		 * </pre>
		 */
		private void updateText() {

			try {
				// compareAndSet lets through only a caller that finds the flag false and sets it
				// in the same step.
				if (!updating.compareAndSet(false, true)) {
					// すでに応答待ちがあったら終了
					return;
				}

				WaonAvailability avail = new WaonAvailability();
				String tempPointString = "";

				int currentStatus = avail.checkWaonStatus(appContext);

				// A non-zero status shows the error text in the saved-file layout; zero shows the
				// balance in a layout chosen by card type.
				if (currentStatus != 0) {
					showError();
				} else {

					int reserveAmount = avail.getAvailableAmount();
					inflateStatusViews();

					StringBuffer sb = new StringBuffer("");

					// For card type "01", the points follow a blank line, so a balance of 1234
					// with 56 points gives "¥1,234", a blank line, then "P56".
					if ("01".equals(AppState.cardType)) {
						sb.append(formatYen(AppState.balance));
						sb.append("\n\n");
						sb.append("P");
						tempPointString = formatNumber(reserveAmount);
						sb.append(tempPointString);
					} else {
						sb.append(formatYen(AppState.balance));
					}

					views.setTextViewText(R.id.widgetTextView, sb.toString());
				}
			} finally {
				updating.set(false);
			}
		}

		static void enqueue(Context context, Intent intent) {
			enqueueWork(context, WidgetService.class, 1000, intent);
		}

		/**
		 * Intentを解釈して処理を分岐する
		 *
		 * @param intent
		 */
		private synchronized void handleIntent(Intent intent) {
			// Fields are set before any branch, because updateWidget, resetWidget and the Timer
			// task all read them.
			appContext = getApplicationContext();
			if (App.getAppContext() == null) {
				App.appContext = appContext; // App未起動のプロセスではサービスのコンテキストを使う
			}
			provider = new ComponentName(this, WidgetApp.class);
			appWidgetManager = AppWidgetManager.getInstance(this);

			try {
				loadSettings();

				if (ACTION_TEXTVIEW_CLICK.equals(intent.getAction())) {

					// A second text tap while the balance is still shown opens the app rather than
					// re-reading the card.
					if (clicked) {
						openApp();
						return;
					}

					updateText();
					clicked = true; // クリックフラグオン

					updateWidget(provider, appWidgetManager);

					// 一定時間後にウィジェットをリセットする処理
					Timer timer = new Timer(true);
					// Runs on a daemon timer thread after dispSeconds seconds, for example 5 gives
					// 5000 ms, and blanks the text again.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							resetWidget(provider, appWidgetManager);
						}
					}, dispSeconds * 1000); // 表示秒数

				} else if (ACTION_IMAGEVIEW_CLICK.equals(intent.getAction())) {
					// イメージビュータップ処理

					if (hoshiMode) {
						// 星モード時は無効
						return;
					}

					// タップ制限時間[秒]
					String updateTime = AreaFileStore.getWorkAreaItem(appContext, "CNT_ACCSESS_SUCCESS_DATE");
					// Elapsed time since the last successful center access; an unparseable stored
					// value throws and ends in the reset below.
					long passedMillis = dateDiffMillis(InputChecker.currentTimestamp(1), updateTime);

					// With a 60-second limit, a tap 45 seconds after the last success gives 45000,
					// which is at most 60000, so the tap is ignored.
					if (passedMillis <= (centerNoticeTapLimitSeconds * 1000)) {
						return; // 制限秒は無効
					}

					// 以下、制限時間を超えたタップ時の処理

					if (setupViews("CENTER_ACCESS_TAP") == 4) {
						return;
					}
					clicked = false;
					updateWidget(provider, appWidgetManager);

				} else {
					// タップ以外の処理

					int status = setupViews("CENTER_ACCESS_CALENDAR");
					if (status == 4) {
						resetWidget(provider, appWidgetManager);
						return;// エラーならリセットして終了
					}

					clicked = false;
					updateWidget(provider, appWidgetManager);
				}

			} catch (Exception e) {
				// Any failure, including a missing settings file, falls back to the blank widget;
				// errors from the reset itself are swallowed.
				try {
					resetWidget(provider, appWidgetManager);
				} catch (Exception e2) {
				}
			}
		}

		/**
		 * 以前保存されたファイルのViews構成を表示
		 */
		private void inflateSavedViews() {
			// 保存されたファイル情報によって星有り/星無し、１/２を判定
			if (hoshiMode) {
				// 星有り

				if ("02".equals(fileType)) {
					// パターン１
					views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
				} else {
					// パターン２
					views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
				}

			} else {
				// 星無し

				if ("02".equals(fileType)) {
					// パターン１
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
				} else {
					// Any fileType other than "02", including an empty one, uses the pattern 2
					// layout.
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
				}

			}
		}

		/**
		 * 取得したWAONステータスによってViews表示を変更する
		 */
		private void inflateStatusViews() {
			// 取得したステータス,ファイル情報によって星有り/星無し、１/２を判定
			if (hoshiMode) {

				// 星有り

				if ("01".equals(AppState.cardType)) {
					// パターン１
					views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
				} else {
					// パターン２
					views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
				}

			} else {

				// 星無し

				if ("01".equals(AppState.cardType)) {
					// パターン１
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
				} else {
					// パターン２
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
				}

			}
		}

		/**
		 * ウィジェットのTextViewに何も表示されていないViewを生成
		 */
		private synchronized void resetWidget(ComponentName provider, AppWidgetManager appWidgetManager) {
			// Synchronized on the service, like handleIntent, because the Timer thread calls this
			// method as well.
			if (hoshiMode) {
				// 星有り
				views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
			} else {
				// 星無し
				views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
			}

			views.setTextViewText(R.id.widgetTextView, "");
			// Clearing the flag makes the next text tap read the card again instead of opening the
			// app.
			clicked = false;

			updateWidget(provider, appWidgetManager);
		}

		/**
		 * 数字に3桁ごとにカンマを付与して返す
		 *
		 * @param amount 金額
		 * @return カンマ付与後の金額
		 */
		private String formatNumber(int amount) {
			// Uses the default locale's grouping, so 12345 becomes "12,345" where the separator is
			// a comma.
			NumberFormat nf = NumberFormat.getNumberInstance();
			return nf.format(amount);
		}

		/**
		 * 残高表示フォーマットに整形する
		 *
		 * <pre>
		 * 「￥#,###」というフォーマットで
		 * 残高金額を返却する。
		 * </pre>
		 *
		 *
		 * @param amount
		 *            チャージ残高
		 *
		 * @return 整形された残高文字列
		 */
		private String formatYen(int amount) {
			// Prefixes the yen sign and groups every three digits, so 1234567 becomes
			// "¥1,234,567".
			DecimalFormat df1 = new DecimalFormat("\u00A5###,###");

			StringBuffer sb = new StringBuffer();
			sb.append(df1.format(amount));

			return sb.toString();
		}

		/**
		 * Appを呼び出す
		 */
		private void openApp() {

			Intent intent = new Intent(getApplicationContext(), App.class);
			// Starting an activity from a service context requires a new task; the extra marks the
			// launch as coming from the widget.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("extra", "widget");
			startActivity(intent);
		}

		/**
		 * エラー時の処理
		 * <p>
		 * エラーテキストを設定し、Viewを生成する
		 */
		private void showError() {

			inflateSavedViews();

			StringBuffer sb = new StringBuffer("");

			// For file type "02", the error text is shown twice with a blank line between; each
			// copy is padded with ten spaces.
			if ("02".equals(fileType)) {
				sb.append(errorText);
				sb.append("          ");
				sb.append("\n\n");
			}

			sb.append(errorText);
			sb.append("          ");
			views.setTextViewText(R.id.widgetTextView, sb.toString());
		}

		@Override
		protected void onHandleWork(Intent intent) {
			// キューに積まれた作業ごとに呼び出される

			ServiceConnection connection = App.createFelicaConnection();
			Intent felicaIntent = new Intent(this, Felica.class);
			// The Felica service stays bound only while handleIntent runs synchronously on this
			// work thread.
			bindService(felicaIntent, connection, BIND_AUTO_CREATE);

			handleIntent(intent);

			unbindService(connection);
		}

		/**
		 * 保存されたファイルから設定を読み込む
		 */
		public void loadSettings() throws Exception {

			// A missing file throws, and handleIntent catches this by resetting the widget.
			if (!AreaFileStore.fileExists(appContext, 0)) {
				// ファイルがなければ中止
				throw new Exception();
			} else {
				// 各種設定
				fileType = AreaFileStore.getItem(appContext, "EMM_FILE_TYPE");
				errorText = AreaFileStore.getItem(appContext, "WGT_IC_ERROR");
				dispSeconds = AreaFileStore.getItemInt(appContext, "WGT_IC_DISP_SEC");

				// The tap limit, schedule terms and download units are refreshed only for file
				// types "02" and "03".
				if ("02".equals(fileType) || "03".equals(fileType)) {
					dlEnableValueUnit = AreaFileStore.getItemInt(appContext, "DL_ENABLE_VALUE_UNIT");
					dlEnablePointUnit = AreaFileStore.getItemInt(appContext, "DL_ENABLE_POINT_UNIT");

					schedTermSecSuccess = AreaFileStore.getItemInt(appContext, "WGT_SCHED_TERM_SEC_SCCSESS");
					schedTermSecFail = AreaFileStore.getItemInt(appContext, "WGT_SCHED_TERM_SEC_FAIL");

					centerNoticeTapLimitSeconds = AreaFileStore.getItemInt(appContext,
							"WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS"); // タップ制限時間
				}
			}
		}
	}
}
