/*
 * Checks how realtime threads stack memory areas: nested scope entry with reference counts and
 * parents, executeInArea and newInstance cutting the stack and restoring it, a thread's initial
 * scope holding back teardown, the order of shutdown and final cleanup on the last exit, growth of
 * a portal's transfer list, and J9ScopeStack frames. Threads are started through start, which
 * stores any Throwable from their logic in failure; join rethrows it, so a failed assertion inside
 * a thread fails the test.
 */
package javax.realtime;

import static javax.realtime.RealtimeThread.getCurrentMemoryArea;
import static javax.realtime.RealtimeThread.getMemoryAreaStackDepth;
import static javax.realtime.RealtimeThread.getOuterMemoryArea;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Semaphore;
import org.junit.jupiter.api.Test;

class MemoryAreaTest {

	final HeapMemory heap = HeapMemory.instance();
	/**
	 * volatile so the test thread sees a failure set on the spawned thread.
	 */
	volatile Throwable failure;

	RealtimeThread start(MemoryArea area, Runnable logic) {
		// A null area leaves the heap as the only area below the logic, as the first test checks.
		RealtimeThread t = new RealtimeThread(null, null, null, area, null, () -> {
			try {
				logic.run();
			} catch (Throwable e) {
				failure = e;
			}
		});
		t.start();
		return t;
	}

	void join(Thread t) throws Throwable {
		t.join();
		// Rethrowing makes an assertion failure on the other thread fail this test.
		if (failure != null)
			throw failure;
	}

	static int count(ScopedMemory s) {
		// Looks the scope up by its memorySpaceRef and reads its count of counted entries.
		return ScopedMemory.getReferenceCount(s.memorySpaceRef);
	}

	@Test
	void realtimeThreadEntersTwoNestedScopes() throws Throwable {
		LTMemory a = new LTMemory(1024), b = new LTMemory(1024);
		join(start(null, () -> {
			// Only the heap is on the stack.
			assertEquals(1, getMemoryAreaStackDepth());
			assertSame(heap, getCurrentMemoryArea());
			a.enter(() -> {
				assertEquals(2, getMemoryAreaStackDepth());
				assertSame(a, getCurrentMemoryArea());
				assertSame(heap, getOuterMemoryArea(0));
				assertSame(a, getOuterMemoryArea(1));
				assertEquals(1, count(a));
				b.enter(() -> {
					assertEquals(3, getMemoryAreaStackDepth());
					// On its first counted entry, b takes the scope underneath it, a, as its
					// parent.
					assertEquals(a.memorySpaceRef, ScopedMemory.getParent(b.memorySpaceRef));
				});
				assertEquals(2, getMemoryAreaStackDepth());
				assertEquals(a.memorySpaceRef, RealtimeThread.currentScopeStack().getRefOfTopScope());
				// Once b is left, no entries remain and its count is back to 0.
				assertEquals(0, count(b));
			});
			assertEquals(1, getMemoryAreaStackDepth());
			assertEquals(0, count(a));
		}));
	}

