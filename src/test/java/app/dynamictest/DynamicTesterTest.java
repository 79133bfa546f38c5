/*
 * Tests DynamicTester against a loopback HTTP server. The server serves the jar named in served,
 * or answers 404 when served is null, and records each request's query string. It can hold a
 * request until release is opened. Each test starts a run with fixed device details and then pumps
 * the main looper, where results arrive, until the listener has recorded exactly one. The tests
 * check the query contents, the signer check, download failure, and the rule of one run at a time
 * with cancel.
 */
package app.dynamictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the jars of src/test/data/dynamictest (see build.sh there), served by a loopback HTTP server,
 * through the tester that the running application gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicTesterTest {

    private static final String DATA = "src/test/data/dynamictest/";

    private HttpServer server;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile String served;
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down by every request; a test awaits it to know the download has reached the server.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * A zero count lets requests through at once. A test swaps in a one-count latch to hold the
     * handler, which then waits at most 10 s.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    /**
     * A plain list that the listener fills when result() runs the main looper's tasks.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final TestResultListener listener = new TestResultListener() {
        public void onTestSuccess(String name, String version) { results.add(name + " " + version); }
        public void onTestFailure(Throwable throwable) { results.add(throwable); }
    };
    private List<X509Certificate> signer;

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port on loopback, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (served == null) {
                // A length of -1 sends the status with no body, which the tester should treat as a
                // failed download.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(Paths.get(DATA + served));
                // The header carries the file's exact length before the body is streamed.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        String pem = new String(Files.readAllBytes(Paths.get(DATA + "signer.pem")), StandardCharsets.US_ASCII);
        // The PEM text becomes a one-element list, the only certificate the test jars are checked
        // against.
        signer = Collections.singletonList(DynamicTester.parseCertificate(pem));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/test.jar";
    }

    private boolean start(String jar, List<X509Certificate> certificates) {
        served = jar;
        // These arguments land in the query in this order. For example, "user name" is sent as
        // username=user+name and "ref&1" as externalreference=ref%261.
        return DynamicTester.getInstance().startWithDeviceInfo(url(), "user name", "app", "1.0", "device-1", 1,
                "LTE", "ch", "22801", "ch", "22802", "ref&1", certificates, listener);
    }

    /** Idles the main looper, where the results are posted, until one arrives. */
    private Object result() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to 10 s.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one result is required, so a second report from the same run would fail here.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void downloadsChecksLoadsAndRunsTheSignedJar() throws Exception {
        assertTrue(start("test.jar", signer));
        assertEquals("loopback-test 1.2", result());

        String query = queries.get(0);
        // Test.Run writes its first argument to utid.txt in the tester's context, so the file
        // holds the utid the tester passed, which must match the utid sent in the query.
        File mark = new File(DynamicTester.getInstance().context.getFilesDir(), "utid.txt");
        String utid = new String(Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8);
        assertTrue(query, query.contains("username=user+name&applicationname=app&applicationversion=1.0&uuid=device-1&"));
        assertTrue(query, query.contains("&utid=" + utid + "&connectiontype=1&cellularnetworktype=LTE&networkcountryiso=ch"
                + "&networkcountryoperator=22801&simcountryiso=ch&simcountryoperator=22802&externalreference=ref%261"));
    }

    @Test
    public void jarsNotSignedByAGivenCertificateAreRefused() throws Exception {
        assertTrue(start("unsigned.jar", signer));
        // The signed test jar is refused as well when no certificate list is given, so null does
        // not skip the signer check.
        assertEquals(SecurityException.class, result().getClass());
        assertTrue("the pinned certificates stand in for null", start("test.jar", null));
        assertEquals(SecurityException.class, result().getClass());
    }

    @Test
    public void failedDownloadIsAFailure() throws Exception {
        // served is null, so the server answers 404. start's return value is not checked here;
        // only the failure report is.
        start(null, signer);
        assertTrue(result() instanceof Throwable);
    }

    @Test
    public void oneRunAtATimeAndCancelSilencesIt() throws Exception {
        // cancel() returns false when no run is active, and a blank PEM parses to null.
        assertFalse("nothing to cancel", DynamicTester.getInstance().cancel());
        assertNull(DynamicTester.parseCertificate(" "));

        release = new CountDownLatch(1);
        assertTrue(start("test.jar", signer));
        // The handler is now held by release, so the first run is still downloading when the
        // second start is tried.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertFalse("a second start while running", start("test.jar", signer));
        assertTrue(DynamicTester.getInstance().cancel());
        // Opening release lets the cancelled run's download finish; the cancelled run must not
        // report anything.
        release.countDown();

        // Downloads run one after another, so the cancelled run would report before this one.
        assertTrue(start("test.jar", signer));
        assertEquals("loopback-test 1.2", result());

        // A cancel after the test's thread has ended but before its result runs on the main thread.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        assertTrue(start("test.jar", signer));
        // Runs the first task that this run posts, then waits until a second one is queued.
        posted(main);
        main.idle();
        posted(main);
        // Gives the test's thread time to end, so the cancel lands while the result waits on the
        // main looper.
        Thread.sleep(200);
        assertTrue(DynamicTester.getInstance().cancel());
        main.idle();
        assertTrue(results.isEmpty());
    }

    /** Waits until something is posted to the main looper. */
    private static void posted(ShadowLooper main) throws InterruptedException {
        // Bounded at about ten seconds so that a run that never posts anything cannot hang the
        // test.
        for (int i = 0; i < 1000 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
    }
}
