package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one process-wide lock shared by the connection threads and their callbacks; reentrant, since
 * a callback that holds it may call code that takes it again.
 */
public class CLock {

	private static final CLock instance = new CLock();
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * There is one lock for the whole process, so every caller of getInstance() shares the same
	 * ReentrantLock.
	 */
	public static CLock getInstance() {
		return instance;
	}

	public void myLock() {
		lock.lock();
	}

	/**
	 * Only the thread that holds the lock may call this, once for each myLock; any other thread
	 * gets IllegalMonitorStateException.
	 */
	public void myUnlock() {
		lock.unlock();
	}
}
