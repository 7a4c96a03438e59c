/*
 * Exercises AsyncEvent handler lists: duplicate and null adds, removal, replacement, ordering by
 * priority at fire time, fireable counts, wrapped references between scopes, firing from a no-heap
 * thread, and the default scheduler. Most tests give their handlers the recording scheduler rec,
 * so a fire only appends the handler and the memory area current at dispatch to shared lists, and
 * order shows dispatch order. The first test instead uses real handlers inside a fresh scope and
 * identifies their server threads by the number at the end of each thread's name.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

class AsyncEventTest {

	/**
	 * Vector is synchronized, because rec can be called on a thread other than the test's, as in
	 * the no-heap test.
	 */
	final List<Object> order = new Vector<>();
	final List<MemoryArea> areas = new Vector<>();
	final Scheduler rec = new Scheduler() {
		public void fireSchedulable(Schedulable s) {
			order.add(s);
			areas.add(RealtimeThread.getCurrentMemoryArea());
		}
	};

	/**
	 * Builds a handler of the given priority whose scheduler is rec, so firing it is recorded
	 * rather than run.
	 */
	AsyncEventHandler h(int priority) {
		AsyncEventHandler h = new AsyncEventHandler(new PriorityParameters(priority), null, null, null, null, false, null);
		h.setScheduler(rec);
		return h;
	}

	/**
	 * Reads the private fireableCount by reflection; the tests expect it to equal the number of
	 * contributing lists that hold the handler.
	 */
	static int fireable(AsyncEventHandler h) throws Exception {
		Field f = AsyncEventHandler.class.getDeclaredField("fireableCount");
		f.setAccessible(true);
		return f.getInt(h);
	}

	static int count(AsyncEvent e) {
		return e.handlerList.getNumberOfHandlers();
	}

	@Test
	void twoHandlersRunOncePerFireHigherScheduledFirst() {
		// done waits for 2 handlers times 2 fires = 4 runs; dispatched holds every run until both
		// fires are dispatched, so no server goes back idle in between.
		CountDownLatch done = new CountDownLatch(4), dispatched = new CountDownLatch(1);
		Map<Integer, Queue<Integer>> servers = new ConcurrentHashMap<>();
		// a fresh scope has no idle servers, and the handlers hold theirs until both are dispatched:
		// each gets a new one, numbered in dispatch order
		new LTMemory(1 << 16).enter(() -> {
			AsyncEvent e = new AsyncEvent();
			for (int p : new int[] { 20, 30 }) {
				e.addHandler(new AsyncEventHandler(new PriorityParameters(p), null, null, null, null, false, () -> {
					assertDoesNotThrow(() -> dispatched.await());
					String name = Thread.currentThread().getName();
					servers.computeIfAbsent(p, k -> new ConcurrentLinkedQueue<>())
							.add(Integer.parseInt(name.substring(name.lastIndexOf('-') + 1)));
					done.countDown();
				}));
			}
			e.fire();
			dispatched.countDown();
			e.fire();
			assertTrue(assertDoesNotThrow(() -> done.await(5, TimeUnit.SECONDS)));
		});
		assertEquals(2, servers.get(20).size());
		assertEquals(2, servers.get(30).size());
		// Priority 30 is dispatched before 20, so its first server was created first and has the
		// smaller number.
		assertTrue(servers.get(30).peek() < servers.get(20).peek());
	}

	@Test
	void addsOnceAndRemoveDetaches() throws Exception {
		AsyncEvent e = new AsyncEvent();
		AsyncEventHandler a = h(20);
		e.addHandler(a);
		// A second add of the same handler and an add of null both leave the count at 1.
		e.addHandler(a);
		e.addHandler(null);
		assertEquals(1, count(e));
		assertEquals(1, fireable(a));
		assertTrue(e.handledBy(a));
		e.removeHandler(a);
		// Removing a handler that is already gone changes nothing.
		e.removeHandler(a);
		assertFalse(e.handledBy(a));
		assertEquals(0, count(e));
		assertEquals(0, fireable(a));
		e.fire();
		assertTrue(order.isEmpty());
	}

	@Test
	@Timeout(value = 5, threadMode = ThreadMode.SEPARATE_THREAD) // a pooled node handed out twice can close the list into a loop
	void setHandlerReplacesEmptiesAndLeavesAWholeList() throws Exception {
		AsyncEvent e = new AsyncEvent();
		AsyncEventHandler a = h(20), b = h(30), c = h(25);
		e.addHandler(a);
		e.addHandler(b);
		// setHandler drops a and b, and their fireable counts fall back to 0.
		e.setHandler(c);
		assertFalse(e.handledBy(a) || e.handledBy(b));
		assertTrue(e.handledBy(c));
		assertEquals(0, fireable(a) + fireable(b));
		// Passing null empties the list and detaches c.
		e.setHandler(null);
		assertEquals(0, count(e));
		assertEquals(0, fireable(c));
		// the pool of freed nodes must not hand out a node twice
		AsyncEventHandler x = h(11), y = h(12), z = h(13);
		e.addHandler(x);
		e.addHandler(y);
		e.addHandler(z);
		assertTrue(e.handledBy(x) && e.handledBy(y) && e.handledBy(z));
		assertEquals(3, count(e));
		e.fire();
		// Priorities 13, 12 and 11 are dispatched highest first, giving z, y, x.
		assertEquals(List.of(z, y, x), order);
	}

	@Test
	void priorityChangedAfterAttachingTakesItsPlaceAtNextFire() {
		AsyncEvent e = new AsyncEvent();
		AsyncEventHandler a = h(20), b = h(30);
		e.addHandler(a);
		e.addHandler(b);
		((PriorityParameters) a.getSchedulingParameters()).setPriority(40);
		e.fire();
		assertEquals(List.of(a, b), order);
	}

	@Test
	void fireableCountFollowsContributingLists() throws Exception {
		AsyncEventHandler a = h(20);
		AsyncEvent e1 = new AsyncEvent(), e2 = new AsyncEvent();
		e1.addHandler(a);
		e2.addHandler(a);
		// A list allocated here does not contribute at first, so adding a keeps the count at the 2
		// from e1 and e2.
		J9HandlerList off = J9HandlerList.allocate(this);
		off.addHandler(a);
		assertEquals(2, fireable(a));
		// Switching contribution on counts a once more (3); switching it off returns the count to
		// 2.
		off.setContributionToFireability(true);
		assertEquals(3, fireable(a));
		off.setContributionToFireability(false);
		// a list that does not contribute leaves the counts alone when it is set or cleaned
		off.setHandler(a);
		off.clean();
		// The two event lists answer clean differently, but after both are cleaned a counts 0.
		assertFalse(e1.handlerList.clean());
		assertTrue(e2.handlerList.clean());
		assertEquals(0, fireable(a));
	}

	@Test
	void wrapsOnlyHandlersOfShorterLivedScopes() {
		ScopedMemory outer = new LTMemory(1 << 16), inner = new LTMemory(1 << 16);
		AsyncEventHandler a = h(20);
		outer.enter(() -> inner.enter(() -> {
			for (MemoryArea area : new MemoryArea[] { inner, outer, HeapMemory.instance(), ImmortalMemory.instance() }) {
				// From inner, no target area produces a wrapper, whichever area is passed.
				assertNull(J9WrappedReference.getWrappedReference(inner, a, area));
			}
			// Only outer paired with inner, the scope entered inside outer, gives a wrapper that
			// holds a until removeReference clears it.
			J9WrappedReference w = J9WrappedReference.getWrappedReference(outer, a, inner);
			assertSame(a, w.getHandler());
			w.removeReference();
			assertNull(w.getHandler());
		}));
	}

	@Test
	void noHeapThreadFiresScopedEventWithHeapHandlerFromHeap() throws Exception {
		AsyncEventHandler a = h(20);
		NoHeapRealtimeThread t = new NoHeapRealtimeThread(null, null, null, () -> new LTMemory(1 << 16).enter(() -> {
			AsyncEvent e = new AsyncEvent();
			e.addHandler(a);
			e.fire();
		}));
		t.start();
		t.join(5000);
		assertEquals(List.of(a), order);
		// The handler is dispatched with the heap current, where a was made, not the scope the
		// thread had entered.
		assertEquals(List.of(HeapMemory.instance()), areas);
	}

	@Test
	void defaultSchedulerIsThePrioritySchedulerInImmortalMemory() {
		Scheduler s = new AsyncEventHandler().getScheduler();
		assertSame(PriorityScheduler.instance(), s);
		// The default scheduler lives in immortal memory.
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(s));
	}

	@Test
	void bindToIsRefused() {
		assertThrows(UnknownHappeningException.class, () -> new AsyncEvent().bindTo("any"));
	}
}
