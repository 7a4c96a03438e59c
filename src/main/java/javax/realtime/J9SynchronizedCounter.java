/*
 * Integer counter whose increment and read share the object's monitor.
 */
package javax.realtime;

class J9SynchronizedCounter {

	private int value;

	J9SynchronizedCounter(int value) {
		this.value = value;
	}

	synchronized int increment() {
		return ++value;
	}

	synchronized int get() {
		return value;
	}
}
