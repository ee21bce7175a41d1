/*
 * Builds a splash screen showing the launcher foreground image and makes it the only content of
 * the app's root layout. The constructor builds the views through
 * DisplayScreen.runOnUiThreadAndWait; show() then wraps them in a full-screen light-blue
 * container, so construct the view before calling show().
 */
package app.area;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import waon.app.App;
import waon.app.R;

public class SplashView {
	
	private static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private LinearLayout layout;

	public SplashView() {
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override public void run() {
				layout = new LinearLayout(App.getAppContext());
				layout.setLayoutParams(new RelativeLayout.LayoutParams(fillParams));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				ImageView imageView = new ImageView(App.getAppContext());
				imageView.setImageResource(R.mipmap.ic_launcher_foreground);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = DisplayScreen.getScreenWidth();
				float scale = 1.35f;
				// Both layout dimensions use this value, so the image is a square: width 1080 /
				// 1.35 gives 800 by 800.
				int height = (int) (width / scale);
				layout.addView(imageView, new LinearLayout.LayoutParams(height, height));
			}
		});
	}

	public void show() {
		// Serializes concurrent show() calls on the same instance.
		synchronized (this) {
			DisplayScreen.runOnUiThreadAndWait(new Runnable() {
				@Override public void run() {
					((Activity)App.getAppContext()).getWindow().setSoftInputMode(
			                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
			                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					RelativeLayout relativeLayout = new RelativeLayout(App.getAppContext());
					relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(fillParams));
					relativeLayout.setBackgroundColor(Color.rgb(124, 206, 245));
					relativeLayout.addView(layout);
					// Clearing the root first makes the splash replace whatever was shown.
					App.getRootLayout().removeAllViews();
					App.getRootLayout().addView(relativeLayout);
				}
			});
		}
	}
}
