/*
 * Builds and runs the top menu screen: a title image, a card image with balance digits drawn from
 * per-character bitmaps, a grid of image buttons with one looping animation cell, a
 * change-of-device link and a scrolling campaign telop. The constructor accepts only modes "02"
 * and "03". It then loads the bitmaps, builds the view tree on the UI thread and starts a
 * background RSS fetch that fills the telop. runLoop, which is synchronized, refreshes the
 * balances, shows the screen, enables clicks and waits on the monitor. The click handler records
 * the tapped view's tag, moves screenState to 4 and notifies, and runLoop then launches the screen
 * chosen by that tag. The bitmaps, screenState, displayCode and instance are static and so are
 * shared across instances; reset clears only instance and screenState.
 */
package waon.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.charge.ChargeScreen;
import app.charge.MemberScreen;
import app.charge.PointScreen;
import app.charge.TelopView;
import app.charge.WaonHistoryScreen;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.CardRequestService;
import app.area.DataRecord;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.MessageDialog;

public class TopScreen {

	// TopScreen instance
	public static TopScreen instance
		= null;

	// layout params
	private static final RelativeLayout.LayoutParams topLayoutParams
		= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * These static params get their alignment rules in the static block, and every layout build
	 * reuses them.
	 */
	private static final RelativeLayout.LayoutParams bottomLayoutParams
		= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private static final RelativeLayout.LayoutParams centerLayoutParams
		= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	// fields
	private final Context context = App.getAppContext();
	/**
	 * When true, the next runLoop pass clears it and goes straight to launchNextScreen with the
	 * current selectedTag, skipping the balance refresh, the display and the wait.
	 */
	private boolean busy;
	private LinearLayout rootLayout;
	/**
	 * Same shape as cellIds; each view's tag is its id, which onCellClicked later reads back as an
	 * Integer.
	 */
	private ImageView cellViews[][];
	private FrameLayout digitFrame;
	private LinearLayout scoreRowTop;
	private LinearLayout scoreRowLeft;
	private LinearLayout scoreRowRight;
	private ImageView topImage;
	private ImageView leftImage;
	private ImageView bottomImage;
	private ImageView titleImageView;
	private ImageView noticeImageView;
	private TelopView telopView;
	private TextView linkView;

	// アニメーション変数設定
	AnimationDrawable frame_animation = null;

	// inner fields
	private LinearLayout.LayoutParams wrapParams
		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams fillWidthParams
		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams fullParams
		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

	// consts
	private static final int cellIds[][] = {
		{1, 2, 3},
		{5, 4, 0},
	};
 
	/**
	 * Loaded in order into frameBitmaps, so a non-zero cell id n shows the bitmap at index n;
	 * index 0 is used only to size the buttons, because cell 0 shows the animation instead.
	 */
	private static final String frameNames[] = {
		"KDFTC1",
		"KDFTLB",
		"KDFTDB",
		"KDFTJ6",
		"KDFTMC",
		"KDFTKC",
	};

	// アニメーション画像名設定
	private static final String animFrameNames[] = {
		"KDFE12",
		"KDFE13",
	};

	// アニメーションフレーム数設定
	private static int frameCount = 10;

	/**
	 * Recycling these bitmaps does not empty the list; the constructor swaps in a fresh list
	 * before each load so that indexes 0 to 5 hold the new bitmaps.
	 */
	private static ArrayList<Bitmap> frameBitmaps;
	private static Bitmap titleBitmap;
	private static Bitmap cardBitmap;
	private static Bitmap noticeBitmap;
	/**
	 * Indexed by drawDigits: 0 to 9 for the digits, 10 for a comma, 11 for a backslash, 12 for 'P'
	 * and 13 for '-'.
	 */
	private static Bitmap[] digitBitmaps;

	// fields
	private int selectedTag = 0;
	/**
	 * Index 0 is the balance shown in the top row; index 1 is the point total shown in the right
	 * row, which is filled only in mode "02".
	 */
	private int[] counts = { 0, 0 };

