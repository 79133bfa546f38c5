/*
 * Runs a live walk-through under Robolectric. A plain TCP connection and then a TLS connection
 * each send one HTTP/1.0 request to peers named by system properties and print what comes back.
 * After that, a dynamic test is started from a jar URL with one pinned signer certificate. talk
 * orders each connection's steps through the Printer's latches. The dynamic test reports through
 * the main looper, so run idles that looper until the listener answers or about ten seconds pass.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dynamictest.DynamicTester;
import app.dynamictest.TestResultListener;
import app.socket.SslThread;
import app.socket.TcpThread;
import app.voip.SslClientListener;
import app.voip.TcpClientListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: the app's part, run in its host with MobileApplication made from the
 * manifest. The peers come from system properties: example.tcp and example.ssl (host:port),
 * example.hostname, example.url (the test jar) and example.pem (its signer's certificate).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Prints each callback; ended counts down when the connection is over. */
    static class Printer implements TcpClientListener, SslClientListener {
        /**
         * Opened by onConnected, or by onError so that a failed connect does not hold talk for its
         * full wait.
         */
        final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Opened by either onClosed or onError, so talk reaches close() once the connection is
         * over either way.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        public void onConnected(int id, String ip, int port) {
            System.out.println("onConnected " + id + " " + ip + ":" + port);
            connected.countDown();
        }
        public void onData(int id, byte[] data, int length) {
            System.out.println("onData " + id + ":\n" + new String(data, 0, length, StandardCharsets.UTF_8));
        }
        /**
         * TcpClientListener's one-argument close is routed into the two-argument form without an
         * error, so both connection types print through one path.
         */
        public void onClosed(int id) { onClosed(id, false); }
        public void onClosed(int id, boolean bError) {
            System.out.println("onClosed " + id + (bError ? " with an error" : ""));
            ended.countDown();
        }
        public void onError(int id, String message) { onError(id, message, true); }
        public void onError(int id, String message, boolean b) {
            System.out.println("onError " + id + ": " + message);
            // Counting down both latches means that after an error, talk skips the rest of its
            // waits.
            connected.countDown();
            ended.countDown();
        }
    }

    /**
     * An HTTP/1.0 request without keep-alive, so the peer normally closes after its answer, which
     * ends the connection and opens ended.
     */
    private static final byte[] REQUEST = "GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void run() throws Exception {
        // "host:port" splits into the host at index 0 and the port at index 1.
        String[] tcp = System.getProperty("example.tcp").split(":");
        Printer tcpPrinter = new Printer();
        // The lambda is the close listener, told when id 1 may be used again.
        TcpThread tcpThread = new TcpThread(1, tcpPrinter, id -> System.out.println("id " + id + " is free"),
                tcp[0], Integer.parseInt(tcp[1]));
        talk(tcpThread, tcpPrinter, () -> tcpThread.write(REQUEST), tcpThread::close);

        String[] ssl = System.getProperty("example.ssl").split(":");
        Printer sslPrinter = new Printer();
        SslThread sslThread = new SslThread(2, sslPrinter, id -> System.out.println("id " + id + " is free"),
                ssl[0], Integer.parseInt(ssl[1]), System.getProperty("example.hostname"));
        talk(sslThread, sslPrinter, () -> sslThread.write(REQUEST), sslThread::close);

        String pem = new String(Files.readAllBytes(Paths.get(System.getProperty("example.pem"))), StandardCharsets.US_ASCII);
        CountDownLatch done = new CountDownLatch(1);
        // Only the URL, the user and application names, the version, the certificate list and the
        // listener are given. The other device details are null, or 0 for the number.
        boolean started = DynamicTester.getInstance().startWithDeviceInfo(System.getProperty("example.url"), "example",
                "example", "1.0", null, 0, null, null, null, null, null, null,
                Collections.singletonList(DynamicTester.parseCertificate(pem)), new TestResultListener() {
                    public void onTestSuccess(String name, String version) {
                        System.out.println("onTestSuccess " + name + " " + version);
                        done.countDown();
                    }
                    public void onTestFailure(Throwable throwable) {
                        System.out.println("onTestFailure " + throwable);
                        done.countDown();
                    }
                });
        System.out.println("dynamic test started: " + started);
        // At most 1000 passes of 10 ms, about ten seconds. The outcome is only printed and never
        // asserted, so run passes however the test ends.
        for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Connects, sends the request, prints what comes back until the peer closes, then closes. */
    private static void talk(Runnable connection, Printer printer, Runnable request, Runnable close) throws InterruptedException {
        // The connection's run() blocks until it is over, so it gets its own thread while this one
        // drives it.
        new Thread(connection).start();
        // The results of the timed waits are not checked, so after a timeout the request and the
        // close still run.
        printer.connected.await(10, TimeUnit.SECONDS);
        request.run();
        printer.ended.await(5, TimeUnit.SECONDS);
        close.run();
    }
}
