/*
 * Tests the server threads that run async event handlers: reuse of one pooled server across fires
 * and handlers, bound handlers that keep their own thread, servers started ahead of time in
 * immortal memory, the J9Semaphore, and servers whose scope is torn down. Rec records each run's
 * thread and scheduling parameters and flags overlapping runs. poll waits for a condition and
 * idleOnTop checks which server sits first among a pool's idle ones. Pools are read from the
 * memory area that owns them.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class ServerThreadTest {

	static boolean poll(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms for up to 5 s; answers false on timeout.
		for (long end = System.nanoTime() + 5_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
			if (System.nanoTime() > end) {
				return false;
			}
		}
		return true;
	}

	static boolean idleOnTop(J9ServerThreadPool pool, Thread thread) {
		// A null pool counts as not on top.
		J9ServerThread top = pool == null ? null : pool.idle[0];
		return top != null && top.thread == thread;
	}

	/** Records each run's thread and scheduling parameters, and whether two runs overlapped. */
	static class Rec extends AsyncEventHandler {
		final List<Thread> threads = new CopyOnWriteArrayList<>();
		final List<Object> params = new CopyOnWriteArrayList<>();
		final AtomicInteger running = new AtomicInteger();
		volatile boolean overlap;

		Rec(int priority) {
			super(new PriorityParameters(priority), null, null, null, null, false, null);
		}

		public void handleAsyncEvent() {
			// Set if another run of this handler is already going.
			overlap |= running.incrementAndGet() > 1;
			threads.add(Thread.currentThread());
			params.add(RealtimeThread.currentRealtimeThread().getSchedulingParameters());
			try {
				// The 30 ms sleep widens the window in which a second run would overlap.
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
			running.decrementAndGet();
		}
	}

	@Test
	void handlerFiredThriceRunsThriceOnOneServerThenItsPooledServerServesTheNextHandler() throws Exception {
		Rec h = new Rec(25);
		AsyncEvent event = new AsyncEvent();
		event.addHandler(h);
		event.fire();
		event.fire();
		event.fire();
		// Three fires are served one after another by one server, which then goes idle in the heap
		// pool.
		assertTrue(poll(() -> h.threads.size() >= 3));
		Thread server = h.threads.get(0);
		assertTrue(poll(() -> idleOnTop(HeapMemory.instance().getServerPool(), server)), "server back in heap pool");
		assertEquals(List.of(server, server, server), h.threads);
		assertFalse(h.overlap, "two runs at once");
		assertTrue(server.getName().startsWith("RTAEHServer-"), server.getName());
		assertEquals(List.of(h.getSchedulingParameters(), h.getSchedulingParameters(), h.getSchedulingParameters()), h.params);
		J9ServerThread pooled = HeapMemory.instance().getServerPool().idle[0];
		// After running the priority-25 handler, the pooled server's thread is back on its
		// original parameters.
		assertSame(pooled.originalSchedulingParameters, pooled.thread.getSchedulingParameters());

		Rec next = new Rec(20);
		// A raised pending fire count on a new heap handler is served by the idle server.
		next.getAndIncrementPendingFireCount();
		assertTrue(poll(() -> next.threads.size() == 1));
		assertSame(server, next.threads.get(0));
	}

	@Test
	void boundHandlerRunsEveryFireOnItsOwnThreadAndNeverJoinsAPool() throws Exception {
		List<Thread> runs = new CopyOnWriteArrayList<>();
		// A bound handler runs every fire on its own server thread.
		BoundAsyncEventHandler h = new BoundAsyncEventHandler() {
			public void handleAsyncEvent() {
				runs.add(Thread.currentThread());
			}
		};
		Thread own = h.associatedServerThread.thread;
		for (int i = 1; i <= 3; i++) {
			h.getAndIncrementPendingFireCount();
			int n = i;
			// Waits for run n and for the thread to be blocked again before the next fire.
			assertTrue(poll(() -> runs.size() == n && own.getState() == Thread.State.WAITING));
		}
		assertEquals(List.of(own, own, own), runs);
		J9ServerThreadPool pool = HeapMemory.instance().getServerPool();
		// Walks the heap pool's idle chain to show the bound thread is never in it.
		for (J9ServerThread s = pool == null ? null : pool.idle[0]; s != null; s = s.next) {
			assertNotSame(own, s.thread);
		}
	}

	@Test
	void preStartedServerIdlesInImmortalPoolAndServesTheNextFire() throws Exception {
		// A server allocated and started ahead of time in immortal memory; the counter reaches 1
		// once it is idle.
		J9ServerThread s = J9ServerThread.allocate(ImmortalMemory.instance(), false);
		J9ServerThreadPoolCounter counter = new J9ServerThreadPoolCounter();
		s.start(true, true, counter);
		assertTrue(poll(() -> counter.get() == 1));
		assertSame(s, ImmortalMemory.instance().getServerPool().idle[0]);
		Rec[] h = new Rec[1];
		// Made in immortal memory, so the immortal pool's idle server serves it.
		ImmortalMemory.instance().executeInArea(() -> h[0] = new Rec(20));
		h[0].getAndIncrementPendingFireCount();
		assertTrue(poll(() -> h[0].threads.size() == 1));
		assertSame(s.thread, h[0].threads.get(0));
	}

	static Thread waiter(J9Semaphore sem, List<Object> out) {
		Thread t = new Thread(() -> {
			try {
				sem.waitSemaphore();
				out.add("woke");
			} catch (InterruptedException e) {
				out.add(e);
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void semaphoreKeepsAPostBlocksAWaitUntilPostedAndEndsAWaitOnInterrupt() throws Exception {
		List<Object> out = new CopyOnWriteArrayList<>();
		J9Semaphore posted = new J9Semaphore(0);
		// A post made before any wait is kept, so the waiter wakes at once.
		posted.postSemaphore();
		waiter(posted, out).join(5000);
		assertEquals(List.of("woke"), out);

		J9Semaphore sem = new J9Semaphore(0);
		Thread blocked = waiter(sem, out);
		// The second waiter blocks until the post.
		assertTrue(poll(() -> blocked.getState() == Thread.State.WAITING));
		assertEquals(1, out.size());
		sem.postSemaphore();
		blocked.join(5000);
		assertEquals(List.of("woke", "woke"), out);

		Thread interrupted = waiter(new J9Semaphore(0), out);
		assertTrue(poll(() -> interrupted.getState() == Thread.State.WAITING));
		// Interrupting a blocked wait ends it with an InterruptedException, which the waiter
		// records.
		interrupted.interrupt();
		interrupted.join(5000);
		assertEquals(3, out.size());
		assertInstanceOf(InterruptedException.class, out.get(2));
	}

	@Test
	void scopedHandlersServerPoolsInItsScopeAndEndsWhenTheScopeIsTornDown() throws Exception {
		LTMemory scope = new LTMemory(16 * 1024);
		Rec[] h = new Rec[1];
		boolean[] pooled = new boolean[2];
		RealtimeThread rt = new RealtimeThread(null, null, null, null, null, () -> scope.enter(() -> {
			h[0] = new Rec(20);
			try {
				// Fired with immortal memory current, yet the server goes idle in the pool of the
				// handler's scope.
				ImmortalMemory.instance().executeInArea(() -> h[0].getAndIncrementPendingFireCount());
				pooled[0] = poll(() -> h[0].threads.size() == 1 && idleOnTop(scope.getServerPool(), h[0].threads.get(0)));
				// The second fire reuses that server, which goes idle in the scope's pool again.
				h[0].getAndIncrementPendingFireCount();
				pooled[1] = poll(() -> h[0].threads.size() == 2 && idleOnTop(scope.getServerPool(), h[0].threads.get(1)));
			} catch (InterruptedException e) {
			}
		}));
		rt.start();
		rt.join(20000);
		assertFalse(rt.isAlive());
		assertTrue(pooled[0], "first server pooled in the scope");
		assertTrue(pooled[1], "server pooled again after reuse");
		Thread server = h[0].threads.get(0);
		assertSame(server, h[0].threads.get(1));
		// Leaving the scope tears it down and closes its pool, so the idle server ends.
		server.join(5000);
		assertFalse(server.isAlive(), "idle server outlived its scope");
	}

	@Test
	void serverBusyWhenItsScopeIsTornDownEnds() throws Exception {
		LTMemory scope = new LTMemory(16 * 1024);
		Rec[] h = new Rec[1];
		RealtimeThread rt = new RealtimeThread(null, null, null, null, null, () -> scope.enter(() -> {
			h[0] = new Rec(20);
			// The scope is left while the server is still running the handler; the torn-down scope
			// gives no new pool, so the server ends rather than going idle.
			h[0].getAndIncrementPendingFireCount();
		}));
		rt.start();
		rt.join(5000);
		assertTrue(poll(() -> h[0].threads.size() == 1));
		Thread server = h[0].threads.get(0);
		server.join(5000);
		assertFalse(server.isAlive(), "server pooled again after its scope was torn down");
	}
}