	// screen state
	// 0: initial
	// 1: waiting for input
	// 3: handling a click
	// 4: click handled
	private static int screenState;

	/**
	 * Shown in the left row after a 'P'; setDisplayCode stores "-" in place of null, and '-' has
	 * its own digit image.
	 */
	private static String displayCode;

	/**
	 * Joins up to CAMPAIGN_TELOP_COUNT_LIMIT titles with the separator, cutting each to
	 * CAMPAIGN_TELOP_CHAR_LIMIT chars plus the over mark. Any exception, such as an unparsable
	 * date or a null title, blanks and disables the telop. An empty list also lands there: text
	 * stays "", lastIndexOf returns -1 and substring(0, -1) throws.
	 */
	public void setTelop(List<DataRecord> records) {
		String space = AreaFileStore.getItemDefault("CAMPAIGN_TELOP_SPACE");
		// A blank or missing separator falls back to six spaces; any other value is trimmed first,
		// so padding spaces in the setting are dropped.
		if (space == null || "".equals(space.trim())) {
			space = "      ";
		} else {
			space = space.trim();
		}

		// テロップ設定
		int speed = AreaFileStore.getItemIntDefault("CAMPAIGN_TELOP_SPEED");
		int cnt = AreaFileStore.getItemIntDefault("CAMPAIGN_TELOP_COUNT_LIMIT");
		int len = AreaFileStore.getItemIntDefault("CAMPAIGN_TELOP_CHAR_LIMIT");
		String mark = AreaFileStore.getItemDefault("CAMPAIGN_TELOP_OVER_MARK");

		String text = "";
		try {
			DateFormat dateFormat = CardRequestService.createDateFormat();
			for (DataRecord r: records) {
				// Stops at the configured count; with cnt 3 and five records, only the first three
				// titles are used, and cnt 0 yields no titles.
				if (records.indexOf(r) == cnt) {
					break;
				}
				// The parsed date is thrown away; the call only checks the date, and one bad date
				// disables the whole telop.
				dateFormat.parse(r.getDate());
				String tmp = r.getTitle();
				// With len 10, a 15-char title keeps its first 10 chars and gets the mark
				// appended.
				if (tmp.length() > len) {
					tmp = tmp.substring(0, len) + mark;
				}
				text = text + tmp + space;
			}
			// Drops the trailing separator: "A"+sep+"B"+sep becomes "A"+sep+"B".
			text = text.substring(0, text.lastIndexOf(space));
		}
		catch (Exception ignore) {
			// エラー時はテロップを無効化
			telopView.setText("");
			telopView.setEnabled(false);
			return;
		}
		telopView.setText(text);
		telopView.setSpeedRate(speed);
		// rootLayout must already be built, which the constructor guarantees by calling
		// buildLayout before fetchCampaign.
		telopView.setMinWidth(rootLayout.getWidth());
		telopView.startScroll();
		// The telop stays enabled only when some text was built.
		telopView.setEnabled(text.length() != 0);
	}

	public static void setDisplayCode(String code) {
		displayCode = code != null ? code : "-";
	}

