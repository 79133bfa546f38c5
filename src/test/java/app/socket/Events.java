/*
 * One Events object is both the client listener and, through its two lambda fields, the close
 * listener. Every callback except onData becomes one line in queue, which next() takes with a
 * timeout. onData bytes build up in data under the object's monitor, and received() waits on that
 * monitor until enough have arrived. exchange checks both directions of one connection.
 */
package app.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.voip.SslClientListener;
import app.voip.TcpClientListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Records what a connection reports, one line a callback, for the tests to wait on. */
class Events implements TcpClientListener, SslClientListener {

	final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/**
	 * Both close listeners write the same line, so the tests can assert that onClosed comes before
	 * it.
	 */
	final TcpCloseListener tcpCloseListener = id -> queue.add("closeListener " + id);
	final SslCloseListener sslCloseListener = id -> queue.add("closeListener " + id);

	public void onConnected(int id, String ip, int port) { queue.add("onConnected " + id + " " + ip + " " + port); }
	public void onClosed(int id, boolean bError) { queue.add("onClosed " + id + " " + bError); }
	public void onError(int id, String message) { queue.add("onError " + id + " " + message); }
	/**
	 * Both onError forms record only the id and the message, so TCP and TLS errors compare as the
	 * same string.
	 */
	public void onError(int id, String message, boolean b) { queue.add("onError " + id + " " + message); }

	public synchronized void onData(int id, byte[] bytes, int length) {
		data.write(bytes, 0, length);
		// Wakes received(), which waits on this same monitor.
		notifyAll();
	}

	public void onClosed(int id) { queue.add("onClosed " + id); }

	String next() throws InterruptedException {
		String event = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback within 10 s", event);
		return event;
	}

	/** Waits until this many bytes have arrived through onData. */
	synchronized byte[] received(int length) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (data.size() < length && System.currentTimeMillis() < end) {
			// Waits only for the time left and checks the size again after each wake-up.
			wait(end - System.currentTimeMillis());
		}
		// Returns whatever has arrived, even after the timeout, so the caller's array comparison
		// shows any shortfall.
		return data.toByteArray();
	}

	/**
	 * Several writes that the peer must read in order, then bytes from the peer that must reach
	 * onData intact.
	 */
	void exchange(Consumer<byte[]> write, Socket peer) throws IOException, InterruptedException {
		byte[] large = bytes(1000);
		write.accept("one ".getBytes());
		write.accept(large);
		write.accept("two".getBytes());
		// 4 + 1000 + 3 = 1007 bytes. readFully blocks until all of them arrive, and the offsets 0,
		// 4 and 1004 check that the three writes arrived in order.
		byte[] sent = new byte[4 + 1000 + 3];
		new DataInputStream(peer.getInputStream()).readFully(sent);
		assertEquals("one ", new String(sent, 0, 4));
		assertArrayEquals(large, Arrays.copyOfRange(sent, 4, 1004));
		assertEquals("two", new String(sent, 1004, 3));

		// 10000 bytes may reach onData in several calls; data joins them in the order they arrive.
		byte[] incoming = bytes(10000);
		peer.getOutputStream().write(incoming);
		assertArrayEquals(incoming, received(incoming.length));
	}

	static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Values wrap to a byte; for example, i = 40 gives 280, which is 24. The bytes differ
			// from their neighbours, so misplaced data shows up.
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	/** Reads until the peer closes; a reset counts as a close. */
	static int readToEnd(InputStream in) {
		int count = 0;
		try {
			// Counts bytes up to end of stream; a reset ends the count in the catch.
			while (in.read() != -1) {
				count++;
			}
		} catch (IOException closed) {
		}
		return count;
	}
}
