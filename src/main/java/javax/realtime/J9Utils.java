package javax.realtime;

class J9Utils {

	/**
	 * The handle of an object's monitor; here the monitor is the object's own, named by its
	 * identity hash.
	 */
	static long getMonitorOfObject(Object object) {
		return System.identityHashCode(object);
	}
}
