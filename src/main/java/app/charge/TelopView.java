package app.charge;

import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls in from the right and out to the left, over and over.
 * The speed rate is in pixels per second divided by ten (CAMPAIGN_TELOP_SPEED).
 */
public class TelopView extends TextView {

	private final Scroller scroller;
	private int speedRate = 1;
	private boolean scrolling = false;

	public TelopView(Context context) {
		super(context);
		setSingleLine(true);
		setHorizontallyScrolling(true);
		scroller = new Scroller(context, new LinearInterpolator());
		setScroller(scroller);
	}

	public void setSpeedRate(int rate) {
		speedRate = Math.max(1, rate);
	}

	public void startScroll() {
		int width = Math.max(getWidth(), getMinWidth());
		int distance = (int) getPaint().measureText(getText().toString()) + width;
		scroller.startScroll(-width, 0, distance, 0, distance * 100 / speedRate);
		scrolling = true;
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scrolling && scroller.isFinished() && getText().length() != 0) {
			startScroll();
		}
	}
}
