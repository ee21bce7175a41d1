package app.area;

/**
 * Reports an overall status with a result code, and per-block details with a total.
 */
public interface Callback2 {

	void notifyStatus(String message, int result);

	void notifyDetail(String dataKey, int blockNumber, String message, int total);
}
