package app.socket;

/**
 * What an SslListenThread reports to its connection.
 */
public interface SslEventListener {

	void onClosed(boolean bError);

	void onError(String message);

	/**
	 * Only the first nLength bytes of pData hold data.
	 */
	void onData(byte[] pData, int nLength);
}
