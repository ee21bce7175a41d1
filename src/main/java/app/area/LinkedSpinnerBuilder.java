/*
 * Builds a spinner on the UI thread for DisplayScreen.addLinkedSpinner. It places the spinner with
 * createRow, registers it under id, and attaches a LinkedSpinnerSelectListener that reads this
 * builder's flags and count.
 */
package app.area;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import waon.app.App;

/**
 * Like SpinnerBuilder, but its listener switches the input types of preceding edit fields.
 */
class LinkedSpinnerBuilder implements Runnable {
	final DisplayScreen screen;
	final boolean[] flags;
	final int count;
	final int x;
	final int y;
	final String[] labels;
	final String[] values;
	final String[] dropdownLabels;
	final int selected;
	final int width;
	final int id;

	LinkedSpinnerBuilder(DisplayScreen screen, boolean[] eFlags, int eNum, int x, int y,
			String[] labels, String[] values, String[] dropdownLabels, int initial, int width, int id) {
		this.screen = screen;
		this.flags = eFlags;
		this.count = eNum;
		this.x = x;
		this.y = y;
		this.labels = labels;
		this.values = values;
		this.dropdownLabels = dropdownLabels;
		this.selected = initial;
		this.width = width;
		this.id = id;
	}

	public void run() {
		// flags must have exactly count entries; otherwise the screen thread is ended.
		if (flags.length != count) {
			throw new App.StopThreadException();
		}
		LinearLayout linearLayout = screen.createRow(x, y);
		Spinner spinner = new Spinner(App.getAppContext());

		ArrayList<DisplayScreen.SpinnerItem> items = new ArrayList<>();
		for (int n = 0; n < labels.length; ++n) {
			String dropdownLabel = dropdownLabels != null ? dropdownLabels[n] : null;
			// SpinnerItem and ItemAdapter are inner classes, so they are created through the
			// screen instance.
			items.add(screen.new SpinnerItem(labels[n], values[n], dropdownLabel));
		}
		spinner.setAdapter(screen.new ItemAdapter(App.getAppContext(), items));
		// initial is 1-based, so 1 selects the first item.
		spinner.setSelection(selected - 1);
		spinner.setOnItemSelectedListener(new LinkedSpinnerSelectListener(this, spinner));
		linearLayout.addView(spinner, new ViewGroup.LayoutParams((int) (width * screen.metrics.density),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// addLinkedSpinner returns this height once the task is done.
		screen.lastHeight = screen.registerView(id, spinner, x, y);
	}
}
