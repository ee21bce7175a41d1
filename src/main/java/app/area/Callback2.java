package app.area;

/**
 * Reports an overall status, and failure details with an error id.
 */
public interface Callback2 {

	void notifyStatus(String url, int status);

	void notifyDetail(String url, int status, String message, int errorId);
}
