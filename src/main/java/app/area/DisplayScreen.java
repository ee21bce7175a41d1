/*
 * Builds an Android screen from positioned add calls and blocks a worker thread until the user
 * picks something. The layout has a header, a scrolling body and a footer. Each add method runs
 * its view work on the UI thread through runOnUiThreadAndWait and returns the new view's height in
 * dp. createRow turns dp x and y coordinates into spacer views, using the rightEdge and bottomEdge
 * that registerView stored for the previous view. execute builds the layout once, then loops: show
 * the screen, wait on this object's monitor, and pass the chosen raw id to the subclass's
 * onSelect. The loop ends when finish or cancel is called, and onKeySelect, finish and cancel are
 * what wake the wait. initMetrics must run before any screen is constructed, and reset zeroes the
 * shared static state.
 */
package app.area;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.window.layout.WindowMetricsCalculator;
import waon.app.App;
import waon.app.R;

public abstract class DisplayScreen {
	/**
	 * Set only while a screen's thread is blocked in waitForInput, so onKeySelect and both soft
	 * key handlers ignore input whenever it is null.
	 */
	public static DisplayScreen waitingScreen;
	/**
	 * Static and shared by every screen, so after one cancel each later execute returns at once
	 * until reset clears it.
	 */
	public static boolean cancelled = false;

