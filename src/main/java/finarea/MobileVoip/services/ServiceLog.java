package finarea.MobileVoip.services;

import android.util.Log;

public class ServiceLog {

	/**
	 * A fault worth a warning in the service's log.
	 */
	public static void report(String message) {
		// Every report goes out under the tag ServiceLog at warning level.
		Log.w("ServiceLog", message);
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}
}
