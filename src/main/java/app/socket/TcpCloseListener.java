package app.socket;

/**
 * Told when a TcpThread is done with its id.
 */
public interface TcpCloseListener {

	/**
	 * This also follows onError when the connect is refused.
	 */
	void onClosed(int id);
}
