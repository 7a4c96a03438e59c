package javax.realtime;

/**
 * A scope of the given size; the host VM's region of that size is not rebuilt.
 */
public class LTMemory extends ScopedMemory {

	public LTMemory(long size) {
	}
}