	/**
	 * Mode 5 recycles the frame, title, card and notice bitmaps; mode 6 recycles the digit
	 * bitmaps; any other mode does nothing. The references stay in place, so callers must reload
	 * before drawing.
	 */
	private static void recycleBitmaps(int mode) {
		switch (mode) {
		case 5:
			for (int i = 0; i < frameBitmaps.size(); ++i) {
				if (!frameBitmaps.get(i).isRecycled()) {
					frameBitmaps.get(i).recycle();
				}
			}
			if (titleBitmap != null) {
				if (!titleBitmap.isRecycled()) {
					titleBitmap.recycle();
				}
			}
			if (cardBitmap != null) {
				if (!cardBitmap.isRecycled()) {
					cardBitmap.recycle();
				}
			}
			if (noticeBitmap != null) {
				if (!noticeBitmap.isRecycled()) {
					noticeBitmap.recycle();
				}
			}
			break;
		case 6:
			for (int i = 0; i < digitBitmaps.length; ++i) {
				if (digitBitmaps[i] != null) {
					if (!digitBitmaps[i].isRecycled()) {
						digitBitmaps[i].recycle();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only clears the shared instance and state; the static bitmaps are left as they are.
	 */
	public static void reset() {
		instance = null;
		screenState = 0;
	}

	static
	{
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		centerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * The order matters: buildLayout reads bitmap sizes, so the bitmaps are loaded first, and
	 * setTelop needs telopView and rootLayout, so the fetch starts last.
	 */
	public TopScreen() {
		if (!"02".equals(InputChecker.mode) && !"03".equals(InputChecker.mode)) {
			InputChecker.showErrorAndExit(
				"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		MessageDialog.message = "";
		instance = this;
		screenState = 0;
		busy = false;
		// Fresh containers mean the recycle pass inside loadBitmapSet finds nothing to recycle
		// here, while the title, card and notice bitmaps left from a previous instance are still
		// recycled.
		frameBitmaps = new ArrayList<Bitmap>();
		digitBitmaps = new Bitmap[14];
		loadAllBitmaps();
		buildLayout();
		fetchCampaign();
	}

	/**
	 * Maps selectedTag to the next screen: cells 1 to 5, the link (7) and the telop (8). Tag 0 and
	 * any other value launch nothing but still refresh the state.
	 */
	private void launchNextScreen() {
		// 状態が8001の場合はタグ5以外遷移しない
		if (selectedTag != 5 && AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			return;
		}

		DisplayScreen screen = null;
		switch (selectedTag) {
		case 1:
			screen = new ChargeScreen("START");
			break;
		case 2:
			screen = new MemberScreen("START");
			break;
		case 3:
			// In mode "03" the button opens a configured URL and returns before the final state
			// refresh.
			if ("03".equals(InputChecker.mode)) {
				InputChecker.openUrl(
					AreaFileStore.getItemDefault("JAL_MOBILE_SITE_URL"));
				return;
			} else if ("02".equals(InputChecker.mode)) {
				screen = new PointScreen("START");
			} else {
				InputChecker.showErrorAndExit(
					"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
			break;
		case 4:
			screen = new WaonHistoryScreen("KMGZ12");
			break;
		case 5:
			screen = new WaonHistoryScreen("START");
			break;
		case 7:
			// Sets the shared message before MemberScreen is built, so that screen can read it.
			MessageDialog.message = "KDFBZ4";
			screen = new MemberScreen("KMG410");
			break;
		case 8:
			screen = new MemberScreen("KMGX00");
			break;
		default:
			break;
		}

		if (screen != null) {
			screen.execute();
		}
		// Runs after execute returns, and also when no screen was chosen.
		AppState.refreshState(false);
	}

	/**
	 * Recycles the previous animation's frame bitmaps, then builds a looping animation of 2 names
	 * × 10 frames = 20 frames at 200 ms each, giving a 4-second cycle.
	 */
	private void buildFrameAnimation() {
		// フレーム画像の全解放
		if (frame_animation != null) {
			for (int i = 0; i < frame_animation.getNumberOfFrames(); i++) {
				// The cast holds because this method adds only BitmapDrawable frames.
				Bitmap bitmap = ((BitmapDrawable) (frame_animation.getFrame(i))).getBitmap();
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
			}
		}

		// フレームアニメーションの生成
		frame_animation = new AnimationDrawable();
		for (int index = 0; index < animFrameNames.length; index++) {
			for (int i = 0; i < frameCount; i++) {
				String resourceName = null;
				// Mode "02" gives names such as "KDFE1200"; other modes add a suffix, as in
				// "KDFE1309_jal".
				if ("02".equals(InputChecker.mode)) {
					resourceName = String.format(animFrameNames[index] + "%02d", i);
				} else {
					resourceName = String.format(animFrameNames[index] + "%02d_jal", i);
				}
				BitmapDrawable frame = new BitmapDrawable(App.getAppContext().getResources(), AreaFileStore.getBitmap(context, resourceName));
				frame_animation.addFrame(frame, 200);
			}
		}

		frame_animation.setOneShot(false);
	}

	/**
	 * The top row shows a backslash, then the balance run through formatThousands; each comma it
	 * adds maps to digit image 10.
	 */
	private void updateDigits() {
		String text = "\\" + InputChecker.formatThousands("" + counts[0]);
		drawDigits(scoreRowTop, text);
		// The left row is attached only in mode "02", so mode "03" just hides the right row.
		if ("03".equals(InputChecker.mode)) {
			scoreRowRight.setVisibility(View.GONE);
		} else {
			scoreRowRight.setVisibility(View.VISIBLE);
			scoreRowLeft.setVisibility(View.VISIBLE);
			text = "P" + InputChecker.formatThousands(displayCode);
			drawDigits(scoreRowLeft, text);
			text = "P" + InputChecker.formatThousands("" + counts[1]);
			drawDigits(scoreRowRight, text);
		}
	}

	/**
	 * Modes 4 and 1 load nothing: 4 hits the default case, and 1 only calls recycleBitmaps, which
	 * ignores it.
	 */
	private void loadAllBitmaps() {
		int[] modes = { 5, 4, 1, 6 };
		for (int mode : modes) {
			loadBitmapSet(mode);
		}
	}

	/**
	 * True while waiting for input (1) or while a click is being handled (3); false in states 0
	 * and 4.
	 */
	public static boolean isBusy() {
		switch (screenState) {
		case 1:
		case 3:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Runs on the UI thread and blocks the caller until the whole view tree exists.
	 */
	private void buildLayout() {
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				// 画面全体の表示更新時のおおよその縮小率計算
				int titlewidth = DisplayScreen.getScreenWidth();
				// Scales each image to screen width while keeping its aspect ratio, multiplying
				// before dividing so integer division loses less; a 720×240 image on a 1080-px
				// screen gets 360.
				int titleHeight = titleBitmap.getHeight() * titlewidth / titleBitmap.getWidth(); 

				int cardwidth = DisplayScreen.getScreenWidth();
				int cardHeight = cardBitmap.getHeight() * cardwidth / cardBitmap.getWidth();

				int notiwidth = DisplayScreen.getScreenWidth();
				int notiHeight = noticeBitmap.getHeight() * notiwidth / noticeBitmap.getWidth();

				// Root Layout
				rootLayout = new LinearLayout(context);
				rootLayout.setOrientation(LinearLayout.VERTICAL);
				rootLayout.setBackgroundColor(Color.rgb(124, 206, 245));

				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout verticalLayoutUp = new LinearLayout(context);
				verticalLayoutUp.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout verticalLayoutDown = new LinearLayout(context);
				verticalLayoutDown.setOrientation(LinearLayout.HORIZONTAL);

				int rowCount = cellIds.length;
				int colCount = cellIds[0].length;
				/*==============================================================================
				 * ボタン用ImageViewの生成
				 *===============================================================================
				 */
				cellViews = new ImageView[rowCount][colCount];
				for (int row = 0; row < rowCount; row++) {
					for (int col = 0; col < colCount; col++) {
						cellViews[row][col] = new ImageView(context);
						cellViews[row][col].setTag(cellIds[row][col]);
						cellViews[row][col].setFocusable(false);
					}
				}

				/*==============================================================================
				 * デジタルカードのフレーム(パディング他)の設定
				 *===============================================================================
				 */
				// セクションタイプによるレイアウト上の差の吸収(パディング設定)
				int padding = (int) (0.025000000000000022 * cardHeight);
				// Row padding is 2.5% of the card height, or 27.5% in mode "03"; for a 400-px card
				// that is 10 vs 110.
				if ("03".equals(InputChecker.mode)) {
					padding = (int) (cardHeight * 0.275);
				}

				// FrameLayout draws children in the order added, so each score row added after its
				// image is drawn over it.
				digitFrame = new FrameLayout(context);
				scoreRowTop = new LinearLayout(context);
				scoreRowTop.setOrientation(LinearLayout.HORIZONTAL);
				scoreRowLeft = new LinearLayout(context);
				scoreRowLeft.setOrientation(LinearLayout.HORIZONTAL);
				scoreRowRight = new LinearLayout(context);
				scoreRowRight.setOrientation(LinearLayout.HORIZONTAL);
				
				topImage = new ImageView(context);
				leftImage = new ImageView(context);
				bottomImage = new ImageView(context);
				digitFrame.addView(
					topImage,
					new FrameLayout.LayoutParams(cardwidth, cardHeight, Gravity.TOP | Gravity.LEFT));
				digitFrame.addView(
					scoreRowTop,
					new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.RIGHT));
				// Only mode "02" attaches the left image and left row; in other modes the left row
				// is built but never shown.
				if ("02".equals(InputChecker.mode)) {
					digitFrame.addView(
						leftImage,
						new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_VERTICAL | Gravity.LEFT));
					digitFrame.addView(
						scoreRowLeft,
						new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_VERTICAL | Gravity.RIGHT));
					scoreRowTop.setPadding(0, padding, 5, padding);
					scoreRowLeft.setPadding(0, 0, 5, 0);
					scoreRowRight.setPadding(0, padding, 5, padding);
				} else {
					scoreRowTop.setPadding(0, padding, 5, 0);
					scoreRowRight.setPadding(0, 0, 5, padding);
				}

				digitFrame.addView(
					bottomImage,
					new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.LEFT));
				digitFrame.addView(
					scoreRowRight,
					new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.RIGHT));
				
				/*==============================================================================
				 * TOP画面(タイトル+フレーム)のレイアウトの設定
				 *===============================================================================
				 */
				LinearLayout topUiLayout = new LinearLayout(context);
				topUiLayout.setOrientation(LinearLayout.VERTICAL);
				// Ids 100 and 101 are the anchors for the BELOW and ABOVE rules that fit the
				// center container between the top and bottom blocks.
				topUiLayout.setId(100);

				titleImageView = new ImageView(context);
				topUiLayout.addView(
					titleImageView,
					new LinearLayout.LayoutParams(titlewidth, titleHeight));
				topUiLayout.addView(digitFrame, fillWidthParams);

				/*==============================================================================
				 * BOTTOM画面(お知らせ・テロップのフレーム)のレイアウトの設定
				 *===============================================================================
				 */
				telopView = new TelopView(context);
				telopView.setTextColor(Color.YELLOW);
				// Tag 8 sends telop taps to MemberScreen("KMGX00"), and the link's tag 7 goes to
				// MemberScreen("KMG410").
				telopView.setTag(8);
				telopView.setFocusable(false);

				FrameLayout notificationLayout = new FrameLayout(context);
				noticeImageView = new ImageView(context);
				notificationLayout.addView(
					noticeImageView,
					new FrameLayout.LayoutParams(notiwidth, notiHeight, Gravity.TOP | Gravity.LEFT));
				notificationLayout.addView(
					telopView,
					new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));

				/*==============================================================================
				 * 機種変更リンク
				 *===============================================================================
				 */
				LinearLayout linkLayout = new LinearLayout(context);
				linkLayout.setOrientation(LinearLayout.HORIZONTAL);
				linkLayout.setPadding(0, 0, 0, 5);
				linkLayout.setGravity(Gravity.CENTER);

				TextView textView = new TextView(context);
				textView.setText("機種変更をお考えの方は");
				textView.setTextColor(Color.RED);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				linkLayout.addView(textView, wrapParams);

				linkView = new TextView(context);
				linkView.setText(HtmlCompat.fromHtml("<u>こちら</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
				linkView.setTextColor(Color.RED);
				linkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				linkView.setClickable(true);
				linkView.setTag(7);
				linkView.setFocusable(false);
				linkLayout.addView(linkView, wrapParams);

				/*==============================================================================
				 * BOTTOM画面(機種変更フレーム+お知らせテロップフレーム)の設定
				 *===============================================================================
				 */
				// お知らせ
				LinearLayout messageLayoutAll = new LinearLayout(context);
				messageLayoutAll.setId(101);
				messageLayoutAll.setOrientation(LinearLayout.VERTICAL);
				messageLayoutAll.addView(linkLayout, fillWidthParams);
				messageLayoutAll.addView(notificationLayout);

				// This local RelativeLayout shadows the field; it is added to the field's
				// LinearLayout through TopScreen.this.
				RelativeLayout rootLayout = new RelativeLayout(context);
				rootLayout.addView(topUiLayout, topLayoutParams);
				rootLayout.addView(messageLayoutAll, bottomLayoutParams);

				RelativeLayout centerContainer = new RelativeLayout(context);
				RelativeLayout.LayoutParams bodyLayoutParam = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				bodyLayoutParam.addRule(RelativeLayout.BELOW, 100);
				bodyLayoutParam.addRule(RelativeLayout.ABOVE, 101);
				rootLayout.addView(centerContainer, bodyLayoutParam);

				// ボタン群のRootレイアウトの設定
				centerContainer.addView(linearLayout, centerLayoutParams);

				TopScreen.this.rootLayout.addView(rootLayout, fullParams);

				// 画面サイズにボタンのリサイズ（高さ調整）
				Bitmap bitmap = frameBitmaps.get(0);
				// Each button takes a third of the screen width, and its height follows frame 0's
				// aspect; on a 1080-px screen with a 300×200 frame, that is 360×240.
				int newWidth = DisplayScreen.getScreenWidth() / cellIds[0].length;
				int newHeight = bitmap.getHeight() * newWidth/bitmap.getWidth();
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(newWidth, newHeight);

				// Only rows 0 and 1 are attached, so an extra row in cellIds would be created but
				// never shown.
				for (int row = 0; row < cellIds.length; row++) {
					for (int col = 0; col < cellIds[row].length; col++) {
						if (row == 0)
							verticalLayoutUp.addView(cellViews[row][col], cellParams);
						if (row == 1)
							verticalLayoutDown.addView(cellViews[row][col], cellParams);
					}
				}

				// 重ねる。
				linearLayout.addView(verticalLayoutUp, fillWidthParams);
				verticalLayoutUp.setGravity(Gravity.CENTER);
				linearLayout.addView(verticalLayoutDown, fillWidthParams);
				verticalLayoutDown.setGravity(Gravity.CENTER);
			}
		});
	}
	/**
	 * Enabling skips cell 0, so the animation cell never takes clicks; disabling clears every cell
	 * plus the link and telop, and it runs synchronously on the UI thread.
	 */
	private void setCellsClickable(final boolean enabled) {
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				int rowCount = cellViews.length;
				for (int row = 0; row < rowCount; row++) {
					int colCount = cellViews[row].length;
					for (int col = 0; col < colCount; col++) {
						if (enabled) {
							if (cellIds[row][col] != 0) {
								cellViews[row][col].setOnClickListener(cellClickListener);
							}
						} else {
							cellViews[row][col].setOnClickListener(null);
						}
					}
				}
				linkView.setOnClickListener(enabled ? cellClickListener : null);
				telopView.setOnClickListener(enabled ? cellClickListener : null);
			}
		});
	}

	/**
	 * Cells with a non-zero id get frameBitmaps[id]; a zero cell rebuilds the animation and uses
	 * it as its background, so each call recycles the previous animation's frames.
	 */
	private void applyCellImages() {
		int rowCount = cellIds.length;
		int colCount = cellIds[0].length;
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				// 0が設定されていたらボタンが設定なし → アニメーションボタン
				if (cellIds[row][col] != 0) {
					cellViews[row][col].setBackgroundColor(Color.TRANSPARENT);
					cellViews[row][col].setImageBitmap(frameBitmaps.get(cellIds[row][col]));
				} else {
					// フレームアニメーションの再生成
					buildFrameAnimation();
					cellViews[row][col].setBackground(frame_animation);
				}
				// FIT_XY stretches the image to the cell size fixed in buildLayout.
				cellViews[row][col].setScaleType(ScaleType.FIT_XY);
			}
		}
	}

