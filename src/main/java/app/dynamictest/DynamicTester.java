/*
 * Downloads a jar from a URL built from device details and checks that each non-META-INF entry is
 * signed by a certificate chain whose first certificate equals a trusted one. It then loads the
 * jar with a DexClassLoader, runs a fixed test class through reflection, and reports the test's
 * name and version, or the failure, to a TestResultListener. Control passes from
 * startWithDeviceInfo or startTest to TestRunner.start, which runs a DownloadTask; its
 * DownloadCallback starts a RunTestTask, and RunCallback forwards that task's result. TestRunner's
 * Running/Idle state and the outer lastStartTime stamp let each callback drop results from
 * cancelled or superseded runs.
 */
package app.dynamictest;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import app.core.logging.Logger;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import shared.MobileVoip.MobileApplication;

public class DynamicTester {

    /**
     * Gates extra logging and stack traces, and also decides whether a cancelled download reports
     * a CancellationException with a message or one without.
     */
    static boolean debug = false;

    /**
     * TestRunner.start proceeds only from Idle; Running blocks a second start until the run
     * finishes, fails or is cancelled.
     */
    enum RunState {
        Idle,
        Running
    };

    /**
     * DownloadTask calls this from onPostExecute or onCancelled, which AsyncTask runs on the main
     * thread.
     */
    public interface DownloadListener
    {
        void onSuccess(String path);
        void onError(Throwable throwable);
    }

    /**
     * RunTestTask.onFinished calls this on the main looper once the background work ends and the
     * task has not been cancelled.
     */
    public interface TestListener
    {
        void onSuccess(String name, String version);
        void onFailure(Throwable throwable);
    }

    /**
     * Runs runInBackground on a new Thread and delivers onFinished on the context's main looper,
     * unless the task is cancelled before delivery.
     */
    public static abstract class CancellableTask
    {
        private Context context = null;
        /**
         * Volatile because start2 sets it on the caller's thread while the worker thread and
         * cancel clear it.
         */
        private volatile Thread thread;
        /**
         * Volatile so the worker and the main-thread post see a cancel made from another thread.
         */
        private volatile boolean cancelled = false;

        public CancellableTask(Context _context)
        {
            context = _context;
        }

        /**
         * Cancel succeeds only once; later calls return false. The thread reference is dropped
         * even when it is not interrupted, so the task can never be started again; a thread that
         * has already ended and dropped its reference is not interrupted.
         */
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            if (debug)
                Logger.log("DynamicTester", "cancel: mayInterruptIfRunning="+mayInterruptIfRunning+", cancelled="+cancelled);
            if (!cancelled)
            {
                cancelled = true;
                Thread current = thread;
                if (mayInterruptIfRunning && current != null)
                {
                    if (debug)
                        Logger.log("DynamicTester", "cancel: interrupt thread, isInterrupted="+current.isInterrupted());
                    current.interrupt();
                }
                thread = null;
                return true;
            }
            return false;
        }

        public boolean isCancelled2()
        {
            return cancelled;
        }

