package javax.realtime;

/**
 * The idle servers of one memory area, heap servers and no-heap servers apart, linked through
 * J9ServerThread.next. A closed pool (its scope torn down) takes no more returns.
 */
class J9ServerThreadPool {

	private final Object[] addLocks = { new Object(), new Object() };
	final J9ServerThread[] idle = new J9ServerThread[2];
	private boolean closed;

	Object getAddLock(boolean nhrt) {
		return addLocks[nhrt ? 1 : 0];
	}

	/**
	 * The caller holds getAddLock(nhrt).
	 */
	boolean returnToPool(J9ServerThread server, boolean nhrt) {
		if (closed) {
			return false;
		}
		server.next = idle[nhrt ? 1 : 0];
		idle[nhrt ? 1 : 0] = server;
		return true;
	}

	J9ServerThread take(boolean nhrt) {
		synchronized (getAddLock(nhrt)) {
			J9ServerThread server = idle[nhrt ? 1 : 0];
			if (server != null) {
				idle[nhrt ? 1 : 0] = server.next;
				server.next = null;
			}
			return server;
		}
	}

	/**
	 * Wakes the idle servers to end.
	 */
	void close() {
		for (int i = 0; i < 2; i++) {
			synchronized (addLocks[i]) {
				closed = true;
				for (J9ServerThread server = idle[i]; server != null; server = server.next) {
					server.wakeUp(true);
				}
				idle[i] = null;
			}
		}
	}
}