	// Apply images
	private void applyImages() {
		applyCellImages();
		titleImageView.setImageBitmap(titleBitmap);
		titleImageView.setScaleType(ScaleType.CENTER_CROP);
		topImage.setImageBitmap(cardBitmap);
		topImage.setScaleType(ScaleType.CENTER_CROP);
		noticeImageView.setImageBitmap(noticeBitmap);
		noticeImageView.setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * Unlike the other UI updates, this posts without waiting, so runLoop can set state 1 and
	 * enable clicks before the screen is swapped in.
	 */
	private void showScreen() {
		Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ソフトキーボードの表示を抑制する
				((Activity) context).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				// Clearing the app root also detaches rootLayout from the previous pass, so it can
				// be added again without already having a parent.
				App.getRootLayout().removeAllViews();
				applyImages();
				updateDigits();
				App.getRootLayout().addView(
					rootLayout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// アニメーションを再生します。
				frame_animation.start();
			}
		});
	}

	/**
	 * Called from the synchronized runLoop: wait() releases the monitor so onCellClicked can enter
	 * and notify. If App.paused was set while waiting, the transaction id is reset and the state
	 * restored; if the restore fails, a message is shown and App.retry is called. An interrupt
	 * becomes StopThreadException.
	 */
	private void waitForInput() {
		try {
			if (AppState.isActive()) {
				AppState.pause();
				wait();
				AppState.resume(App.getAppContext());
			} else {
				wait();
			}
			if (App.paused) {
				App.paused = false;
				CardRequestService.resetTid();

				if (!AppState.restore(this)) {
					(new MessageDialog(
						17,
						AreaFileStore.getLabeledItem("MSG_KMMZ3P"))).execute();
					App.retry();
				}
			}
		} catch (InterruptedException ex) {
			throw new App.StopThreadException();
		}
	}

	/**
	 * Characters without a digit image are skipped. Height is 30% of the card's display height, or
	 * 45% in mode "03", and width keeps the bitmap's aspect; a 400-px card and a 30×60 glyph give
	 * 120 high and 60 wide in mode "02". The parameter shadows the digitFrame field.
	 */
	public void drawDigits(LinearLayout digitFrame, String digits) {
		digitFrame.removeAllViews();
		int len = digits.length();
		for (int index = 0; index < len; index++) {
			char current = digits.charAt(index);
			int c = -1;
			if ('0' <= current && current <= '9') {
				c = current - '0';
			}
			if (current == ',') {
				c = 10;
			}
			if (current == '\\') {
				c = 11;
			}
			if (current == 'P') {
				c = 12;
			}
			if (current == '-') {
				c = 13;
			}

			if (c != -1) {
				ImageView digitImage = new ImageView(context);
				digitImage.setImageBitmap(digitBitmaps[c]);
				digitImage.setScaleType(ScaleType.CENTER_CROP);

				int lcdHeight = DisplayScreen.getScreenWidth() * cardBitmap.getHeight() / cardBitmap.getWidth();

				int newHeight;
				// section type ="03"時の処理
				if ("03".equals(InputChecker.mode)) {
					newHeight = (int) (lcdHeight * 0.45);
				} else {
					newHeight = (int) (lcdHeight * 0.3);
				}

				int newW = newHeight * digitBitmaps[c].getWidth() / digitBitmaps[c].getHeight();

				digitFrame.addView(digitImage, new LinearLayout.LayoutParams(newW, newHeight));
			}
		}
	}

	/**
	 * Never returns normally: each pass shows the menu, waits for a click and runs the chosen
	 * screen, which blocks until it finishes, then shows the menu again.
	 */
	public synchronized void runLoop() {
		for (;;) {
			MessageDialog.message = "";
			DisplayScreen.cancelled = false;
			if (busy) {
				busy = false;
			} else {
				try {
					counts[0] = AppState.balance;
					// In mode "02" the point total is the sum of the two balances, or 0 when not
					// logged in; any exception zeroes both counts.
					if ("02".equals(InputChecker.mode)) {
						if (InputChecker.isLoggedIn()) {
							final int[] term = InputChecker.currentPointBalances();

							counts[1] =
								term[0] +
								term[1];
						} else {
							counts[1] = 0;
						}
					}
				} catch (Exception ex) {
					counts[0] = 0;
					counts[1] = 0;
				}
				showScreen();
				// The state is set before clicks are enabled, so the click handlers' 3/4 checks
				// pass once the listeners are attached.
				screenState = 1;
				setCellsClickable(true);
				waitForInput();
			}
			// screenState stays 4 here, so clicks are ignored until the next pass sets it back to
			// 1.
			launchNextScreen();
		}
	}

	/**
	 * Fetches the campaign feed on a new thread; on a non-zero feed status or error code the telop
	 * is left as built, and otherwise setTelop runs on the UI thread.
	 */
	public void fetchCampaign() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<DataRecord> records
					= CardRequestService.parseRssItems(
						AreaFileStore.getItemDefault("CAMPAIGN_INFO_URL"),
						AreaFileStore.getItemIntDefault("CAMPAIGN_INFO_DISP_LIMIT"));

				if (CardRequestService.rssStatus != 0
						|| CardRequestService.lastErrorCode != 0) {
					return;
				}
				DisplayScreen.runOnUiThreadAndWait(new Runnable() {
					@Override
					public void run() {
						setTelop(records);
					}
				});
			}
		}).start();
	}

	// button handlers
	private final View.OnClickListener cellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checking before the synchronized call keeps the UI thread from blocking on the
			// monitor, which runLoop holds while a launched screen runs in state 4.
			if (screenState == 3 || screenState == 4) {
				return;
			}
			onCellClicked(v);
		}
	};

	/**
	 * Rechecks under the lock, because two clicks can both pass the unlocked check. Clicks stay
	 * enabled only for tag 3 in mode "03". notify wakes runLoop once this method releases the
	 * monitor.
	 */
	synchronized void onCellClicked(View v) {
		if (screenState == 3 || screenState == 4) {
			return;
		}
		screenState = 3;
		selectedTag = (Integer) v.getTag();

		// モード03でタグ3の場合はボタンを無効化しない
		if (selectedTag != 3 || !"03".equals(InputChecker.mode)) {
			setCellsClickable(false);
		}
		screenState = 4;
		notify();
	}

	/**
	 * Mode 5 reloads the frame, title, card and notice bitmaps; mode 6 reloads the 14 digit
	 * bitmaps, named with the index in uppercase hex, so 10 becomes "KDFE6A" and 13 becomes
	 * "KDFE6D".
	 */
	public void loadBitmapSet(int mode) {
		switch (mode) {
		case 5:
			recycleBitmaps(5);
			for (int i = 0; i < frameNames.length; ++i) {
				// add(i, …) inserts rather than replaces, shifting any entries already at or after
				// i.
				frameBitmaps.add(
					i,
					AreaFileStore.getBitmap(context, frameNames[i]));
			}
			titleBitmap = AreaFileStore.getBitmap(context, "KDFT00");
			cardBitmap = AreaFileStore.getBitmap(context, "KDFT03");
			noticeBitmap = AreaFileStore.getBitmap(context, "KDFT02");
			break;
		case 6:
			recycleBitmaps(6);
			for (int i = 0; i < digitBitmaps.length; ++i) {
				digitBitmaps[i] = AreaFileStore.getBitmap(
					context,
					"KDFE6" + Integer.toString(i, 16).toUpperCase());
			}
			break;
		case 1:
			recycleBitmaps(1);
			break;
		default:
			break;
		}
	}
}
