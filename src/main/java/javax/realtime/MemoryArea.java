package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the bookkeeping of the host VM's memory regions: every area is found again by its
 * memorySpaceRef, and every object made through newInstance (or registered by the package's own
 * constructors) by the area it was made in. Other objects count as heap.
 */
public abstract class MemoryArea {

	private static final AtomicLong lastRef = new AtomicLong();
	private static final Map<Long, MemoryArea> areasByRef = new ConcurrentHashMap<Long, MemoryArea>();
	private static final Map<Object, MemoryArea> areasOfObjects = Collections
			.synchronizedMap(new WeakHashMap<Object, MemoryArea>());

	final long memorySpaceRef = lastRef.incrementAndGet();
	J9InternalMemoryPortal portal = new J9InternalMemoryPortal();

	MemoryArea() {
		areasByRef.put(memorySpaceRef, this);
	}

	static MemoryArea getCurrentMemoryArea() {
		return RealtimeThread.getCurrentMemoryArea();
	}

	public static MemoryArea getMemoryArea(Object object) {
		MemoryArea area = areasOfObjects.get(object);
		return area == null ? HeapMemory.instance() : area;
	}

	static MemoryArea getMemoryAreaFromRef(long ref) {
		return areasByRef.get(ref);
	}

	/**
	 * Records that the object was made in the current memory area.
	 */
	static void allocatedInCurrentArea(Object object) {
		areasOfObjects.put(object, getCurrentMemoryArea());
	}

	public Object newInstance(Class type) throws IllegalAccessException, InstantiationException {
		try {
			return newInstance(type.getDeclaredConstructor(), null);
		} catch (NoSuchMethodException e) {
			throw (InstantiationException) new InstantiationException().initCause(e);
		} catch (InvocationTargetException e) {
			throw (InstantiationException) new InstantiationException().initCause(e.getCause());
		}
	}

	/**
	 * Runs the constructor with this area current, as executeInArea does.
	 */
	public Object newInstance(Constructor constructor, Object[] args)
			throws IllegalAccessException, InstantiationException, InvocationTargetException {
		J9ScopeStack stack = enterStack();
		try {
			Object object = constructor.newInstance(args);
			areasOfObjects.put(object, this);
			return object;
		} finally {
			stack.restorePreviousStack();
		}
	}

	public void executeInArea(Runnable logic) {
		J9ScopeStack stack = enterStack();
		try {
			logic.run();
		} finally {
			stack.restorePreviousStack();
		}
	}

	/**
	 * Pushes a new stack frame of the current thread that ends at this area.
	 */
	private J9ScopeStack enterStack() {
		J9ScopeStack stack = RealtimeThread.currentScopeStack();
		if (!stack.pushNewStack(this)) {
			throw new InaccessibleAreaException();
		}
		return stack;
	}

	/**
	 * Answers true when the area is pushed on the stack as a non-default initial memory area.
	 */
	boolean setAsInitialFor(J9ScopeStack stack) {
		if (stack.getRefOfTop() == memorySpaceRef) {
			return false;
		}
		stack.pushNonScope(this);
		return true;
	}

	J9ServerThreadPool getServerPool() {
		return portal.pool;
	}

	synchronized J9ServerThreadPool createServerPool() {
		if (portal.pool == null) {
			portal.pool = new J9ServerThreadPool();
		}
		return portal.pool;
	}
}
