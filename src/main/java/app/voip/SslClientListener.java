package app.voip;

/**
 * What an SslThread reports to the app, each call with the connection's id.
 */
public interface SslClientListener {

	void onConnected(int id, String ip, int port);

	/**
	 * bError is false both when the peer closes and after close().
	 */
	void onClosed(int id, boolean bError);

	void onData(int id, byte[] data, int length);

	void onError(int id, String message, boolean b);
}
