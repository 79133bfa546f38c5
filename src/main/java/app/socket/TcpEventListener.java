package app.socket;

/**
 * What a TcpListenThread reports to its connection.
 */
public interface TcpEventListener {

	/**
	 * End of stream comes only as this call, never as onData.
	 */
	void onClosed();

	void onData(byte[] pData, int nLength);
}
