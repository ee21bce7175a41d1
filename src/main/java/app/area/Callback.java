package app.area;

/**
 * Told when a request's reply has arrived and is kept (CardRequestService.getLastResponse).
 */
public interface Callback {

	void onComplete();
}
