package common.util.log;

import android.util.Log;

/**
 * Debug trace of the sections run under the shared lock; enter() and exit() keep the calling
 * thread's depth, which debug() shows as indentation.
 */
public class LockTrace {

	private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	public static void enter() {
		// Each enter() needs a matching exit() on the same thread, or later lines stay indented
		// too deep.
		depth.set(depth.get() + 1);
	}

	public static void exit() {
		depth.set(depth.get() - 1);
	}

	/**
	 * The format is used as is when no arguments are given, so a message may hold a '%'.
	 */
	public static void debug(Object owner, String format, Object... args) {
		String message = args.length == 0 ? format : String.format(format, args);
		StringBuilder indent = new StringBuilder();
		// Each level adds two spaces, so depth 3 indents by six.
		for (int i = 0; i < depth.get(); i++) {
			indent.append("  ");
		}
		Log.d(owner.getClass().getSimpleName(), indent + message);
	}
}
