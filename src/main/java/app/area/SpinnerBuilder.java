/*
 * Builds a spinner on the UI thread for DisplayScreen.addSpinner and the choice list methods. It
 * places the spinner with createRow, registers it under id, and attaches a SpinnerSelectListener
 * that reads eFlags, one per item, and eNum, the number of views following the spinner that it
 * controls.
 */
package app.area;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import waon.app.App;

class SpinnerBuilder implements Runnable {
	final DisplayScreen screen;
	final int x;
	final int y;
	final String[] labels;
	final String[] values;
	final String[] dropdownLabels;
	final int initial;
	final int eNum;
	final boolean[] eFlags;
	final int width;
	final int id;

	SpinnerBuilder(DisplayScreen screen, int x, int y, String[] labels, String[] values,
			String[] dropdownLabels, int initial, int eNum, boolean[] eFlags, int width, int id) {
		this.screen = screen;
		this.x = x;
		this.y = y;
		this.labels = labels;
		this.values = values;
		this.dropdownLabels = dropdownLabels;
		this.initial = initial;
		this.eNum = eNum;
		this.eFlags = eFlags;
		this.width = width;
		this.id = id;
	}

	public void run() {
		LinearLayout row = screen.createRow(x, y);
		Spinner spinner = new Spinner(App.getAppContext());

		ArrayList<DisplayScreen.SpinnerItem> items = new ArrayList<>();
		for (int n = 0; n < labels.length; ++n) {
			String dropdownLabel = dropdownLabels != null ? dropdownLabels[n] : null;
			items.add(screen.new SpinnerItem(labels[n], values[n], dropdownLabel));
		}
		spinner.setAdapter(screen.new ItemAdapter(App.getAppContext(), items));
		// initial is 1-based, so 1 selects the first item.
		spinner.setSelection(initial - 1);
		spinner.setOnItemSelectedListener(new SpinnerSelectListener(this, spinner));
		row.addView(spinner, new ViewGroup.LayoutParams((int) (width * screen.metrics.density),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// addSpinner returns this height once the task is done.
		screen.lastHeight = screen.registerView(id, spinner, x, y);
	}
}
