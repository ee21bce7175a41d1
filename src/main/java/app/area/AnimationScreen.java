/*
 * Plays screen-filling frame animations built from stored bitmaps inside a RelativeLayout that
 * replaces the app's root content. show loads the frames for a mode and then starts them. Mode 0
 * loops one of four randomly chosen sequences, while mode 2 plays one sequence and then a Timer
 * swaps in a second, looping sequence. Every view step goes through runOnUiThreadAndWait, so
 * callers may run on another thread and block until each step finishes. Bitmaps from the previous
 * load are recycled before new ones are loaded.
 */
package app.area;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import waon.app.App;

public class AnimationScreen {
	/**
	 * Each load picks one of these at random, and that sequence's frames are named by the prefix
	 * plus a two-digit index.
	 */
	private static final String[] prefixes1 = {"KDFE30", "KDFE31", "KDFE32", "KDFE33"};
	private static int frameCount1 = 25;
	private static final String[] prefixes2 = {"KDFE20", "KDFE21"};
	private static int frameCount2 = 20;
	private static int frameCount3 = 10;
	private static Random random = new Random();
	/**
	 * The timer is static, so a switch scheduled by one instance can be cancelled by stopTimer on
	 * any instance whose mode is 2.
	 */
	private static Timer timer = null;
	private int mode;
	RelativeLayout layout = null;
	ImageView imageView = null;
	AnimationDrawable frames = null;
	AnimationDrawable secondFrames = null;
	
	/**
	 * Builds the container on the UI thread and waits, so layout exists before loadFrames or
	 * startAnimation use it.
	 */
	public AnimationScreen() {
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override public void run() {
				layout = new RelativeLayout(App.getAppContext());
				layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layout.setBackgroundColor(Color.rgb(124, 206, 245));
			}
		});
	}
	
	/**
	 * Stops the animation and recycles each frame's bitmap, skipping null or already recycled
	 * ones. Every frame must be a BitmapDrawable, which loadFrames ensures.
	 */
	private void recycleFrames(AnimationDrawable animation) {
		if (animation != null) {
			if (animation.isRunning()) {
				animation.stop();
			}
			for (int i = 0; i < animation.getNumberOfFrames(); i++) {
				Bitmap frame = ((BitmapDrawable)(animation.getFrame(i))).getBitmap();
				if (frame != null) {
					if (!frame.isRecycled()) {
						frame.recycle();
					}
				}
			}
		}
	}
	
	private void loadFrames(int mode) {
		// This runs before mode is updated, so it cancels a pending switch from an earlier mode-2
		// run before those frames are recycled below.
		stopTimer();
		this.mode = mode;
		// The shown image view leaves the layout before its frames are recycled.
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override public void run() {
				layout.removeView(imageView);
			}
		});
		recycleFrames(frames);
		frames = new AnimationDrawable();
		switch (mode) {
		case 0:
			int n = random.nextInt(prefixes1.length);
			for (int i = 0; i < frameCount1; i++) {
				// For example, n = 1 and i = 7 give KDFE3107. Each frame lasts 200 ms.
				String s = String.format(prefixes1[n] + "%02d", i);
				frames.addFrame(new BitmapDrawable(App.getAppContext().getResources(), AreaFileStore.getBitmap(App.getAppContext(), s)), 200);
			}
			frames.setOneShot(false);
			break;
		case 2:
			for (int i = 0; i < frameCount2; i++) {
				String s = String.format(prefixes2[0] + "%02d", i);
				frames.addFrame(new BitmapDrawable(App.getAppContext().getResources(), AreaFileStore.getBitmap(App.getAppContext(), s)), 200);
			}
			recycleFrames(secondFrames);
			secondFrames = new AnimationDrawable();
			for (int i = 0; i < frameCount3; i++) {
				String s = String.format(prefixes2[1] + "%02d", i);
				secondFrames.addFrame(new BitmapDrawable(App.getAppContext().getResources(), AreaFileStore.getBitmap(App.getAppContext(), s)), 200);
			}
			secondFrames.setOneShot(false);
			break;
		}
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override public void run() {
				imageView = new ImageView(App.getAppContext());
				imageView.setBackground(frames);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int w = DisplayScreen.getScreenWidth();
				Bitmap bmp = ((BitmapDrawable)(frames.getFrame(0))).getBitmap();
				// Height keeps the first frame's aspect ratio at full screen width. A 720-pixel
				// screen and a 480x320 bitmap give 720 * 320 / 480 = 480, with integer division
				// truncating.
				int h = w * bmp.getHeight() / bmp.getWidth();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(imageView, lp);
			}
		});
	}
	
	public void stopTimer() {
		// Only mode 2 schedules a timer, so in other modes the static timer is left untouched.
		if (mode == 2) {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
		}
	}
	
	public void startAnimation() {
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override public void run() {
				// Frames that are already running are left alone, so a repeated call does not
				// rebuild the root layout.
				if (!frames.isRunning()) {
					App.getRootLayout().removeAllViews();
					App.getRootLayout().addView(layout);
					frames.start();
					if (mode == 2) {
						// Switch to the looping second animation once the first one has played
						stopTimer();
						timer = new Timer();
						// The delay is (20 + 2) * 200 = 4400 ms: the 20 opening frames plus two
						// more frame periods. The task runs on the Timer thread, so it posts the
						// swap to the UI thread.
						timer.schedule(new TimerTask() {
							@Override public void run() {
								DisplayScreen.runOnUiThreadAndWait(new Runnable() {
									@Override public void run() {
										frames.stop();
										imageView.setBackground(secondFrames);
										secondFrames.start();
									}
								});
							}
						}, (frameCount2 + 2) * 200);
					}
				}
			}
		});
	}
	
	public void show(int mode) {
		// Loading must come first, because startAnimation starts whatever frames loadFrames last
		// built.
		loadFrames(mode);
		startAnimation();
	}
}