        /**
         * Returns false while a thread is already set or after a cancel; the worker clears thread
         * when it ends, so only a cancel blocks every later start.
         */
        public boolean start2(){
            if (this.thread == null && !isCancelled2())
            {
                this.thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Only Exception subclasses are captured here; RunTestTask catches every
                        // Throwable itself and stores it in error, so for that subclass ex stays
                        // null.
                        Exception ex = null;
                        try {
                            runInBackground();
                        } catch (Exception exception) {
                            ex = exception;
                        }
                        // A failure while posting is swallowed so that the thread reference is
                        // still cleared below.
                        try {
                            postFinished(ex);
                        } catch (Throwable throwable) {
                        }
                        thread = null;
                    }
                });
                this.thread.start();
                return true;
            }
            return false;
        }

        /**
         * Checks for a cancel both before posting and again on the main thread, because cancel can
         * run between the post and the moment the Runnable executes.
         */
        private void postFinished(final Exception ex)
        {
            if (!isCancelled2())
            {
                // Needs a non-null context; its main looper is where onFinished and the listeners
                // run.
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled2())
                            onFinished(ex);
                    }
                });
            }
        }

        protected abstract void runInBackground();
        protected abstract void onFinished(Exception ex);

        /**
         * Throws an unchecked CancellationException, which unwinds runInBackground into its catch
         * so the work stops at the next checkpoint.
         */
        public void checkCancelled()
        {
            if (isCancelled2())
                throw new CancellationException("isCancelled");
        }
    }

    /**
     * args[0] is the URL and args[1] the destination path; the result is that path, or null with
     * error set on failure.
     */
    static class DownloadTask extends AsyncTask<String, String, String> {

        private Throwable error;
        private DownloadListener listener;

        public DownloadTask(DownloadListener listener) {
            this.listener = listener;
            this.error=null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            // These process-wide defaults are saved so that the finally block can restore them
            // after setDefaultSSLSocketFactory replaces the global factory for every HTTPS
            // connection in the process.
            HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

            String fileFullName = args[1];
            try {
                checkCancelled();
                SSLContext sslContext = null;
                try {
                    // Tries TLS first and falls back to SSL; if neither is available sslContext
                    // stays null and the global factory is left unchanged.
                    sslContext = SSLContext.getInstance("TLS");
                } catch (NoSuchAlgorithmException e) {
                    try {
                        sslContext = SSLContext.getInstance("SSL");
                    } catch (NoSuchAlgorithmException e1) {
                        sslContext = null;
                    }
                }

                if (sslContext != null) {
                    // Null key and trust managers make the JSSE use its default ones, so
                    // certificate checking follows the platform trust store.
                    sslContext.init(null, null, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                }

                checkCancelled();
                // Open a connection
                URL url = new URL(args[0]);
                // openConnection does not touch the network yet; the factory must be set on the
                // HTTPS connection before connect.
                URLConnection connection = url.openConnection();

                checkCancelled();
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
                    httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }

                // The file is read through url.openStream below, which opens a second connection
                // that uses the default factory set above.
                connection.connect();
                checkCancelled();

                // Input stream to read file - with 8k buffer, and output stream to write file;
                // both are closed when the copy ends, also by a cancel or an error
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(fileFullName)) {

                    // Copies in 1024-byte chunks and checks for a cancel after each write, so a
                    // cancel stops the copy within one chunk and leaves a partial file on disk.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // writing data to file
                        output.write(data, 0, count);
                        checkCancelled();
                    }

                    // flushing output
                    output.flush();
                }

            } catch (Exception e) {
                if (debug)
                    Logger.log("Error: ", e.getMessage());
                // Every failure, including a CancellationException from checkCancelled, is stored
                // here, and the null result makes onPostExecute report it through onError.
                this.error = e;
                return null;
            }
            finally
            {
                // Runs on success and on failure, so other HTTPS users get the earlier defaults
                // back once the download ends.
                if (defaultHostnameVerifier != null)
                    HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
                if (defaultSSLSocketFactory != null)
                    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
            }

            return fileFullName;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel; a stored error is reported
         * ahead of the generic cancellation.
         */
        @Override
        protected void onCancelled(String path) {
            // The listener is called between CLock's myLock and myUnlock, and the finally block
            // releases the lock even if the listener throws.
            CLock.getInstance().myLock();
            try
            {
                if (this.error != null)
                    listener.onError(this.error);
                else if (debug)
                    listener.onError(new CancellationException(String.format("Download of %s was cancelled", path)));
                else
                    listener.onError(new CancellationException());
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * path is null when error is set, so the error branch must be checked first.
         */
        @Override
        protected void onPostExecute(final String path) {
            CLock.getInstance().myLock();
            try
            {
                if (this.error != null)
                    listener.onError(this.error);
                else
                    listener.onSuccess(path);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        /**
         * Uses AsyncTask.isCancelled, which turns true as soon as cancel(true) is called on this
         * task.
         */
        void checkCancelled()
        {
            if (isCancelled())
                throw new CancellationException("isCancelled");
        }
    }

    /**
     * Verifies the downloaded jar against certificates and then runs its test class on a
     * CancellableTask thread; testName and testVersion are filled in only after loading succeeds.
     */
    static class RunTestTask extends CancellableTask
    {
        private Context context;
        private String jarPath;
        private String testArg;
        private TestListener listener;
        private Throwable error;
        private String testName;
        private String testVersion;
        private List<X509Certificate> certificates;

        /**
         * testArg is the per-run UUID from startWithDeviceInfo; jarPath is the file that
         * DownloadTask wrote.
         */
        public RunTestTask(String jarPath, String testArg, List<X509Certificate> certificates, TestListener listener, Context context)
        {
            super(context);
            this.context = context;
            this.jarPath = jarPath;
            this.testArg = testArg;
            this.listener = listener;
            this.error = null;
            this.testName = null;
            this.testVersion = null;
            this.certificates = certificates;
        }

        /**
         * A thrown exception from runInBackground is reported before a stored error, and success is
         * reported only when neither is set.
         */
        @Override
        protected void onFinished(Exception ex)
        {
            CLock.getInstance().myLock();
            try
            {
                Logger.log("DynamicTester", "[onFinished] exception: "+ex+", throwable: "+error);
                if (this.listener != null) {
                    if (ex != null) {
                        Logger.log("DynamicTester", "[onFinished] -> onRunFailure(ex)");
                        listener.onFailure(ex);
                    }
                    else if (this.error != null) {
                        Logger.log("DynamicTester", "[onFinished] -> onRunFailure(throwable): "+this.error.getCause());
                        listener.onFailure(error);
                    }
                    else {
                        Logger.log("DynamicTester", "[onFinished] -> onRunSuccess()");
                        listener.onSuccess(this.testName, this.testVersion);
                    }
                }
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        /**
         * Every Throwable, including SecurityException from verification and CancellationException
         * from checkCancelled, ends up in error, and onFinished then reports it as a failure.
         */
        @Override
        protected void runInBackground() {
            try {

                checkCancelled();
                File jarFile = new File(this.jarPath);

                // Check the certificate
                if (!verifyJarSignature(jarFile, certificates))
                    throw new SecurityException(String.format(Locale.US, "'%s' is not signed with trusted certificate"));

                checkCancelled();
                // Private app directory for optimized dex output; the finally block below empties
                // it after each run.
                File fileOutput = this.context.getDir("outdex", Context.MODE_PRIVATE); //directory where optimized dex files are stored
                // The parent loader is the system class loader rather than the app's own, and no
                // native library path is given.
                DexClassLoader classLoader = new DexClassLoader(jarFile.getAbsolutePath(), fileOutput.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());

                checkCancelled();

                try {
                    Class<?> libraryClass = classLoader.loadClass("com.microsoft.dynamics.Test");
                    Object testObj = libraryClass.newInstance();

                    Method getName = libraryClass.getMethod("GetName");
                    Method getVersion = libraryClass.getMethod("GetVersion");
                    Method run = libraryClass.getMethod("Run", String.class, Context.class, Object.class);

                    if (getName != null)
                        this.testName =  (String)getName.invoke(testObj);
                    if (getVersion != null)
                        this.testVersion = (String)getVersion.invoke(testObj);

                    checkCancelled();
                    Logger.log("DynamicTester", "[RunTestTask] invoke test> name: "+testName+", version: "+testVersion);
                    // The third argument is this task itself, passed as Run's Object parameter.
                    run.invoke(testObj, this.testArg, this.context, this);
                }
                finally
                {
                    // Cleanup runs whether the test succeeded or threw, and each step swallows its
                    // own errors so that one failed delete cannot hide the test's result.
                    try {
                        for (File file : fileOutput.listFiles())
                            file.delete();
                    }
                    catch (Throwable ex)
                    {
                        if (debug)
                            Logger.log("run-cleanup", ex.toString());
                    }
                    try {
                        // Deletes files in the jar's directory whose modification time is older
                        // than this jar; for example, a leftover test1000.jar is removed during
                        // the run of test2000.jar, but the current jar is kept for RunCallback to
                        // delete.
                        for (File file : jarFile.getParentFile().listFiles())
                        {
                            if (file.lastModified() < jarFile.lastModified())
                                file.delete();
                        }
                    }
                    catch (Throwable ex)
                    {
                        if (debug)
                            Logger.log("run-cleanup", ex.toString());
                    }
                }

            } catch(Throwable throwable){
                if (debug)
                    throwable.printStackTrace();
                this.error = throwable;
                return;
            }
        }
    }

    /**
     * Inner class so it can read the outer context and lastStartTime, which every callback
     * compares with its own start time.
     */
    class TestRunner
    {
        DownloadTask downloadTask = null;
        RunTestTask runTask = null;
        RunState state = RunState.Idle;

        private TestRunner()
        {
        }

        /**
         * Acts only while Running: it cancels and interrupts both tasks, drops them and returns to
         * Idle, so later callbacks from those tasks fail the state check and report nothing.
         */
        public boolean cancel()
        {
            if (debug)
                Logger.log("DynamicTester", "Cancel: state="+this.state);
            if (this.state == RunState.Running)
            {
                if (this.downloadTask != null)
                {
                    if (debug)
                        Logger.log("DynamicTester", "Cancel: downloadFileFromURL.cancel");
                    this.downloadTask.cancel(true);
                    this.downloadTask = null;
                }
                if (this.runTask != null)
                {
                    if (debug)
                        Logger.log("DynamicTester", "Cancel: runTestTask.cancel");
                    this.runTask.cancel(true);
                    this.runTask = null;
                }
                this.state = RunState.Idle;
                return true;
            }
            return false;
        }

        /**
         * startTime is the identity of the run this callback belongs to; a mismatch with
         * lastStartTime marks it as stale.
         */
        class DownloadCallback implements DownloadListener
        {
            final TestRunner runner;
            final long startTime;
            final TestResultListener listener;
            final List<X509Certificate> certificates;
            final String uuid;

            DownloadCallback(TestRunner runner, long startTime, final TestResultListener listener, String uuid, List<X509Certificate> certificates)
            {
                this.runner = runner;
                this.startTime = startTime;
                this.listener = listener;
                this.uuid = uuid;
                this.certificates = certificates;
            }

            @Override
            public void onSuccess(String path) {
                File file = new File(path);
                // Stale check, for example: run A started at 1000 and was cancelled, then run B
                // started at 1005; A's download then sees lastStartTime 1005 ≠ 1000 and only
                // deletes its file.
                if (runner.state == RunState.Running && lastStartTime == startTime) {
                    runner.downloadTask = null;
                    // The download's per-run UUID becomes the test argument, and RunCallback keeps
                    // the file so it can delete it when the test ends.
                    runner.runTask = new RunTestTask(path, uuid, certificates, new RunCallback(this, file), context);
                    runner.runTask.start2();
                }
                else
                {
                    try {
                        file.delete();
                    }
                    catch (Throwable ex)
                    {
                        if (debug)
                            Logger.log("test-cleanup", ex.toString());
                    }
                }
            }

            /**
             * Deletes the jar whatever the outcome or staleness, then updates the runner and
             * notifies the listener only when this run is still the current one.
             */
            class RunCallback implements TestListener
            {
                final DownloadCallback callback;
                final File file;

                RunCallback(DownloadCallback callback, File file)
                {
                    this.callback = callback;
                    this.file = file;
                }

                @Override
                public void onSuccess(String name, String version) {
                    try {
                        this.file.delete();
                    }
                    catch (Throwable ex)
                    {
                        if (debug)
                            Logger.log("test-cleanup", ex.toString());
                    }
                    if (this.callback.runner.state == RunState.Running && lastStartTime == this.callback.startTime)
                    {
                        this.callback.runner.runTask = null;
                        this.callback.runner.state = RunState.Idle;
                        if (this.callback.listener != null)
                            this.callback.listener.onTestSuccess(name, version);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    try {
                        this.file.delete();
                    }
                    catch (Throwable ex)
                    {
                        if (debug)
                            Logger.log("test-cleanup", ex.toString());
                    }
                    if (this.callback.runner.state == RunState.Running && lastStartTime == this.callback.startTime)
                    {
                        this.callback.runner.runTask = null;
                        this.callback.runner.state = RunState.Idle;
                        if (this.callback.listener != null)
                            this.callback.listener.onTestFailure(throwable);
                    }
                }
            }

            /**
             * Stale or cancelled runs are ignored here; this includes the CancellationException
             * that DownloadTask.onCancelled reports after TestRunner.cancel.
             */
            @Override
            public void onError(Throwable throwable) {
                if (this.runner.state == RunState.Running && lastStartTime == this.startTime)
                {
                    this.runner.downloadTask = null;
                    this.runner.state = RunState.Idle;
                    if (this.listener != null)
                        this.listener.onTestFailure(throwable);
                }
            }
        }

        /**
         * Returns false unless Idle; the state becomes Running before any task is created, so a
         * second call made in the meantime is refused.
         */
        public boolean start(String url, String uuid, List<X509Certificate> certificates, final TestResultListener listener)
        {
            if (debug)
                Logger.log("DynamicTester", "Start: state="+this.state);
            if (this.state == RunState.Idle)
            {
                this.state = RunState.Running;
                long startTime;
                // Busy-waits until the clock moves past the previous stamp so that each run gets a
                // unique id and file name; for example, with lastStartTime 1700 and the clock
                // still at 1700, it loops until 1701.
                do {
                    startTime = System.currentTimeMillis();
                } while (lastStartTime == startTime);
                lastStartTime = startTime;
                // The jar goes to the private "tests" directory as test<startTime>.jar, such as
                // test1701.jar.
                File file = new File(context.getDir("tests", Context.MODE_PRIVATE),
                        String.format(Locale.US, "test%d.jar", startTime));
                this.downloadTask = new DownloadTask(new DownloadCallback(this, startTime, listener, uuid, certificates));
                // AsyncTask.execute must be called on the main thread, so start and its callers
                // share that requirement.
                this.downloadTask.execute(url, file.getAbsolutePath());
                return true;
            }
            return false;
        }
    }
    private TestRunner runner = new TestRunner();
    /**
     * Zero until the first start; it is written only by TestRunner.start and read by every
     * callback's staleness check.
     */
    long lastStartTime = 0;
    /**
     * Lazily creates the singleton from MobileApplication.instance's application context, so that
     * instance must be set before the first call.
     */
    public static DynamicTester getInstance()
    {
        if (instance == null)
            instance = new DynamicTester(MobileApplication.instance.getApplicationContext());
        return instance;
    }

    Context context;
    /**
     * Built-in trusted signer certificates in PEM form; the constructor parses them, and they are
     * used whenever startWithDeviceInfo receives null certificates.
     */
    private final String[] certificatePems = new String[]{
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIB3TCCAUagAwIBAgIETOPViTANBgkqhkiG9w0BAQUFADAzMQswCQYDVQQGEwJD\n" +
                    "SDEPMA0GA1UEBxMGTHVnYW5vMRMwEQYDVQQKEwpGaW5hcmVhIFNBMB4XDTEwMTEx\n" +
                    "NzEzMTU1M1oXDTM1MTExMTEzMTU1M1owMzELMAkGA1UEBhMCQ0gxDzANBgNVBAcT\n" +
                    "Bkx1Z2FubzETMBEGA1UEChMKRmluYXJlYSBTQTCBnzANBgkqhkiG9w0BAQEFAAOB\n" +
                    "jQAwgYkCgYEAjVtjWz7NYiCNfKqyjYS7/9IvzywdYXNN3WQUXJpaHiW2BeK0F9Qy\n" +
                    "ZpwqjT3Btb2JQdEzKryeB0Xczl8Eh4XO6g0FyyyqJwcpc9mS4DmXo1Z/fum0gj86\n" +
                    "MzRi3AD7clO1rz7U4SYHs9XZVtM2v3GMjH7H3xTmMREqsalggILgED0CAwEAATAN\n" +
                    "BgkqhkiG9w0BAQUFAAOBgQAwlMISye5U3pzTmhHvMnafGym8VLnZ1zKtPILvxYpj\n" +
                    "xmIY12muLhILreOTsCUxA5ghlwfRIAvYUdsbbmeFhsxPaHljKAUH/YWiw8LRFB/0\n" +
                    "7TcbfFx7lrbuZWj5sqrcEchgfhW/r3RsXeXzhq/QZjigIzPrKxXTNg6NL2pgrDFL\n" +
                    "AA==\n" +
                    "-----END CERTIFICATE-----",
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDBTCCAe2gAwIBAgIEaqBFijANBgkqhkiG9w0BAQsFADAzMQ8wDQYDVQQHEwZM\n" +
                    "dWdhbm8xEzARBgNVBAoTCkZpbmFyZWEgU0ExCzAJBgNVBAYTAkNIMB4XDTE5MDkw\n" +
                    "MTA5MjEzMFoXDTM0MDYxNDA5MjEzMFowMzEPMA0GA1UEBxMGTHVnYW5vMRMwEQYD\n" +
                    "VQQKEwpGaW5hcmVhIFNBMQswCQYDVQQGEwJDSDCCASIwDQYJKoZIhvcNAQEBBQAD\n" +
                    "ggEPADCCAQoCggEBAJsKr9fXyZf4+GzRnKfU2MiwcQqqla9dLa1OIZVvQExwejrK\n" +
                    "gCS4h7qFb12le+Ykq86P+tHqhk/mATw+ntQHaWYLh7oo4zBzrpHb0wKlhYcIkg1W\n" +
                    "H8RtKEyqc5rHR2OlOnBzjW+kwAQ7IFjcjHMqY1+6rVRq5FAuw6Ytw3tEHIuYJC21\n" +
                    "GKKR/yMj8cp9jpAEIErPrjwCC3BXhRzlAUrduA4OuzMyuIBou0mTHTitNJDED5cV\n" +
                    "zH70kh0hgU4WmxAquTibgSj3IKXwiSOlSi2nujBFutREcO+fotB+cUoyeC86YGr6\n" +
                    "6PbhwoNLKevb6FhtNjAOGMgLuZrjw/0dkiQm9dMCAwEAAaMhMB8wHQYDVR0OBBYE\n" +
                    "FDRid8YCDL5QJEvCKM/ImS1wZAn9MA0GCSqGSIb3DQEBCwUAA4IBAQCRNXakQhnc\n" +
                    "RToXXkR3axei85MULWmNUWOJ/ISXGxAp+EtABu+eO/JrBCqrDLZU6fz85HfCqw4/\n" +
                    "wY+HIyUU8wZAnWM0OYpVEpKqt5yqGIaxJNjlXMoJX7FBVvnlM765S+9SnA4hES2j\n" +
                    "iGcgvEarlxpW5E1Ge4WiyFW1PRTwOBlGcG9v+iLFA7AV6VlH8M9ep0pw4dpiTspj\n" +
                    "pPs0ZW1pTJmnMLmnqm6ddgT1Xyy0hD+NRqnW2ErnWp729uU++I3FLdX9NO9LsmMu\n" +
                    "GLMYMC0JquG3VslpC6kGxSoQEQ+7ANDBOHBkkIbzD2r+w9b04tjAT6P5Xc4o53hP\n" +
                    "F0JX3xf5sONf\n" +
                    "-----END CERTIFICATE-----"};

    private List<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();
    private static DynamicTester instance;

    /**
     * Parses the built-in PEMs in order; a CertificateException stops the loop, so only the
     * certificates parsed before the failure are trusted.
     */
    public DynamicTester(Context context){
        this.context = context;

        try {
            for(String crtPem: certificatePems)
                    this.trustedCertificates.add(DynamicTester.parseCertificate(crtPem));
        } catch (CertificateException e) {
            if (debug)
                e.printStackTrace();
        }

    }

    /**
     * Returns null for a null or blank PEM; otherwise it strips the BEGIN line (with its newline)
     * and the END line, decodes the Base64 body and builds an X.509 certificate.
     */
    public static X509Certificate parseCertificate(String crtPem) throws CertificateException
    {
       try {
           X509Certificate certificate = null;
           if (crtPem != null && !crtPem.trim().isEmpty()) {
               String base64Crt = crtPem.replace("-----BEGIN CERTIFICATE-----\n", "").replace("-----END CERTIFICATE-----", "");
               byte[] crtBytes = Base64.decode(base64Crt, Base64.DEFAULT);

               CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
             certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(crtBytes));
           }
           return certificate;
       }
       catch (CertificateException ex)
       {
         // Wraps the factory's exception, so callers see a CertificateException whose cause is the
         // original.
         throw new CertificateException(ex);
       }
    }

    /**
     * Returns the longest run of certificates starting at start in which each next certificate's
     * subject equals the current one's issuer. For example, with [A, B, C, D], A issued by B, B by
     * C and D unrelated, start 0 gives [A, B, C], start 3 gives [D] and start 4 gives null.
     */
    private static X509Certificate[] buildCertChain(Certificate[] certs, int start) {
        if (start > certs.length-1)
            return null;

        int end = start;
        for (int i = start; i < certs.length-1; i++) {
            if (!((X509Certificate)certs[i+1]).getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN()))
                break;
            end ++;
        }

        X509Certificate[] chain = new X509Certificate [end-start+1] ;
        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) certs[start + i];
        }
        return chain;
    }

    /**
     * Never returns false: every rejection throws SecurityException, and an unreadable jar throws
     * IOException.
     */
    private static boolean verifyJarSignature(File file, List<X509Certificate> certificates) throws IOException {

        JarFile jar = new JarFile(file);
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        // A jar without a manifest carries no signature data, so it is rejected before any entry
        // is read.
        if (jar.getManifest() == null)
            throw new SecurityException("The provider is not signed");
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jar.entries();

        // Each entry must be read to its end before JarEntry.getCertificates reports its signers,
        // which is why the data is drained and thrown away.
        while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();
            if (je.isDirectory()) continue;
            entriesVec.addElement(je);
            InputStream is = jar.getInputStream(je);
            while ((is.read(buffer, 0, buffer.length)) != -1) {
                // nothing to do
            }
            is.close();
        }
        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                // Unsigned entries are allowed only under META-INF, where the manifest and
                // signature files themselves live.
                if (!je.getName().startsWith("META-INF"))
                    throw new SecurityException("The provider has unsigned class files.");
            } else {
                int offset = 0;
                boolean found = false;
                X509Certificate[] chain = null;

                // Walks the signer chains in the entry's certificate array one after another; an
                // entry is accepted when any chain's first certificate equals a trusted
                // certificate.
                while((chain = buildCertChain(certs, offset))!=null) {
                    for (X509Certificate crt: certificates){
                        if (chain[0].equals(crt)){
                                found = true;
                                break;
                            }
                        }
                    if (found)
                        break;

                    // Skips past the chain just checked so that the next call starts at the next
                    // signer's first certificate.
                    offset+=chain.length;
                }

                if (!found)
                    throw new SecurityException("The provider is not signed by a trusted signer");

            }
        }

        return true;
    }

    public boolean cancel()
    {
        return this.runner.cancel();
    }

    public boolean startWithDeviceInfo(String baseUrl, String userName, String applicationName, String applicationVersion, String deviceUuid, int connectionType, String cellularNetworkType, String networkCountryIso, String networkCountryOperator, String simCountryIso, String simCountryOperator, String externalReference, List<X509Certificate> certificates, TestResultListener listener)
    {
        // A null list falls back to the built-in trusted certificates; an empty list passed by the
        // caller makes every signed entry fail verification.
        List<X509Certificate> certs = certificates == null ? this.trustedCertificates :certificates;
        ArrayList<String> param = new ArrayList<String>();

        StringBuilder query = new StringBuilder(350);
        // The random run id is sent as utid and also passed to the test's Run method as its
        // argument.
        String uuid = UUID.randomUUID().toString();
        try
        {
            // Optional values are added only when non-null and non-empty; the device and
            // connection values below are always sent.
            if (userName != null && !userName.isEmpty())
                param.add(String.format(Locale.US, "username=%s", URLEncoder.encode(userName, "utf-8")));
            if (applicationName != null && !applicationName.isEmpty())
                param.add(String.format(Locale.US,"applicationname=%s", URLEncoder.encode(applicationName, "utf-8")));
            if (applicationVersion != null && !applicationVersion.isEmpty())
                param.add(String.format(Locale.US,"applicationversion=%s", URLEncoder.encode(applicationVersion, "utf-8")));
            if (deviceUuid != null && !deviceUuid.isEmpty())
                param.add(String.format(Locale.US,"uuid=%s", URLEncoder.encode(deviceUuid, "utf-8")));
            param.add(String.format(Locale.US,"androidapilevel=%d", Build.VERSION.SDK_INT));
            param.add(String.format(Locale.US, "platform=%d", 3));
            param.add(String.format(Locale.US, "manufacturer=%s", URLEncoder.encode(Build.MANUFACTURER, "utf-8")));
            param.add(String.format(Locale.US, "model=%s", URLEncoder.encode(Build.MODEL, "utf-8")));
            param.add(String.format(Locale.US, "osversion=%s", URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")));
            param.add(String.format(Locale.US, "utid=%s", URLEncoder.encode(uuid, "utf-8")));
            param.add(String.format(Locale.US, "connectiontype=%d", connectionType));

            if (cellularNetworkType != null && !cellularNetworkType.isEmpty())
                param.add(String.format(Locale.US, "cellularnetworktype=%s", URLEncoder.encode(cellularNetworkType, "utf-8")));

            if (networkCountryIso != null && !networkCountryIso.isEmpty())
                param.add(String.format(Locale.US, "networkcountryiso=%s", URLEncoder.encode(networkCountryIso, "utf-8")));

            if (networkCountryOperator != null && !networkCountryOperator.isEmpty())
                param.add(String.format(Locale.US, "networkcountryoperator=%s", URLEncoder.encode(networkCountryOperator, "utf-8")));

            if (simCountryIso != null && !simCountryIso.isEmpty())
                param.add(String.format(Locale.US, "simcountryiso=%s", URLEncoder.encode(simCountryIso, "utf-8")));

            if (simCountryOperator != null && !simCountryOperator.isEmpty())
                param.add(String.format(Locale.US, "simcountryoperator=%s", URLEncoder.encode(simCountryOperator, "utf-8")));

            if (externalReference != null && !externalReference.isEmpty())
                param.add(String.format(Locale.US, "externalreference=%s", URLEncoder.encode(externalReference, "utf-8")));

        } catch (UnsupportedEncodingException ignored) {
        }

        // Joins the parameters into "?a=1&b=2" form and appends them directly to baseUrl, so
        // baseUrl must not already carry a query.
        if(param.size()>0)
            query.append("?");

        boolean firstParam = true;
        for(String p : param){
            if(firstParam) {
                firstParam = false;
            } else {
                query.append("&");
            }
            query.append(p);
        }
        return startTest(baseUrl + query.toString(), uuid, certs, listener);
    }

    /**
     * Returns false when a run is already in progress; otherwise the result arrives later through
     * listener.
     */
    public boolean startTest(String testUrl, String uuid, List<X509Certificate> certificates, final TestResultListener listener)
    {
        return this.runner.start(testUrl, uuid, certificates, listener);
    }
}
