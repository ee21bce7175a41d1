/*
 * On each selection, switches the input type of EditTexts registered before the spinner, using
 * email-address text when the selected value is "1" and password text otherwise. At most count
 * EditTexts are considered, nearest first, and each is changed only where its flag is true.
 */
package app.area;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

@SuppressWarnings("rawtypes")
class LinkedSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	final LinkedSpinnerBuilder builder;
	final Spinner spinner;

	LinkedSpinnerSelectListener(LinkedSpinnerBuilder builder, Spinner spinner) {
		this.builder = builder;
		this.spinner = spinner;
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// A count of 0 leaves every field unchanged.
		if (builder.count > 0) {
			int index = 0;
			// Leaves index one past the spinner's position in views, so index - 1 is the spinner
			// itself.
			while (builder.screen.views.get(index++) != spinner) {
			}
			// Walk back over the preceding edit fields and switch their input type
			int n = builder.count;
			int i = 1;
			while (index - i >= 0) {
				if (n <= 0) {
					return;
				}
				if (builder.screen.views.get(index - i) instanceof EditText) {
					// Flags are used in order from the nearest EditText outward, and n drops for
					// each EditText whether flagged or not. Example: with count 2, the nearest
					// uses flags[0] and the next flags[1], then the walk stops.
					if (builder.flags[builder.count - n--]) {
						EditText editText = (EditText) builder.screen.views.get(index - i);
						int start = editText.getSelectionStart();
						int end = editText.getSelectionEnd();
						String value = ((DisplayScreen.SpinnerItem) spinner.getItemAtPosition(position)).value;
						editText.setInputType("1".equals(value)
								? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
								: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						// Puts the cursor at the later of the saved selection ends after the type
						// change.
						editText.setSelection(Math.max(start, end));
					}
				}
				++i;
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
