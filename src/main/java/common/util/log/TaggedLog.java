/*
 * Static helpers around Android's Log at error and info level, plus a one-line
 * class-name-and-message description of a throwable.
 */
package common.util.log;

import android.util.Log;

public class TaggedLog {

	public static String describe(Throwable throwable) {
		return throwable.getClass().getName() + ": " + throwable.getMessage();
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}
}
