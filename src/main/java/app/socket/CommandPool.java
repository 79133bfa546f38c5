package app.socket;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Written commands kept for reuse; the caller's thread obtains while the connection's thread
 * releases.
 */
public class CommandPool {

	private final ConcurrentLinkedQueue<IoCommand> free = new ConcurrentLinkedQueue<IoCommand>();

	public int available() {
		// This walks the whole queue and is only a snapshot.
		return free.size();
	}

	/**
	 * @return a free command, or null when there is none
	 */
	public IoCommand obtain() {
		return free.poll();
	}

	public void release(IoCommand cmd) {
		// A null command throws NullPointerException.
		free.add(cmd);
	}
}
