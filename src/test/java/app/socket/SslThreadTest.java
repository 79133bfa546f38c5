package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A loopback TLS peer with a certificate for localhost, which the client trusts through
 * javax.net.ssl.trustStore. The stores in src/test/resources/tls were made with:
 * keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost
 *   -ext SAN=dns:localhost -storetype PKCS12 -keystore localhost.p12 -storepass changeit
 * keytool -exportcert -alias localhost -keystore localhost.p12 -storepass changeit -rfc -file localhost.pem
 * keytool -importcert -noprompt -alias localhost -file localhost.pem -storetype PKCS12 -keystore trust.p12 -storepass changeit
 */
@RunWith(RobolectricTestRunner.class)
public class SslThreadTest {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private SSLServerSocket server;
	private final Events events = new Events();

	@BeforeClass
	public static void trustTheTestCertificate() {
		// Set once for the whole class, before any connection is made, since the default TLS
		// context reads these properties when it is first built.
		System.setProperty("javax.net.ssl.trustStore", SslThreadTest.class.getResource("/tls/trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Before
	public void listen() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/tls/localhost.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		// With null trust managers and null randomness, the defaults are used. The server only
		// presents its own key.
		context.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 takes a free port; a backlog of 1 is enough for the one client per test.
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	private SslThread connect(int id, String hostname) {
		// Dials the IP address while verifying the given host name, so a mismatch between the two
		// is what the host-name test exercises.
		SslThread ssl = new SslThread(id, events, events.sslCloseListener, "127.0.0.1", server.getLocalPort(), hostname);
		new Thread(ssl).start();
		return ssl;
	}

	private SSLSocket accept() throws Exception {
		SSLSocket peer = (SSLSocket) server.accept();
		// Completing the handshake here drives the TLS setup from the peer's side before the test
		// reads any callbacks.
		peer.startHandshake();
		return peer;
	}

	@Test
	public void connectsWritesReceivesAndCloses() throws Exception {
		SslThread ssl = connect(9, "localhost");
		SSLSocket peer = accept();
		// onConnected reports the address dialed and the server's port, not the host name.
		assertEquals("onConnected 9 127.0.0.1 " + server.getLocalPort(), events.next());

		events.exchange(ssl::write, peer);

		ssl.close();
		// An ordinary close reports onClosed without an error, then frees the id. The peer then
		// reads no bytes past the exchange.
		assertEquals("onClosed 9 false", events.next());
		assertEquals("closeListener 9", events.next());
		assertEquals(0, Events.readToEnd(peer.getInputStream()));
	}

	@Test
	public void hostNameTheCertificateDoesNotCarryIsAnError() throws Exception {
		SslThread ssl = connect(2, "example.org");
		// This write is queued before verification fails, and the peer receives none of it.
		ssl.write("secret".getBytes());
		SSLSocket peer = accept();
		// The mismatch reports onError with the host name and then frees the id, with no
		// onConnected or onClosed; the 300 ms poll confirms nothing follows.
		assertEquals("onError 2 Hostname verification failed for example.org", events.next());
		assertEquals("closeListener 2", events.next());
		assertEquals("nothing is sent", 0, Events.readToEnd(peer.getInputStream()));
		assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void peerClosingReportsOnClosedWithoutError() throws Exception {
		connect(4, "localhost");
		SSLSocket peer = accept();
		assertEquals("onConnected 4 127.0.0.1 " + server.getLocalPort(), events.next());
		peer.close();
		// A close from the peer is reported as onClosed without an error.
		assertEquals("onClosed 4 false", events.next());
	}

	@Test
	public void cancelTearsDownSilently() throws Exception {
		SslThread ssl = connect(5, "localhost");
		SSLSocket peer = accept();
		assertEquals("onConnected 5 127.0.0.1 " + server.getLocalPort(), events.next());
		// After cancel() the peer sees the connection end, no callback arrives (not even the close
		// listener), and no data is delivered.
		ssl.cancel();
		assertEquals(0, Events.readToEnd(peer.getInputStream()));
		assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(0, events.data.size());
	}
}
