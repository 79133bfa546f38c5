package shared.MobileVoip.events;

import android.util.Log;

/**
 * Logs an event under its category's name.
 */
public class EventLog {

	public static void add(EventCategory category, String event) {
		// The tag is the constant's name, for example Connectivity.
		Log.i(category.name(), event);
	}
}
