/*
 * Shows a login screen for a given screen code, unless a session marker already exists. While a
 * first request runs, it plays the splash animation, then lays out code-specific images, a
 * password field, a visibility selector, optional balance lines and three menu buttons. On key 1,
 * onSelect sends a hash of the password and the local definition versions. On success it parses
 * user info into the static results, updates definitions, sets the server time, and runs an update
 * or downloads before it records the session. The session marker, results and access date are
 * static and shared by every instance.
 */
package app.area;

import android.content.Context;

import java.util.Hashtable;

import waon.app.App;
import waon.app.R;
import waon.app.TopScreen;
import app.charge.MemberScreen;

public class LoginDialog extends DisplayScreen {
	/**
	 * This is a session marker, not the typed password: the sentinel 00000000 means there is no
	 * session, and a successful login stores a timestamp here.
	 */
	private static String password = "00000000";
	/**
	 * Holds key/value pairs parsed from the server's user_inf, shared by all instances and emptied
	 * only by reset.
	 */
	private static Hashtable<String, String> results = new Hashtable<String, String>();
	private static String lastAccessDate = "00000000000000";
	private static AnimationScreen splash = null;
	
	public LoginDialog(String code) {
		super("Login" + code);
		// Stored first so that onSelect can route key 2 by this code.
		MemberScreen.currentCode = code;
		// When a session already exists, the dialog finishes without any request or layout.
		if (hasSession()) {
			finish();
		} else {
			splash = new AnimationScreen();
			String point0, point1;
			try {
				// The splash plays while the balance request blocks, and the finally block stops
				// its timer even if the request throws.
				splash.show(0);
				ViewSettings requestParams = new ViewSettings();
				requestParams.setVisible(true);
				requestParams.setConfirmed(false);
				int result = CardRequestService.executeSimpleCheck("32110", requestParams);
				// point0 is filled only in mode 02. A failed request nulls both values, which
				// later hides the balance lines.
				point0 = null;
				if (result == 0) {
					Hashtable<String, String> response = CardRequestService.getLastResponse();
					if ("02".equals(InputChecker.mode)) {
						point0 = response.get("dl_enable_point_0");
						TopScreen.setDisplayCode(point0);
					}
					point1 = response.get("dl_enable_point_1");
				} else {
					if ("02".equals(InputChecker.mode)) {
						TopScreen.setDisplayCode("-");
					}
					point0 = null;
					point1 = null;
				}
			} finally {
				splash.stopTimer();
			}
			// y adds up the values the add calls return and gives each next element its vertical
			// position. Codes not listed get no header photo or image.
			int y = 0;
			String imageCode = "";
			if (code.equals("KMGZ04")) {
				y += addPhoto("KDFBZ3", 0, 0);
				imageCode = "KDFSZR";
			} else if (code.equals("KMGZ05")) {
				y += addPhoto("KDFBZ4", 0, 0);
				imageCode = "KDFSZM";
			} else if (code.equals("KMGZ07")) {
				y += addPhoto("KDFBZ5", 0, 0);
				imageCode = "KDFSZN";
			} else if (code.equals("KMGZ12")) {
				y += addPhoto("KDFBZ7", 0, 0);
				imageCode = "KDFSZO";
			} else if (code.equals("KNG001")) {
				y += addPhoto("KDFBZ8", 0, 0);
				imageCode = "KDFSZP";
			} else if (code.equals("KNG002")) {
				y += addPhoto("KDFBZ9", 0, 0);
				imageCode = "KDFSZQ";
			} else if (code.equals("KMG410")) {
				y += addPhoto("KDFBZ4", 0, 0);
				imageCode = "KDFSZS";
			}
			if (imageCode.length() > 0) {
				y += addImage(imageCode, 0, y);
			}
			// The left offset is a quarter of the width left after 120, for example (360 - 120) /
			// 4 = 60.
			y += addText("[ﾊﾟｽﾜｰﾄﾞ]", (getContentWidthDp() - 120) / 4, y);
			// Field id 3 is read and cleared in onSelect and gets focus below. Its maximum length
			// comes from a definition item.
			y += addEditText(3, "", 1, 2, (getContentWidthDp() - 120) / 4, y, 200, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
			String[] labels = {App.getAppContext().getString(R.string.hide_password), App.getAppContext().getString(R.string.show_password)};
			String[] values = {"0", "1"};
			boolean[] flags = {true};
			y += addLinkedSpinner(4, labels, values, null, 1, (getContentWidthDp() - 120) / 4, y, 200, flags, 1);
			// Mode 02 needs both values and mode 03 needs only point1. saveAccessDate runs
			// whenever these lines are shown.
			if ("02".equals(InputChecker.mode) && point1 != null && point0 != null) {
				saveAccessDate();
				y += addImage("KDFSX1", 0, y);
				y += addText(InputChecker.formatThousands(point1).concat("WAON"), 0, y);
				y += addImage("KDFSX2", 0, y);
				y += addText(InputChecker.formatThousands(point0).concat("ﾎﾟｲﾝﾄ"), 0, y);
				if (AreaFileStore.hasEntry("KDFS8B")) {
					y += addImage("KDFS8B", 0, y);
				}
			}
			if ("03".equals(InputChecker.mode) && point1 != null) {
				saveAccessDate();
				y += addImage("KDFSX1", 0, y);
				y += addText(InputChecker.formatThousands(point1).concat("WAON"), 0, y);
			}
			// Button ids 1, 2 and 0 match the keys handled in onSelect.
			addMenuButton(1, "KDFMZ0", "KDFMZ1", "");
			addMenuButton(2, "KDFMZ3", "KDFMZ4", "");
			addMenuButton(0, "KDFM0I", "KDFM0J", "");
			focusId = 3;
			setSoftKeyLabels("戻る", "");
		}
	}
	
	/**
	 * Restores the no-session sentinel and empties results. lastAccessDate keeps its value.
	 */
	public static void reset() {
		password = "00000000";
		results.clear();
	}
	
	public static boolean hasSession() {
		return !(password.equals("00000000"));
	}
	
	/**
	 * A missing key makes get return null and toString throw, and the catch turns that into an
	 * empty string.
	 */
	public static String getResult(String name) {
		String result = "";
		try {
			result = results.get(name).toString();
		} catch (Exception e) {
		}
		return result;
	}
	
	public static void clearPassword() {
		password = "00000000";
	}
	
	/**
	 * Records the current timestamp as the last success, clears the notice flag and sets the
	 * failure date back to zeros.
	 */
	public static void saveAccessDate() {
		lastAccessDate = InputChecker.currentTimestamp(1);
		AreaFileStore.setWorkAreaItem(App.getAppContext(), "CNT_WAON_NOTICE_FLG", "0", 1);
		AreaFileStore.setWorkAreaItem(App.getAppContext(), "CNT_ACCSESS_SUCCESS_DATE", lastAccessDate, 14);
		AreaFileStore.setWorkAreaItem(App.getAppContext(), "CNT_ACCSESS_FAIL_DATE", "00000000000000", 14);
	}
	
	public static void putResult(String key, String value) {
		results.put(key, value);
	}
	
	/**
	 * Reads the text between the first and last double quote (char 34). For x="A=1;B=2" it stores
	 * A=1 and B=2. It returns false for an empty quoted part, a null input or fewer than two
	 * quotes, because substring then throws.
	 */
	public static boolean parseResultCookie(String userInf) {
		try {
			// Parse the quoted part as "key=value;key=value;..."
			String quoted = userInf.substring(userInf.indexOf(34) + 1, userInf.lastIndexOf(34));
			int quotedLength = quoted.length();
			if (quotedLength == 0) {
				return false;
			}
			int p0 = 0, p1 = 0, p2 = 0;
			while (p0 < quotedLength) {
				p1 = quoted.indexOf(";", p0);
				if (p1 == -1) {
					p1 = quotedLength;
				}
				p2 = quoted.indexOf("=", p0);
				// A segment whose first = lies past its ; is skipped, as is one with no =. A
				// segment such as A= stores an empty value.
				if (p2 != -1 && p2 < p1) {
					putResult(quoted.substring(p0, p2), quoted.substring(p2 + 1, p1));
				}
				// Steps past the ; to the next segment. When no ; remains, p0 passes the end and
				// the loop stops.
				p0 = p1 + 1;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	@Override
	public void onSelect(int key) {
		Context context = App.getAppContext();
		if (key == 1) {
			// This local shadows the static session field, which is why the field is qualified by
			// class name below. The input is cleared at once, whether or not the check passes.
			String password = getInputText(3);
			setEditText(3, "");
			if (InputChecker.checkPassword(password)) {
				ViewSettings requestParams = new ViewSettings();
				// Only the SHA-1 hex digest of the password is sent, together with the local
				// versions of definition sets 0 to 6.
				requestParams.putValue("pwd", InputChecker.sha1Hex(password));
				requestParams.putValue("ini_ver", AreaFileStore.getDefinitionVersion(context, 0));
				requestParams.putValue("image_ver1", AreaFileStore.getDefinitionVersion(context, 1));
				requestParams.putValue("image_ver2", AreaFileStore.getDefinitionVersion(context, 2));
				requestParams.putValue("image_ver3", AreaFileStore.getDefinitionVersion(context, 3));
				requestParams.putValue("image_ver4", AreaFileStore.getDefinitionVersion(context, 4));
				requestParams.putValue("image_ver5", AreaFileStore.getDefinitionVersion(context, 5));
				requestParams.putValue("image_ver6", AreaFileStore.getDefinitionVersion(context, 6));
				requestParams.setPosition(0);
				requestParams.setVisible(true);
				requestParams.setConfirmed(true);
				int result = CardRequestService.executeWithCheck("23110", requestParams);
				// Result 0 continues and -1 cancels the dialog. Any other result leaves the dialog
				// open for another try.
				if (result == 0) {
					Hashtable<String, String> response = CardRequestService.getLastResponse();
					int i;
					String userInf = response.get("user_inf");
					String softVerResult = response.get("soft_ver_result");
					String iniFileInf = response.get("ini_file_inf");
					String[] urls = new String[5];
					for (i = 0; i < 5; i++) {
						urls[i] = response.get("image" + (i + 1) + "_dl_url");
					}
					// Each failure shows the same message and returns before the session marker is
					// set.
					if (softVerResult == null) {
						new MessageDialog(10, AreaFileStore.getLabeledItem("MSG_KMMZ33")).execute();
						return;
					}
					// This must run before getResult below, because results is filled only here.
					if (!parseResultCookie(userInf)) {
						new MessageDialog(10, AreaFileStore.getLabeledItem("MSG_KMMZ33")).execute();
						return;
					}
					if (iniFileInf != null) {
						if (!AreaFileStore.updateDefinitions(context, iniFileInf)) {
							new MessageDialog(10, AreaFileStore.getLabeledItem("MSG_KMMZ33")).execute();
							return;
						}
					}
					// Integer division by 1000 turns 123456789 into 123456.
					InputChecker.setServerTime(String.valueOf(Long.parseLong(getResult("SRV_SYSTEM_TIME")) / 1000L));
					// With the update flag on, the update runs and no session is recorded.
					// Otherwise every download must succeed before the session starts.
					if (VersionUpdate.isFlagOn(softVerResult)) {
						VersionUpdate.runUpdate();
						return;
					} else {
						if (!VersionUpdate.applyAll(urls, true)) {
							return;
						}
					}
					setEditText(3, "");
					LoginDialog.password = InputChecker.currentTimestamp(0);
					finish();
				} else if (result == -1) {
					cancel();
				}
			}
		}
		if (key == 2) {
			// KNG001 and KNG002 open KMGC10, and any other saved code opens KMGC00.
			setTitle(MemberScreen.currentCode);
			setEditText(3, "");
			String code = MemberScreen.currentCode;
			if (code.equals("KNG001") || code.equals("KNG002")) {
				new MemberScreen("KMGC10").execute();
			} else {
				new MemberScreen("KMGC00").execute();
			}
		}
		if (key == 0) {
			finish();
		}
	}
}
