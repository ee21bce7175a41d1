/*
 * Shows a dialog whose layout depends on type. Type 100 shows an image chosen from code, with a
 * bottom button that either cancels or exits the app and, for one code, a charge button. Every
 * other type renders code as text with one or two buttons, and records a yes/no choice in
 * answered. The static message names a photo drawn on top of either layout.
 */
package app.area;

import waon.app.App;
import app.charge.ChargeScreen;

public class MessageDialog extends DisplayScreen {
	/**
	 * Static, so it stays in effect for later dialogs until reset clears it.
	 */
	public static String message = "";
	private int type;
	/**
	 * Set by key 1 and cleared by key 2 just before the dialog finishes.
	 */
	public boolean answered = false;
	private boolean retryEnabled = true;
	
	public MessageDialog(int type, String code) {
		super("Dialog" + code);
		this.type = type;
		switch (type) {
		case 100:
			String imageCode = "";
			boolean chargeButton = false;
			// Each matching test overwrites imageCode, and no match leaves it empty. Only KMG802
			// adds the charge button.
			if (code == "KMG802") {
				imageCode = "KDFS82";
				chargeButton = true;
			}
			if (code == "KMG202") {
				imageCode = "KDFS22";
			}
			if (code == "KMG506") {
				imageCode = "KDFS56";
			}
			if (code == "KMG511") {
				imageCode = "KDFS5B";
			}
			if (code == "KMG512") {
				imageCode = "KDFS5D";
			}
			if (code == "KMG525") {
				imageCode = "KDFS56";
			}
			if (code == "KMG602") {
				imageCode = "KDFS62";
			}
			if (code == "KMGA02") {
				imageCode = "KDFSA2";
			}
			if (code == "KMG903") {
				imageCode = "KDFS93";
			}
			if (code == "KMGB02") {
				imageCode = "KDFSB2";
			}
			if (code == "KMGB12") {
				imageCode = "KDFSBC";
			}
			if (code == "KMGC02" || code == "KMGC12") {
				imageCode = "KDFSC2";
			}
			if (code == "KMG712") {
				imageCode = "KDFS7C";
			}
			if (code == "KMG721") {
				imageCode = "KDFS7L";
			}
			if (code == "KMG402") {
				imageCode = "KDFS42";
			}
			// These codes turn the bottom button into an exit, so key 0 quits the app instead of
			// cancelling.
			if (code == "KMG101") {
				retryEnabled = false;
				imageCode = "KDFS11";
			}
			if (code == "KMG101_CANCEL") {
				retryEnabled = false;
				imageCode = "KDFSZ7";
			}
			if (code == "KMGW01") {
				imageCode = "KDFSW2";
			} else if (code == "KMGL02") {
				imageCode = "KDFSL2";
			}
			int y = 0;
			if (message.length() > 0) {
				y += addPhoto(message, 0, y);
			}
			addImage(imageCode, 0, y);
			if (!chargeButton) {
				focusId = 0;
			} else {
				addMenuButton(1, "KDFM89", "KDFM8A", "");
				focusId = 1;
			}
			if (retryEnabled) {
				addMenuButton(0, "KDFM00", "KDFM01", "");
				setSoftKeyLabels("ﾒﾆｭｰ", "");
			} else {
				addMenuButton(0, "KDFM0L", "KDFM0M", "");
				setSoftKeyLabels("", "終了");
			}
			break;
		default:
			focusId = 1;
			setSoftKeyLabels("", "");
			int w = getContentWidthDp() / 2;
			String html = "";
			// y was declared in the case 100 branch. Switch cases share one scope, so it is reused
			// here.
			y = 0;
			if (message.length() > 0) {
				y += addPhoto(message, 0, y);
			}
			// Split the text at literal "\n" markers into CRLF line breaks
			int p0 = 0;
			int p1 = 0;
			int textLength = code.length();
			// For A\nB written with a literal backslash-n, the first pass appends A and moves p0
			// past the two-character marker, and the second appends CRLF then B. A trailing marker
			// adds nothing, because p0 then reaches the end.
			while (p0 < textLength) {
				p1 = code.indexOf("\\n", p0);
				if (p0 > 0) {
					html += "\r\n";
				}
				if (p1 == -1) {
					html += code.substring(p0);
					break;
				}
				html += code.substring(p0, p1);
				p0 = p1 + 2;
			}
			y += addText(html, 0, y) + 25;
			// Type 2 gives keys 1 and 2, type 17 one wide key-1 button, and any other type a
			// single key-1 button.
			switch (type) {
			case 2:
				y += addCenterButton(1, "KDFCZ0", "KDFCZ1", "", w, y) + 25;
				addCenterButton(2, "KDFCZ3", "KDFCZ4", "", w, y);
				break;
			case 17:
				addWideButton(1, "再起動", y);
				break;
			default:
				addCenterButton(1, "KDFCZ0", "KDFCZ1", "", w, y);
				break;
			}
			break;
		}
	}
	
	public static void reset() {
		message = "";
	}
	
	@Override
	public void onSelect(int key) {
		if (type == 100) {
			if (key == 0) {
				if (retryEnabled) {
					super.cancel();
				} else {
					App.exitApp();
				}
			}
			if (key == 1) {
				new ChargeScreen("KMGA00").execute();
				// Static, so every later dialog shows this photo on top until reset.
				message = "KDFBZ5";
			}
		} else {
			// Every key finishes the dialog, and keys other than 1 and 2 leave answered as it was.
			if (key == 1) {
				answered = true;
			}
			if (key == 2) {
				answered = false;
			}
			finish();
		}
	}
}
