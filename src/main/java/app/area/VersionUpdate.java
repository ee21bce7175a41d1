/*
 * Shows an update screen and provides static helpers that download definition data for five module
 * ids, validate it, and store it through AreaFileStore. For each module whose definition version
 * changed, the bitmaps on TopScreen are reloaded. applyAll drives the per-module work through
 * applyValue and reports failures with MessageDialog.
 */
package app.area;

import waon.app.App;
import waon.app.TopScreen;

public class VersionUpdate extends DisplayScreen {

	private static final int[] moduleIds = new int[] {1,2,3,4,5};
	private static final String errorMessage = AreaFileStore.getLabeledItem("MSG_KMMZ2T");
	private static final String formatErrorMessage = AreaFileStore.getLabeledItem("MSG_KMMZ3M");

	private VersionUpdate()
	{
		super("VerUp");

		int top = 0;
		top += addImage("KDFSZV",0,top);
		top += 50;
		addCenterButton(1, "KDFCZ6", "KDFCZ7", "",getContentWidthDp() / 2, top);

		addMenuButton(0, "KDFM0L", "KDFM0M", "");
		focusId = 1;

		setSoftKeyLabels("", "終了");
	}

	// Normalizes the flag to two characters before comparing it with "01".
	public static boolean isFlagOn(String flag)
	{
		// Keeps the last two characters after left-padding with zeros: "1" becomes
		// "001".substring(1) = "01" (on), "101" becomes "00101".substring(3) = "01", and ""
		// becomes "00".
		if(flag.length() != 2) flag = ("00" + flag).substring(flag.length());
		return flag.equals("01");
	}

	/**
	 * A null or blank url counts as success and leaves the stored data untouched; any download
	 * error, empty body, invalid file or exception shows a dialog and returns false.
	 */
	public static boolean applyValue(int moduleId, String url)
	{
		if(url == null) return true;

		try {
			if (url.trim().length() > 0) {
				byte[] data = CardRequestService.fetchRawBytes(url);
				int errorCode = CardRequestService.lastErrorCode;
				if (errorCode != 0) {
					// Cleared first so a null after setErrorFromReturnCode means no message was
					// set, which is then shown as empty dialog text.
					CardRequestService.errorMessage = null;
					CardRequestService.setErrorFromReturnCode(errorCode);
					if (CardRequestService.errorMessage == null) {
						CardRequestService.errorMessage = "";
					}

					new MessageDialog(10, CardRequestService.errorMessage).execute();
					return false;
				}

				if (data == null){
					new MessageDialog(10, errorMessage).execute();
					return false;
				}else if (data.length <= 0){
					new MessageDialog(10, errorMessage).execute();
					return false;
				}else{
					if(AreaFileStore.isValidFile(data) == false){
						new MessageDialog(10, formatErrorMessage).execute();
						return false;
					}

					AreaFileStore.writeFileData(App.getAppContext(), moduleId, data);
				}
			}

			return true;
		}catch (Exception e) {
			new MessageDialog(10, errorMessage).execute();
			return false;
		}
	}

	public static boolean applyAll(String[] urls, boolean showAnimation)
	{
		AnimationScreen animationScreen = null;
		try {
			// urls must line up one-to-one with the five module ids.
			if (moduleIds.length != urls.length) {
				new MessageDialog(10, errorMessage).execute();
				return false;
			}

			if (showAnimation) {
				for (int i = 0; i < moduleIds.length; i++) {
					String url = urls[i];
					if (url != null && url.length() > 0) {
						animationScreen = new AnimationScreen();
						animationScreen.show(0);
						break;
					}
				}
			}

			for (int i = 0; i < moduleIds.length; i++) {
				String ver1 = AreaFileStore.getDefinitionVersion(App.getAppContext(), moduleIds[i]);

				// Stops at the first failing module, and modules processed before it stay written.
				if (!applyValue(moduleIds[i], urls[i]))
					return false;

				String ver2 = AreaFileStore.getDefinitionVersion(App.getAppContext(), moduleIds[i]);
				if (!ver1.equals(ver2)) {
					if (TopScreen.instance != null)
						TopScreen.instance.loadBitmapSet(moduleIds[i]);
				}
			}

			return true;
		}catch(Exception e){
			return false;
		}finally{
			if(animationScreen != null) animationScreen.stopTimer();
		}
	}

	/**
	 * Always returns false after the screen's execute call returns.
	 */
	public static boolean runUpdate()
	{
		VersionUpdate displayScreen = new VersionUpdate();
		displayScreen.execute();
		System.gc();

		return false;
	}

	@Override
	public void onSelect(int actionId)
	{
		if (actionId == 1) App.launchIntent(2, null);
		if (actionId == 0) App.exitApp();
	}
}
