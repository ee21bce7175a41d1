/*
 * When the selection changes, shows or hides the eNum views registered right after the spinner
 * according to eFlags for the chosen position. It then rewires up and down focus so focus skips
 * hidden fields, and re-runs the listeners of any spinners among those views so their own
 * dependents match.
 */
package app.area;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	final SpinnerBuilder builder;
	final Spinner spinner;

	SpinnerSelectListener(SpinnerBuilder builder, Spinner spinner) {
		this.builder = builder;
		this.spinner = spinner;
	}

	@SuppressWarnings("rawtypes")
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (builder.eNum > 0) {
			int index = 0;
			// Leaves index at the first view after the spinner, that is, the first dependent.
			while (builder.screen.views.get(index++) != spinner) {
			}
			// Show or hide the views that depend on this spinner
			for (int n = 0; n < builder.eNum; ++n) {
				builder.screen.views.get(index + n).setVisibility(
						builder.eFlags[position] ? View.VISIBLE : View.INVISIBLE);
			}
			// When hidden, the spinner links straight to the first view with an id after its
			// dependents.
			if (!builder.eFlags[position]) {
				View v1 = spinner;
				for (int n = index + builder.eNum; n < builder.screen.views.size(); ++n) {
					if (builder.screen.viewsById.containsValue(builder.screen.views.get(n))) {
						View v2 = builder.screen.views.get(n);
						v1.setNextFocusDownId(v2.getId());
						v2.setNextFocusUpId(v1.getId());
						break;
					}
				}
			} else {
				View v1 = spinner;
				// When shown, each view with an id from index through index + eNum is chained in
				// turn, and the next one after that is linked last before the loop stops. Example:
				// index 4 and eNum 2 chain views 4, 5 and 6, then link 6 to the next view with an
				// id.
				for (int n = index; n < builder.screen.views.size(); ++n) {
					if (builder.screen.viewsById.containsValue(builder.screen.views.get(n))) {
						View v2 = builder.screen.views.get(n);
						v1.setNextFocusDownId(v2.getId());
						v2.setNextFocusUpId(v1.getId());
						if (n <= index + builder.eNum) {
							v1 = v2;
						} else {
							break;
						}
					}
				}
			}
			// Passing null for the parent and view works with the listeners in this document,
			// since they do not read those arguments.
			if (builder.eFlags[position]) {
				for (int n = 0; n < builder.eNum; ++n) {
					if (builder.screen.views.get(index + n) instanceof Spinner) {
						Spinner spinner1 = (Spinner) builder.screen.views.get(index + n);
						spinner1.getOnItemSelectedListener().onItemSelected(null, null,
								spinner1.getSelectedItemPosition(), 0);
					}
				}
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
