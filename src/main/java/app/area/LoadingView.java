/*
 * Builds a loading screen from the "KDFE0014" image record and makes it the only content of the
 * app's root layout. The constructor decodes the bitmap on the calling thread and builds the views
 * through DisplayScreen.runOnUiThreadAndWait. show() then wraps that layout in a full-screen
 * light-blue container and swaps it in, so construct the view before calling show().
 */
package app.area;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import waon.app.App;

public class LoadingView {
	
	private static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private LinearLayout layout;

	public LoadingView() {
		// The image is decoded before any UI work is posted, so the runnable only creates views.
		final Bitmap bitmap = AreaFileStore.getBitmap(App.getAppContext(), "KDFE0014");
		DisplayScreen.runOnUiThreadAndWait(new Runnable() {
			@Override public void run() {
				layout = new LinearLayout(App.getAppContext());
				layout.setLayoutParams(new RelativeLayout.LayoutParams(fillParams));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				ImageView imageView = new ImageView(App.getAppContext());
				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int width = DisplayScreen.getScreenWidth();
				// Keeps the aspect ratio at full screen width, multiplying before dividing so the
				// integer math keeps precision: width 1080 with a 600x400 bitmap gives
				// 1080*400/600 = 720.
				int height = (width * bitmap.getHeight() / bitmap.getWidth());
				layout.addView(imageView, new LinearLayout.LayoutParams(width, height));
			}
		});
	}

	public void show() {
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
					// Clearing the root first makes this screen replace whatever was shown.
					App.getRootLayout().removeAllViews();
					App.getRootLayout().addView(relativeLayout);
				}
			});
		}
	}
}