	@Test
	void executeInAreaAndNewInstanceCutTheStackAndRestoreIt() {
		LTMemory a = new LTMemory(1024), b = new LTMemory(1024), c = new LTMemory(1024);
		ImmortalMemory immortal = ImmortalMemory.instance();
		a.enter(() -> b.enter(() -> {
			// Running in a cuts the stack down to heap and a (depth 2), so c entered here gets a
			// as its parent.
			a.executeInArea(() -> {
				assertEquals(2, getMemoryAreaStackDepth());
				assertSame(a, getCurrentMemoryArea());
				c.enter(() -> assertEquals(a.memorySpaceRef, ScopedMemory.getParent(c.memorySpaceRef)));
			});
			// Immortal memory is not on the stack, so the logic runs on a fresh stack that holds
			// only immortal memory.
			immortal.executeInArea(() -> {
				assertEquals(1, getMemoryAreaStackDepth());
				assertSame(immortal, getOuterMemoryArea(0));
			});
			// c is not on the current stack, so it cannot be entered this way and the logic never
			// runs.
			assertThrows(InaccessibleAreaException.class, () -> c.executeInArea(() -> fail("ran")));
			// After each call the full stack heap, a, b is back.
			assertEquals(3, getMemoryAreaStackDepth());
			assertSame(b, getCurrentMemoryArea());
			assertEquals(b.memorySpaceRef, RealtimeThread.currentScopeStack().getRefOfTopScope());
			try {
				// newInstance allocates in a but leaves b as the current area.
				assertSame(a, MemoryArea.getMemoryArea(a.newInstance(Object.class)));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			assertSame(b, getCurrentMemoryArea());
		}));
	}

	@Test
	void initialScopeRunsOnTopAndDelaysTeardownUntilTheThreadEnds() throws Throwable {
		LTMemory s = new LTMemory(1024);
		Semaphore go = new Semaphore(0);
		StringBuilder log = new StringBuilder();
		// Started with s as its initial area, the thread runs with s above the heap; its
		// initial-area count keeps s alive after the test thread leaves s.
		RealtimeThread t = start(s, () -> {
			assertSame(s, getCurrentMemoryArea());
			assertEquals(2, getMemoryAreaStackDepth());
			go.acquireUninterruptibly();
		});
		// The wrapper only logs its precedence; it is not run while the thread still holds s.
		s.enter(() -> s.addToShutdownList(wrapper(log, J9ScopeShutdownWrapper.FIRST_PRECEDENCE)));
		// Leaving s here is not the last use, so nothing has run yet.
		assertEquals("", log.toString());
		go.release();
		join(t);
		// Once the thread ends, its hold on s goes and the shutdown wrapper runs.
		assertEquals("1", log.toString());
	}

	static J9ScopeShutdownWrapper wrapper(StringBuilder log, int precedence) {
		return new J9ScopeShutdownWrapper() {
			protected boolean shutdown() {
				log.append(precedence);
				return false;
			}

			protected int getPrecedence() {
				return precedence;
			}
		};
	}

	@Test
	void lastExitRunsShutdownByPrecedenceThenFinalCleanup() {
		LTMemory s = new LTMemory(1024);
		StringBuilder log = new StringBuilder();
		AsyncEventHandler handler = new AsyncEventHandler();
		AsyncEvent[] event = new AsyncEvent[1];
		s.enter(() -> {
			s.addToFinalCleanupList(new J9ScopeFinalCleanupWrapper() {
				protected void cleanup() {
					log.append('F');
				}
			});
			// Two wrappers of each precedence; on the last exit both precedence-1 wrappers run,
			// then both precedence-2 ones, then the cleanup: "1122F".
			for (int p : new int[] { 2, 1, 2, 1 })
				s.addToShutdownList(wrapper(log, p));
			event[0] = new AsyncEvent();
			event[0].addHandler(handler);
			assertTrue(event[0].handledBy(handler));
		});
		assertEquals("1122F", log.toString());
		// After teardown the event no longer counts the handler.
		assertFalse(event[0].handledBy(handler));
		// Teardown replaced the portal with an empty one, so entering and leaving again runs
		// nothing.
		s.enter(() -> {
		});
		assertEquals("1122F", log.toString());
	}

	@Test
	void portalRunInItsAreaDoublesTheTransferList() {
		LTMemory s = new LTMemory(1024);
		s.enter(() -> {
			J9InternalMemoryPortal p = s.portal;
			// Each run of the portal in its own area doubles transferList, here to 4, 8 and 16,
			// and entries already stored keep their slots.
			s.executeInArea(p);
			assertEquals(4, p.transferList.length);
			p.transferList[3] = "x";
			s.executeInArea(p);
			assertEquals(8, p.transferList.length);
			p.transferList[7] = "y";
			s.executeInArea(p);
			assertEquals(16, p.transferList.length);
			assertEquals("x", p.transferList[3]);
			assertEquals("y", p.transferList[7]);
		});
	}

	@Test
	void scopeStackFramesNestExpandAndRestore() {
		LTMemory a = new LTMemory(1024);
		LTMemory[] s = new LTMemory[12];
		J9ScopeStack stack = new J9ScopeStack(heap);
		// This first frame holds heap and a.
		stack.pushScope(a);
		// Opens a new frame whose base is immortal memory.
		stack.pushNewSimpleStack(ImmortalMemory.instance());
		// refilled from another stack, the frame leaves the frames below it as they were
		stack.set(new J9ScopeStack(ImmortalMemory.instance()));
		assertEquals(1, stack.getDepth());
		assertEquals(0, stack.getRefOfTopScope());
		for (int i = 0; i < s.length; i++)
			stack.pushScope(s[i] = new LTMemory(1024));
		// Truncating at s[3] opens a frame of immortal plus s[0] to s[3], depth 5.
		assertTrue(stack.pushNewTruncatedStack(s[3]));
		assertEquals(5, stack.getDepth());
		assertSame(s[3], stack.getTop());
		// a is not in the current frame, so truncating at it is refused.
		assertFalse(stack.pushNewTruncatedStack(a));
		// Leaving the truncated frame brings back all 13 entries.
		stack.restorePreviousStack();
		assertEquals(13, stack.getDepth());
		assertEquals(s[11].memorySpaceRef, stack.getRefOfTopScope());
		for (int i = 11; i >= 0; i--) {
			assertSame(s[i], stack.getTop());
			// Each pop uncovers the scope pushed before it, down to immortal memory.
			stack.popScope(0);
		}
		assertSame(ImmortalMemory.instance(), stack.getTop());
		// Leaving the immortal frame brings back the first frame, heap and a.
		stack.restorePreviousStack();
		assertEquals(2, stack.getDepth());
		assertSame(heap, stack.getAreaAtIndex(0));
		assertSame(a, stack.getTop());
		assertEquals(a.memorySpaceRef, stack.getRefOfTopScope());
	}
}
