package app.dynamictest;

/**
 * Told, on the main thread, how a dynamic test run ended.
 */
public interface TestResultListener {

    void onTestSuccess(String name, String version);

    /**
     * A jar that none of the given certificates signed gives a SecurityException here.
     */
    void onTestFailure(Throwable throwable);
}
