/*
 * Tests TcpThread against a plain server socket on loopback, on a free port with a backlog of one.
 * connect keeps the Thread running the TcpThread so that tests can join it and check that it
 * ended. The tests cover a full exchange, a refused connect, a close by the peer, cancel, and how
 * TcpListenThread reports end of stream when used on its own.
 */
package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpThreadTest {

	private ServerSocket server;
	private final Events events = new Events();
	private Thread thread;

	@Before
	public void listen() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void stop() throws IOException {
		server.close();
	}

	/** Starts a TcpThread to the test's server the caller's way and returns the peer's end. */
	private TcpThread connect(int id) throws Exception {
		TcpThread tcp = new TcpThread(id, events, events.tcpCloseListener, "127.0.0.1", server.getLocalPort());
		thread = new Thread(tcp);
		thread.start();
		return tcp;
	}

	@Test
	public void connectsWritesReceivesAndCloses() throws Exception {
		TcpThread tcp = connect(7);
		Socket peer = server.accept();
		assertEquals("onConnected 7 127.0.0.1 " + server.getLocalPort(), events.next());

		events.exchange(tcp::write, peer);

		tcp.close();
		// A TCP close carries no error flag, unlike the TLS one.
		assertEquals("onClosed 7", events.next());
		assertEquals("closeListener 7", events.next());
		assertEquals(0, Events.readToEnd(peer.getInputStream()));
		thread.join(10000);
		// Bounded at 10 s, so a thread that keeps running fails the assertion instead of hanging
		// the test.
		assertFalse("the connection's thread ends after close()", thread.isAlive());
	}

	@Test
	public void refusedConnectReportsErrorAndFreesTheId() throws Exception {
		// Closing the server first makes the connect fail. That gives onError with a message
		// containing "refused", then the freed id, and nothing after within 300 ms.
		server.close();
		connect(3);
		String error = events.next();
		assertTrue(error, error.startsWith("onError 3 ") && error.contains("refused"));
		assertEquals("closeListener 3", events.next());
		assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void peerClosingReportsOnClosed() throws Exception {
		connect(4);
		Socket peer = server.accept();
		assertEquals("onConnected 4 127.0.0.1 " + server.getLocalPort(), events.next());
		peer.close();
		assertEquals("onClosed 4", events.next());
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void endOfStreamReachesTheReadersListenerOnlyAsOnClosed() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// A TcpListenThread on a socket made here, outside TcpThread. The peer accepts and closes
		// at once, and only onClosed may be reported, with no onData for the end of the stream.
		Thread reader = new Thread(new TcpListenThread(new TcpEventListener() {
			public void onClosed() { seen.add("onClosed"); }
			public void onData(byte[] data, int length) { seen.add("onData " + length); }
		}, new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())));
		reader.start();
		server.accept().close();
		reader.join(10000);
		assertEquals(Arrays.asList("onClosed"), seen);
	}

	@Test
	public void cancelTearsDownSilently() throws Exception {
		TcpThread tcp = connect(5);
		Socket peer = server.accept();
		assertEquals("onConnected 5 127.0.0.1 " + server.getLocalPort(), events.next());
		// After cancel(), the peer's read ends, and bytes the peer then sends never reach onData.
		// The thread still ends, and no callback is made, not even the close listener.
		tcp.cancel();
		assertEquals(0, Events.readToEnd(peer.getInputStream()));
		peer.getOutputStream().write(Events.bytes(10));
		peer.close();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(0, events.data.size());
	}
}
