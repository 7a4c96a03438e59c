/*
 * Singleton heap area; any object whose area was never recorded counts as being here.
 */
package javax.realtime;

public final class HeapMemory extends MemoryArea {

	private static final HeapMemory instance = new HeapMemory();

	private HeapMemory() {
	}

	public static HeapMemory instance() {
		return instance;
	}
}
