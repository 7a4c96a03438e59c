/*
 * Singleton area in which the timer thread and the default scheduler are made.
 */
package javax.realtime;

public final class ImmortalMemory extends MemoryArea {

	private static final ImmortalMemory instance = new ImmortalMemory();

	private ImmortalMemory() {
	}

	public static ImmortalMemory instance() {
		return instance;
	}
}
