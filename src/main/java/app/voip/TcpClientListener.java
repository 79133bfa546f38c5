package app.voip;

/**
 * What a TcpThread reports to the app, each call with the connection's id.
 */
public interface TcpClientListener {

	void onConnected(int id, String ip, int port);

	void onClosed(int id);

	void onData(int id, byte[] data, int length);

	/**
	 * A refused connect comes here, with no onConnected or onClosed.
	 */
	void onError(int id, String message);
}
