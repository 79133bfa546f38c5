package app.socket;

/**
 * Told when an SslThread is done with its id.
 */
public interface SslCloseListener {

	/**
	 * In the tests this comes after onClosed or onError.
	 */
	void onClosed(int id);
}
