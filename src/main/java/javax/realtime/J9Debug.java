/*
 * Prints named checkpoints to standard error with the realtime clock's nanoseconds; the flag comes
 * from a system property.
 */
package javax.realtime;

class J9Debug {

	static final boolean traceDispatchTimes = Boolean.getBoolean("javax.realtime.traceDispatchTimes");

	static void checkpoint(String name) {
		System.err.println(name + " at " + J9RealtimeClock.getCurrentTimeNanos() + " ns");
	}
}
