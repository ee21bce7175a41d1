package app.area;

import com.felicanetworks.mfc.FSC;

import waon.app.App;

/**
 * Runs the server-driven chip session at a url through the FSC service and reports to its
 * Callback2: notifyStatus when the session finished, notifyDetail with the error id otherwise.
 * Only a session that cannot start reports synchronously inside call(), with status 35981373.
 */
public class WebServiceCall {

	public static final int STATUS_NOT_STARTED = 35981373;
	public static final int STATUS_FAILED = 1;

	private final Callback2 callback;

	public WebServiceCall(Callback2 callback) {
		this.callback = callback;
	}

	public void call(String url, byte[] expectInfo) {
		FSC fsc = App.getFscService();
		if (fsc == null || url == null) {
			callback.notifyDetail(url, STATUS_NOT_STARTED, null, FSC.ERROR_SESSION);
			return;
		}
		fsc.setFSCEventListener(new FSC.FSCEventListener() {
			@Override
			public void finished(int status) {
				callback.notifyStatus(url, status);
			}

			@Override
			public void errorOccurred(int id, String message) {
				callback.notifyDetail(url, STATUS_FAILED, message, id);
			}
		});
		fsc.start(url, expectInfo);
	}
}
