package javax.realtime;

/**
 * Counts the pre-started servers that have reached their pool.
 */
class J9ServerThreadPoolCounter extends J9SynchronizedCounter {

	J9ServerThreadPoolCounter() {
		super(0);
	}
}