	protected static String title;
	/**
	 * Window size and bar heights in pixels, filled by initMetrics and zeroed by reset.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static int statusBarHeight;
	private static int navBarHeight;

	/**
	 * Shared layout params, reused for many views, so none of these instances may be changed after
	 * the static block.
	 */
	private static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private static final ViewGroup.LayoutParams widthFillParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private static final ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private static final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(widthFillParams);
	private static final RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(widthFillParams);
	private static final RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(wrapParams);
	private static final RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(wrapParams);
	private static final RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(wrapParams);
	static {
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * root is created in buildLayout, and header, body and footer are created in the constructor,
	 * all on the UI thread.
	 */
	private RelativeLayout root;
	private LinearLayout header;
	private LinearLayout body;
	private LinearLayout footer;
	private TextView measureView;
	/**
	 * Height in dp of the last registered view. UI thread tasks write it so the calling thread can
	 * return it after runOnUiThreadAndWait comes back.
	 */
	int lastHeight;
	private AnimationDrawable animation;

	/**
	 * Its density converts the dp coordinates that callers pass into pixels.
	 */
	DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
	/**
	 * Raw id passed to onSelect. A click sets it to the id given to the add method, and
	 * createFocusView sets it to 5000.
	 */
	protected int focusId = 0;
	/**
	 * Colour state read by createLabel. addRichText toggles it at tags, and addWrappedText clears
	 * it at the start of each block.
	 */
	private boolean inRed;
	private boolean finished;
	/**
	 * Starts at the screen width read at construction, so the first row cannot continue to the
	 * right of an earlier view unless its x lies past the screen.
	 */
	private int rightEdge = getContentWidth();
	/**
	 * Pixel bottom of the last registered view, taken as its requested y plus its measured height
	 * rather than as the body's real content height.
	 */
	private int bottomEdge = 0;
	/**
	 * inputText and defaultText carry values between the calling thread and the UI thread tasks
	 * that read or write them.
	 */
	String inputText;
	String defaultText;
	public String screenName;
	private int measuredWidth;

	/**
	 * viewsById maps caller ids to views. views holds every registered view in order, and the
	 * spinner listeners use that order to find the views that follow a spinner.
	 */
	Map<Integer, View> viewsById = new HashMap<>();
	List<View> views = new ArrayList<>();
	/**
	 * Index 0 is read by onSoftKey1 and index 1 by onSoftKey2. Both start empty, so back goes to
	 * soft key 2 until labels are set.
	 */
	private String[] softKeyLabels = new String[] { "", "" };

	/**
	 * Builds the three containers on the UI thread and waits for them. The body starts with a 5 px
	 * spacer, which is why buildLayout adds bottom spacing only when the body is taller than 5.
	 */
	public DisplayScreen(String screenName) {
		Logger.log("Disp.Disp screen=" + screenName);
		this.screenName = screenName;
		runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				header = new LinearLayout(App.getAppContext());
				// buildLayout places the scroll view BELOW this id, so the header must keep it.
				header.setId(1001);
				header.setLayoutParams(widthFillParams);
				header.setOrientation(LinearLayout.VERTICAL);

				body = new LinearLayout(App.getAppContext());
				body.setLayoutParams(topParams);
				body.setOrientation(LinearLayout.VERTICAL);
				body.addView(createSpacer(5));

				footer = new LinearLayout(App.getAppContext());
				footer.setLayoutParams(bottomParams);
				footer.setOrientation(LinearLayout.VERTICAL);

				// Disabling splitting keeps a second finger's touch from being sent to a different
				// child, so two buttons cannot be pressed together.
				body.setMotionEventSplittingEnabled(false);
				footer.setMotionEventSplittingEnabled(false);
			}
		});
	}

	/**
	 * Must run before any screen is constructed, because rightEdge is read from screenWidth at
	 * construction.
	 */
	public static void initMetrics() {
		// App.getAppContext() must be an Activity for this cast. The bounds are of the current
		// window in pixels.
		Rect rect = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics((Activity) App.getAppContext()).getBounds();
		screenWidth = rect.width();
		screenHeight = rect.height();
		// Fallback of 25 dp, replaced by the system dimension when one exists; for example,
		// density 3.0 gives 75 px.
		statusBarHeight = (int) (25 * App.getAppContext().getResources().getDisplayMetrics().density);
		int resourceId = App.getAppContext().getResources()
				.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = App.getAppContext().getResources().getDimensionPixelSize(resourceId);
		}
		navBarHeight = 0;
		resourceId = App.getAppContext().getResources().getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			navBarHeight = App.getAppContext().getResources().getDimensionPixelSize(resourceId);
		}
	}

	/**
	 * Empties every Spinner's adapter and both registries on the UI thread. The ArrayAdapter cast
	 * holds for spinners built here, since ItemAdapter is an ArrayAdapter.
	 */
	private void clearViews() {
		Runnable clearAdaptersTask = new Runnable() {
			@Override
			public void run() {
				Iterator<View> itr = viewsById.values().iterator();
				while (itr.hasNext()) {
					View v = itr.next();
					if (v instanceof Spinner) {
						ArrayAdapter<?> adapter = (ArrayAdapter<?>) ((Spinner) v).getAdapter();
						adapter.clear();
					}
				}
				viewsById.clear();
				views.clear();
			}
		};
		runOnUiThreadAndWait(clearAdaptersTask);
	}

	/**
	 * The closed spinner shows each item's label and the open list shows its dropdownLabel. Both
	 * methods reuse convertView when Android passes one.
	 */
	class ItemAdapter extends ArrayAdapter<SpinnerItem> {
		private LayoutInflater inflater;

		ItemAdapter(Context context, List<SpinnerItem> objects) {
			super(context, R.layout.waon_simple_spinner_item, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView view;
			if (convertView == null)
				view = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent,
						false);
			else
				view = (TextView) convertView;

			SpinnerItem item = getItem(position);
			if (item != null)
				view.setText(item.dropdownLabel);

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			if (convertView == null)
				view = (TextView) inflater.inflate(R.layout.waon_simple_spinner_item, parent, false);
			else
				view = (TextView) convertView;

			SpinnerItem item = getItem(position);
			if (item != null)
				view.setText(item.label);

			return view;
		}
	}

	/**
	 * getInputText returns value, and dropdownLabel falls back to label when null.
	 */
	class SpinnerItem {
		String label;
		String value;
		String dropdownLabel;

		SpinnerItem(String label, String value, String dropdownLabel) {
			this.label = label;
			this.value = value;
			this.dropdownLabel = dropdownLabel != null ? dropdownLabel : label;
		}
	}

	/**
	 * Measures on the UI thread with the shared measure view and returns the width in pixels
	 * through the measuredWidth field, because a Runnable cannot return a value.
	 */
	private int measureTextWidth(final String text, final int kind) {
		Runnable measureTask = new Runnable() {
			@Override
			public void run() {
				TextView measure = getMeasureTextView();
				measure.setText(text);
				measure.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputChecker.TEXT_SIZES[kind]);
				measure.measure(getContentWidth(), getContentHeight());
				measuredWidth = measure.getMeasuredWidth();
			}
		};
		runOnUiThreadAndWait(measureTask);
		return measuredWidth;
	}

	/**
	 * Clears the shared static state. With the widths now zero, initMetrics must run again before
	 * new screens are built.
	 */
	public static void reset() {
		cancelled = false;
		waitingScreen = null;
		title = "";
		screenWidth = 0;
		screenHeight = 0;
		statusBarHeight = 0;
		navBarHeight = 0;
	}

	/**
	 * A 1x1 focusable view with id 5000 that holds focus when no registered view matches focusId;
	 * showScreen finds it by that id. Its left and right focus point back to itself.
	 */
	private View createFocusView() {
		TextView v = new TextView(App.getAppContext());
		v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		v.setVisibility(View.VISIBLE);
		v.setId(5000);
		v.setNextFocusUpId(0);
		v.setNextFocusDownId(0);
		v.setNextFocusLeftId(v.getId());
		v.setNextFocusRightId(v.getId());
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		focusId = 5000;
		return v;
	}

	private TextView createTextView(String text, int kind) {
		TextView tv = new TextView(App.getAppContext());
		tv.setTextColor(InputChecker.NAVY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputChecker.TEXT_SIZES[kind]);
		tv.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
		return tv;
	}

	/**
	 * Swaps this screen's root into the app root layout. It gives focus to the view registered
	 * under focusId if there is one, and otherwise to the 5000 view.
	 */
	private void showScreen() {
		Runnable showTask = new Runnable() {
			@Override
			public void run() {
				App.getRootLayout().removeAllViews();
				App.getRootLayout().addView(root);
				if (viewsById.containsKey(focusId)) {
					viewsById.get(focusId).requestFocusFromTouch();
				} else {
					View fv = App.getRootLayout().findViewById(5000);
					if (fv != null)
						fv.requestFocus();
				}
				if (animation != null)
					animation.start();
				((Activity) App.getAppContext()).getWindow().setSoftInputMode(131088);
			}
		};
		runOnUiThreadAndWait(showTask);
	}

	/**
	 * Single line, coloured by inRed as it stands when the label is created.
	 */
	private TextView createLabel(String text, int kind) {
		TextView tv = new TextView(App.getAppContext());
		tv.setSingleLine();
		tv.setTextColor(inRed ? Color.RED : InputChecker.NAVY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputChecker.TEXT_SIZES[kind]);
		tv.setText(text);
		return tv;
	}

	/**
	 * Stores this view's right and bottom edges for the next createRow call and appends it to
	 * views. For rawId other than -1 it stores the view under that id and gives it an Android id
	 * equal to the number of distinct ids so far, linking up and down focus in that order. For
	 * example, the third distinct id gets Android id 3, up 2 and down 4, while the first points up
	 * to itself. A repeated raw id replaces its map entry without raising the count.
	 */
	final int registerView(int rawId, View view, int x, int y) {
		float density = metrics.density;
		// Example: density 2.0, x = 10 and a view 300 px wide give rightEdge 320.
		rightEdge = (int) (x * density) + measureWidth(view);
		bottomEdge = (int) (y * density) + measureHeight(view);
		views.add(view);
		if (rawId != -1) {
			viewsById.put(rawId, view);
			int id = viewsById.keySet().size();
			view.setId(id);
			view.setNextFocusUpId(id == 1 ? 1 : id - 1);
			view.setNextFocusDownId(id + 1);
			view.setNextFocusLeftId(id);
			view.setNextFocusRightId(id);
		}
		// Pixel height divided by density, so callers get dp; for example, 120 px at density 2.0
		// returns 60.
		return (int) (measureHeight(view) / metrics.density);
	}

	/**
	 * Assembles root with the header at the top, the focus view, and a scroll view below the
	 * header that holds the body, with the footer appended as the body's last child.
	 */
	private void buildLayout() {
		Runnable buildTask = new Runnable() {
			@Override
			public void run() {
				root = new RelativeLayout(App.getAppContext());
				root.setLayoutParams(fillParams);
				root.setBackgroundColor(Color.WHITE);
				root.addView(header, topParams);
				root.addView(createFocusView());

				// More than the constructor's 5 px spacer means content was added, so a 20 px
				// bottom margin follows it.
				if (measureHeight(body) > 5)
					body.addView(createSpacer(20));
				// Example: content height 2000 and header 200 give topH 1800, while body 1000 plus
				// footer 300 give 1300, so a 500 px spacer keeps the footer at the bottom of the
				// view.
				int topH = getContentHeight() - measureHeight(header);
				int bodyH = measureHeight(body);
				int footerH = bodyH + measureHeight(footer);
				// Push the footer down to the bottom of the visible area
				if (topH > footerH) {
					body.addView(createSpacer(topH - footerH));
				}

				body.addView(footer);
				// The scroll view comes from a layout resource for its styling; removeAllViews
				// empties it so body is its only child.
				ScrollView scrollView = (ScrollView) ((Activity) App.getAppContext()).getLayoutInflater()
						.inflate(R.layout.waon_scroll_view_lightblue, null);
				scrollView.removeAllViews();
				scrollView.addView(body, fillParams);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fillParams);
				params.addRule(RelativeLayout.BELOW, header.getId());
				root.addView(scrollView, params);
			}
		};
		runOnUiThreadAndWait(buildTask);
	}

	/**
	 * Blocks the calling thread on this screen's monitor until finish, cancel or onKeySelect
	 * notifies it. finished is checked under the lock, so a finish made before this point skips
	 * the wait. When AppState is active it is paused around the wait and resumed afterwards.
	 */
	private void waitForInput() {
		try {
			if (AppState.isActive()) {
				AppState.pause();
				synchronized (this) {
					waitingScreen = this;
					if (!finished)
						wait();
					waitingScreen = null;
				}
				AppState.resume(App.getAppContext());
			} else {
				synchronized (this) {
					waitingScreen = this;
					if (!finished)
						wait();
					waitingScreen = null;
				}
			}

			// If the app was paused while this screen waited, the state is restored; when restore
			// fails, a message is shown and App.retry is called.
			if (App.paused) {
				App.paused = false;
				CardRequestService.resetTid();
				if (!AppState.restore(this)) {
					MessageDialog msg = new MessageDialog(17,
							AreaFileStore.getLabeledItem("MSG_KMMZ3P"));
					msg.execute();
					App.retry();
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during the wait ends the screen thread as a StopThreadException.
			throw new App.StopThreadException();
		}
	}

	/**
	 * Claims focus for the clicked view, then wakes the waiting thread with this raw id.
	 */
	private View.OnClickListener createClickListener(final int id) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.requestFocusFromTouch();
				onKeySelect(id);
			}
		};
	}

	/**
	 * Height is in pixels, not dp.
	 */
	private View createSpacer(int height) {
		View v = new FrameLayout(App.getAppContext());
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return v;
	}

	/**
	 * Converts dp to pixels and adds a vertical spacer for any gap below bottomEdge. If x lies
	 * right of the last view and y is not below it, the view continues the body's last row after a
	 * horizontal spacer; otherwise a new horizontal row starts with a left spacer for x. Example:
	 * density 2.0, rightEdge 320, bottomEdge 200, x 200 and y 80 give 400 > 320 and 160 <= 200, so
	 * the last row gets an 80 px spacer.
	 */
	final LinearLayout createRow(int x, int y) {
		float density = metrics.density;
		int displayX = (int) (x * density);
		int displayY = (int) (y * density);
		LinearLayout row;
		// Example: density 2.0, y = 100 and bottomEdge 150 add a 50 px gap before the row.
		if (displayY > bottomEdge) {
			body.addView(createSpacer(displayY - bottomEdge));
		}
		if (displayX > rightEdge && displayY <= bottomEdge) {
			// Continue on the last row, to the right of the previous view
			row = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
			FrameLayout spacer = new FrameLayout(App.getAppContext());
			spacer.setLayoutParams(new ViewGroup.LayoutParams(displayX - rightEdge,
					ViewGroup.LayoutParams.MATCH_PARENT));
			spacer.setMotionEventSplittingEnabled(false);
			row.addView(spacer);
		} else {
			row = new LinearLayout(App.getAppContext());
			row.setLayoutParams(fillParams);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setMotionEventSplittingEnabled(false);
			if (displayX != 0) {
				View spacer = new FrameLayout(App.getAppContext());
				spacer.setLayoutParams(new ViewGroup.LayoutParams(displayX,
						ViewGroup.LayoutParams.MATCH_PARENT));
				row.addView(spacer);
			}
			body.addView(row);
		}
		return row;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Pixels left for content after the status and navigation bars.
	 */
	private int getContentHeight() {
		return screenHeight - statusBarHeight - navBarHeight;
	}

	/**
	 * Both measure helpers re-measure the view with at most the content size, so its measured size
	 * changes as a side effect.
	 */
	private int measureHeight(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(getContentWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(getContentHeight(), View.MeasureSpec.AT_MOST));
		return v.getMeasuredHeight();
	}

	private int measureWidth(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(getContentWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(getContentHeight(), View.MeasureSpec.AT_MOST));
		return v.getMeasuredWidth();
	}

	private int getContentWidth() {
		return screenWidth;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) App.getAppContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(App.getRootLayout().getWindowToken(), 0);
	}

	private TextView getMeasureTextView() {
		if (measureView == null) {
			measureView = new TextView(App.getAppContext());
			measureView.setLayoutParams(wrapParams);
		}
		return measureView;
	}

	/**
	 * Does nothing when no screen is waiting. Otherwise it hides the keyboard, stores the raw id
	 * as focusId and wakes the thread, which then calls onSelect with that id.
	 */
	private void onKeySelect(final int id) {
		Logger.log("Disp.onKeySelect focus=" + id);
		if (waitingScreen == null)
			return;
		hideKeyboard();
		focusId = id;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Splits text at the last <red> or </red> tag. The part before the tag is split the same way
	 * first, and the rest uses the new colour. inRed persists across calls, so a red span that
	 * wraps onto the next line stays red.
	 */
	private LinearLayout addRichText(LinearLayout row, String text, int kind) {
		// A null row gives a new row, which is how addWrappedText calls it.
		if (row == null)
			row = new LinearLayout(App.getAppContext());
		// Example: "a<red>b</red>c" makes a navy "a", then a red "b", then a navy "c". The added 5
		// and 6 are the lengths of the two tags.
		if (text.contains("<red>")) {
			addRichText(row, text.substring(0, text.lastIndexOf("<red>")), kind);
			inRed = true;
			return addRichText(row, text.substring(text.lastIndexOf("<red>") + 5), kind);
		}
		if (text.contains("</red>")) {
			addRichText(row, text.substring(0, text.lastIndexOf("</red>")), kind);
			inRed = false;
			return addRichText(row, text.substring(text.lastIndexOf("</red>") + 6), kind);
		}
		row.addView(createLabel(text, kind));
		return row;
	}

	/**
	 * Back acts as soft key 1 when that key has a label, and as soft key 2 otherwise.
	 */
	public void onBackPressed() {
		Logger.log("onBackPressed");
		hideKeyboard();
		if (softKeyLabels[0].length() > 0) {
			onSoftKey1();
		} else {
			onSoftKey2();
		}
	}

	protected void setTitle(String newTitle) {
		title = newTitle;
	}

	/**
	 * Width in dp at text size index 0.
	 */
	public int getTextWidth(String text) {
		return measureTextDp(text, 0);
	}

	public int measureTextDp(String text, int kind) {
		return (int) (measureTextWidth(text, kind) / metrics.density);
	}

	/**
	 * Sets the static flag, so every screen's execute returns at once until reset, and wakes this
	 * screen's waiting thread.
	 */
	public void cancel() {
		cancelled = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * execute's loop sees finished after the wake and exits without calling onSelect.
	 */
	protected void finish() {
		finished = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Stops the animation and recycles each frame's bitmap. The BitmapDrawable cast holds for
	 * frames added by addAnimation.
	 */
	private void recycleFrames(AnimationDrawable anim) {
		if (anim != null) {
			if (anim.isRunning()) {
				anim.stop();
			}
			for (int i = 0; i < anim.getNumberOfFrames(); ++i) {
				Bitmap b = ((BitmapDrawable) anim.getFrame(i)).getBitmap();
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
		}
	}

	/**
	 * Recycles the previous animation, then builds a looping one that shows each frame for delay
	 * milliseconds. It is placed full width at y, centred, with its height scaled to the first
	 * frame; for example, width 1080 and a 400x300 frame give 810. showScreen starts it.
	 */
	protected int addAnimation(String[] paths, int delay, final int y) {
		recycleFrames(animation);
		animation = new AnimationDrawable();
		for (String path : paths) {
			animation.addFrame(new BitmapDrawable(App.getAppContext().getResources(), AreaFileStore
					.getBitmap(App.getAppContext(), path)), delay);
		}
		animation.setOneShot(false);
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(0, y);
				RelativeLayout r = new RelativeLayout(App.getAppContext());
				ImageView image = new ImageView(App.getAppContext());
				image.setImageDrawable(animation);
				image.setBackgroundColor(Color.rgb(124, 206, 245));

				Bitmap first = ((BitmapDrawable) animation.getFrame(0)).getBitmap();
				int width = getContentWidth();
				int height = width * first.getHeight() / first.getWidth();
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
				imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				r.addView(image, imageParams);
				row.addView(r, widthFillParams);
				lastHeight = registerView(-1, r, 0, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Adds the photo to the header, above the scroll area, but still calls registerView with x and
	 * y, so the edges used by the next row change. Width 1080 and a 640x480 photo give height 810.
	 */
	protected int addPhoto(String path, final int x, final int y) {
		final Bitmap photo = AreaFileStore.getBitmap(App.getAppContext(), path);
		final Runnable addTask = new Runnable() {
			@Override
			public void run() {
				ImageView view = new ImageView(App.getAppContext());
				view.setImageBitmap(photo);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = screenWidth;
				int height = width * photo.getHeight() / photo.getWidth();
				header.addView(view, new LinearLayout.LayoutParams(width, height));
				lastHeight = registerView(-1, view, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Renders text as HTML through createTextView at full row width.
	 */
	protected int addLabel(final String text, final int kind, final int x, final int y) {
		Runnable labelTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				TextView tv = createTextView(text, kind);
				row.addView(tv, widthFillParams);
				lastHeight = registerView(-1, tv, x, y);
			}
		};
		runOnUiThreadAndWait(labelTask);
		return lastHeight;
	}

	/**
	 * Wraps text at text size index 0.
	 */
	protected int addText(String text, final int x, final int y) {
		return addWrappedText(text, 0, x, y);
	}

	/**
	 * A path with this prefix is decoded as text and wrapped instead of being drawn as a bitmap;
	 * otherwise the image fills the width, with its height scaled to the bitmap.
	 */
	protected int addImage(String path, final int x, final int y) {
		if (path.startsWith("KDFS")) {
			return addText(AreaFileStore.getDecodedText(App.getAppContext(), path), x, y);
		}
		final Bitmap bitmap = AreaFileStore.getBitmap(App.getAppContext(), path);
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				ImageView view = new ImageView(App.getAppContext());
				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = screenWidth;
				int height = width * bitmap.getHeight() / bitmap.getWidth();
				row.addView(view, new LinearLayout.LayoutParams(width, height));
				lastHeight = registerView(-1, view, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Same as addImage except that the whole row is registered, so the edges come from the row and
	 * not from the image alone.
	 */
	protected int addImageGroup(String path, final int x, final int y) {
		if (path.startsWith("KDFS")) {
			return addText(AreaFileStore.getDecodedText(App.getAppContext(), path), x, y);
		}
		final Bitmap bitmap = AreaFileStore.getBitmap(App.getAppContext(), path);
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				ImageView view = new ImageView(App.getAppContext());
				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = screenWidth;
				int height = width * bitmap.getHeight() / bitmap.getWidth();
				row.addView(view, new LinearLayout.LayoutParams(width, height));
				lastHeight = registerView(-1, row, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * number chooses the keyboard. With 1 it takes digits, right aligned when secure is 0 and
	 * masked in monospace when secure is 1. With 2 it takes text as an email address when secure
	 * is 0 or as a password when secure is 1. With 4 it takes plain text, masked when secure is 1.
	 * Other values keep the default. width is in dp, and maxLength caps the length through a
	 * filter.
	 */
	protected int addEditText(final int id, final String initialText, final int secure,
			final int number, final int x, final int y, final int width, final int maxLength) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				EditText editText = new EditText(App.getAppContext());
				editText.setWidth((int) (width * metrics.density));
				editText.setTextColor(InputChecker.NAVY);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				editText.setText(initialText);
				editText.setSingleLine();
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
				if (number == 1) {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					if (secure == 0) {
						editText.setGravity(Gravity.RIGHT);
					} else if (secure == 1) {
						editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						editText.setTypeface(Typeface.MONOSPACE);
					}
				} else if (number == 2) {
					if (secure == 0) {
						editText.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					} else if (secure == 1) {
						editText.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				} else if (number == 4) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					if (secure == 1) {
						editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						editText.setTypeface(Typeface.MONOSPACE);
					}
				}
				row.addView(editText, wrapParams);
				lastHeight = registerView(id, editText, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * The text passes through defaultText to the UI task, and nothing changes when id is not
	 * registered as an EditText.
	 */
	protected void setEditText(final int id, String text) {
		defaultText = text;
		Runnable setTask = new Runnable() {
			@Override
			public void run() {
				if (viewsById.get(id) instanceof EditText)
					((EditText) viewsById.get(id)).setText(new String(defaultText));
			}
		};
		runOnUiThreadAndWait(setTask);
	}

	/**
	 * A left-aligned full-width button whose click wakes execute with id.
	 */
	protected int addTextButton(final int id, final String text, final int x, final int y) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				Button button = new Button(App.getAppContext());
				button.setText(text);
				button.setGravity(Gravity.LEFT);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setTextColor(InputChecker.NAVY);
				button.setOnClickListener(createClickListener(id));
				row.addView(button, widthFillParams);
				lastHeight = registerView(id, button, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Wraps text in blue underlined HTML, so any markup inside text is also interpreted; a click
	 * wakes execute with id.
	 */
	protected int addLinkButton(final int id, final String text, final int x, final int y) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				TextView textView = new TextView(App.getAppContext());
				textView.setText(HtmlCompat.fromHtml("<font color='blue'><u>" + text + "</u></font>",
						HtmlCompat.FROM_HTML_MODE_LEGACY));
				textView.setGravity(Gravity.LEFT);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				textView.setTextColor(InputChecker.NAVY);
				textView.setClickable(true);
				textView.setOnClickListener(createClickListener(id));
				row.addView(textView, widthFillParams);
				lastHeight = registerView(id, textView, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * All-false flags and eNum 0, so the spinner's listener changes nothing.
	 */
	protected int addChoiceList(int id, String[] labels, String[] values, int initial, int x, int y,
			int width) {
		return addChoiceListWithFlags(id, labels, values, initial, x, y, width,
				new boolean[labels.length], 0);
	}

	protected int addChoiceListWithFlags(int id, String[] labels, String[] values, int initial,
			int x, int y, int width, boolean[] eFlags, int eNum) {
		return addSpinner(id, labels, values, null, initial, x, y, width, eFlags, eNum);
	}

	/**
	 * SpinnerBuilder sets lastHeight on the UI thread before this returns it.
	 */
	protected int addSpinner(final int id, final String[] labels, final String[] values,
			final String[] dropdownLabels, final int initial, final int x, final int y,
			final int width, final boolean[] eFlags, final int eNum) {
		Runnable addTask = new SpinnerBuilder(this, x, y, labels, values, dropdownLabels, initial,
				eNum, eFlags, width, id);
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	protected int addLinkedSpinner(final int id, final String[] labels, final String[] values,
			final String[] dropdownLabels, final int initial, final int x, final int y,
			final int width, final boolean[] eFlags, final int eNum) {
		Runnable addTask = new LinkedSpinnerBuilder(this, eFlags, eNum, x, y, labels, values,
				dropdownLabels, initial, width, id);
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Centres a button half the content width wide in a row at x 0, with its label decoded from
	 * key. registerView still receives x.
	 */
	protected int addCenterButton(final int id, final String key, String value, String param,
			final int x, final int y) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(0, y);
				RelativeLayout r = new RelativeLayout(App.getAppContext());
				r.setMotionEventSplittingEnabled(false);
				Button button = new Button(App.getAppContext());
				button.setText(AreaFileStore.getDecodedText(App.getAppContext(), key));
				button.setTextColor(InputChecker.NAVY);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setGravity(Gravity.CENTER);
				button.setWidth(getContentWidth() / 2);
				button.setOnClickListener(createClickListener(id));
				r.addView(button, centerParams);
				row.addView(r, fillParams);
				lastHeight = registerView(id, button, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Centred at four fifths of the content width; for example, 1080 px gives 864.
	 */
	protected int addWideButton(final int id, final String text, final int y) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(0, y);
				RelativeLayout r = new RelativeLayout(App.getAppContext());
				Button button = new Button(App.getAppContext());
				button.setText(text);
				button.setTextColor(InputChecker.NAVY);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setGravity(Gravity.CENTER);
				button.setWidth(getContentWidth() * 4 / 5);
				button.setOnClickListener(createClickListener(id));
				r.addView(button, centerParams);
				row.addView(r, fillParams);
				lastHeight = registerView(id, button, 0, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Adds the button to the footer, so it sits below all body content. Registering at 0,0 resets
	 * rightEdge and bottomEdge to the button's own size.
	 */
	protected int addMenuButton(final int id, String key, String value, String param) {
		final String buttonText = AreaFileStore.getDecodedText(App.getAppContext(), key);
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				Button button = new Button(App.getAppContext());
				button.setText(buttonText);
				button.setTextColor(InputChecker.NAVY);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				button.setGravity(Gravity.LEFT);
				button.setOnClickListener(createClickListener(id));
				footer.addView(button, widthFillParams);
				lastHeight = registerView(id, button, 0, 0);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * Breaks text into lines no wider than maxWidth dp, measuring the growing line after each
	 * character. Colour tags are copied whole and left out of the measurement, and a newline
	 * forces a break. Each finished line goes through addRichText into a vertical column. Example:
	 * content width 360 dp and x 20 give maxWidth 332.
	 */
	protected int addWrappedText(final String text, final int kind, final int x, final int y) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				RelativeLayout r = new RelativeLayout(App.getAppContext());
				row.addView(r, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				LinearLayout column = new LinearLayout(App.getAppContext());
				column.setOrientation(LinearLayout.VERTICAL);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(wrapParams);
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				r.addView(column, textParams);

				int maxWidth = getContentWidthDp() - 8 - x;
				String line = new String();
				// Clearing it keeps colour from the previous block, although red still carries
				// across lines within this block.
				inRed = false;
				for (int n = 0; n < text.length(); ++n) {
					if (text.substring(n).startsWith("<red>")) {
						line += "<red>";
						// Together with the loop's own increment, this skips the rest of the
						// 5-character tag; the 5 below does the same for the 6-character tag.
						n += 4;
					} else if (text.substring(n).startsWith("</red>")) {
						line += "</red>";
						n += 5;
					} else {
						line += text.charAt(n);
					}
					// The character just added is the one that overflowed, so it begins the next
					// line.
					if (measureTextDp(line.replace("<red>", "").replace("</red>", ""), kind) > maxWidth
							|| text.charAt(n) == '\n') {
						// Punctuation must not start a line, so carry the preceding character with it
						if ("\uff64\u3001\u3002\uff9f\uff9e".contains(String.valueOf(text.charAt(n)))) {
							// When the character before is also in the set, the last two
							// characters move with it, and three come off the line.
							if ("\uff64\u3001\u3002\uff9f\uff9e".contains(String.valueOf(text.charAt(n - 1)))) {
								column.addView(addRichText(null, line.substring(0, line.length() - 3), kind),
										wrapParams);
								line = String.valueOf(text.charAt(n - 2)) + String.valueOf(text.charAt(n - 1))
										+ String.valueOf(text.charAt(n));
							} else {
								column.addView(addRichText(null, line.substring(0, line.length() - 2), kind),
										wrapParams);
								line = String.valueOf(text.charAt(n - 1)) + String.valueOf(text.charAt(n));
							}
						} else {
							// Normal break: the overflowing character starts the next line, and a
							// newline is dropped.
							column.addView(addRichText(null, line.substring(0, line.length() - 1), kind),
									wrapParams);
							line = text.charAt(n) != '\n' ? String.valueOf(text.charAt(n)) : "";
						}
					}
				}
				// Whatever is left becomes the final line, even when empty.
				column.addView(addRichText(null, line, kind), wrapParams);
				lastHeight = registerView(-1, column, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * A single-line label in a horizontal scroll box width dp wide. The text view is registered,
	 * so the edges follow the full text width and not the box.
	 */
	protected int addScrollableText(final String text, final int x, final int y, final int width) {
		Runnable addTask = new Runnable() {
			@Override
			public void run() {
				LinearLayout row = createRow(x, y);
				HorizontalScrollView scrollView = new HorizontalScrollView(App.getAppContext());
				scrollView.setLayoutParams(new ViewGroup.LayoutParams((int) (width * metrics.density),
						ViewGroup.LayoutParams.WRAP_CONTENT));
				TextView textView = createLabel(text, 0);
				scrollView.addView(textView, widthFillParams);
				row.addView(scrollView);
				lastHeight = registerView(-1, textView, x, y);
			}
		};
		runOnUiThreadAndWait(addTask);
		return lastHeight;
	}

	/**
	 * GONE also frees the view's space, and id must already be registered.
	 */
	protected void setVisible(final int id, final boolean visible) {
		Runnable setTask = new Runnable() {
			@Override
			public void run() {
				viewsById.get(id).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		};
		runOnUiThreadAndWait(setTask);
	}

	/**
	 * The first argument is used by soft key 1 and the second by soft key 2.
	 */
	protected void setSoftKeyLabels(String rightLabel, String leftLabel) {
		softKeyLabels[0] = rightLabel;
		softKeyLabels[1] = leftLabel;
	}

	public int getContentWidthDp() {
		return (int) (getContentWidth() / metrics.density);
	}

	/**
	 * Finishes or cancels only when the label equals one of two fixed strings; any other label
	 * does nothing.
	 */
	protected void onSoftKey1() {
		Logger.log("Disp.eventSoft1Key");
		if (waitingScreen == null)
			return;
		if (softKeyLabels[0].equals("\u623b\u308b"))
			finish();
		if (softKeyLabels[0].equals("\uff92\uff86\uff6d\uff70")) {
			cancel();
		}
	}

	/**
	 * Exits the app only for one fixed label.
	 */
	protected void onSoftKey2() {
		Logger.log("Disp.eventSoft2Key");
		if (waitingScreen == null)
			return;
		if (softKeyLabels[1].equals("\u7d42\u4e86"))
			App.exitApp();
	}

	/**
	 * Always returns 0, and returns at once if this screen is finished or any screen was
	 * cancelled. The layout is built once and shown again after each onSelect, which may change
	 * views, and clearViews runs once the loop ends.
	 */
	public int execute() {
		Logger.log("Disp.exe screen=" + screenName);
		if (finished || cancelled)
			return 0;

		buildLayout();
		do {
			showScreen();
			waitForInput();
			if (finished || cancelled)
				break;
			onSelect(focusId);
		} while (!finished && !cancelled);

		clearViews();
		return 0;
	}

	/**
	 * Called on the execute thread with the raw id of the clicked view, or with focusId unchanged
	 * if another wake happened.
	 */
	protected abstract void onSelect(int focusId);

	/**
	 * Reads an EditText's text or the selected SpinnerItem's value. For other view types inputText
	 * keeps the value from an earlier call.
	 */
	protected String getInputText(int id) {
		Runnable getTask = new Runnable() {
			@Override
			public void run() {
				if (viewsById.get(id) instanceof EditText) {
					inputText = ((EditText) viewsById.get(id)).getText().toString();
				} else if (viewsById.get(id) instanceof Spinner) {
					inputText = ((SpinnerItem) ((Spinner) viewsById.get(id)).getSelectedItem()).value;
				}
			}
		};
		runOnUiThreadAndWait(getTask);
		return new String(inputText);
	}

	/**
	 * The monitor is held from before the post until wait releases it, and the UI task must take
	 * that monitor to notify, so the notify cannot come before the wait. On the UI thread,
	 * runOnUiThread runs the task at once and the wait is skipped, since blocking there would stop
	 * the task from ever running.
	 */
	public static void runOnUiThreadAndWait(Runnable task) {
		final Object monitor = new Object();
		synchronized (monitor) {
			((Activity) App.getAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.run();
					synchronized (monitor) {
						monitor.notify();
					}
				}
			});
			// Only block when called from a background thread; the UI thread would deadlock
			if (((Activity) App.getAppContext()).getMainLooper().getThread() != Thread.currentThread()) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					throw new App.StopThreadException();
				}
			}
		}
	}
}
