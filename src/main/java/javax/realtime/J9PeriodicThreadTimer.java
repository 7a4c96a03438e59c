package javax.realtime;

/**
 * Drives release and deadline events for a periodic realtime thread. User handlers cannot be
 * attached to it.
 */
final class J9PeriodicThreadTimer extends J9InternalTimerBase {

	long nextRelease;
	long nextDeadline;
	private boolean nextFireIsRelease;
	private boolean nextFireIsDeadline;

    public J9PeriodicThreadTimer() {
	}

	void initialize(RealtimeThread thread) {
		this.thread = thread;
	}

	@Override
	boolean isPeriodicThreadTimer() {
		return true;
	}
	
	static J9PeriodicThreadTimer allocate(RealtimeThread thread) {
		try {
			// Do allocation in the RealtimeThread's memory area
			J9PeriodicThreadTimer timer = (J9PeriodicThreadTimer) MemoryArea.getMemoryArea(thread).newInstance(J9PeriodicThreadTimer.class);
			timer.initialize(thread);
			return timer;
		} catch (InstantiationException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (java.lang.IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}

	@Override
	public void start(boolean disabled) {
		active = true;  // set before we calculate the fire time
		enabled = !disabled;

		PeriodicParameters parameters = (PeriodicParameters) thread.getReleaseParameters();
		long firstRelease;


		long effectiveStart = parameters.effectiveStart;
		// A positive effectiveStart means a delayed start. An absolute start already in the past
		// releases now without sleeping, while a relative start is measured from now.
		boolean isStartingLater = effectiveStart > 0;
		if (isStartingLater) {
			if (parameters.start instanceof AbsoluteTime) {
				// Check that the effective start time isn't in the past, if it is, there's no sleep required
				long now = J9RealtimeClock.getCurrentTimeNanos();
				if (effectiveStart > now) {
					// The sleep will be still needed because the start isn't a past date
					firstRelease = effectiveStart;
				} else {
					// The sleep will no longer be needed because the start is a past date
					isStartingLater = false;
					firstRelease = now;
				}
			} else {
				// A sleep is needed, so we need an absolute time for now
				firstRelease = J9RealtimeClock.getFutureTimeNanos(effectiveStart);
			}
		} else {
			// No sleep needed, the first release is now
			firstRelease = J9RealtimeClock.getCurrentTimeNanos();
		}
	
		// Enable it always for threads
		handlerList.setContributionToFireability(true);
		
		// Set the fake release time of "now" so that the deadline is calculated
		// to be from now
		nextRelease = firstRelease;
			
		// This advances nextRelease one period past firstRelease, so the queued event is the
		// second release. For example, a first release at 1000 with period 100 queues 1100.
		if(updateTimesAtRelease(parameters)) {
			setNextEvent();
		}
		
		// Only do a sleep if we have a start time in the future
		if (isStartingLater) {
			HighResolutionTime.sleepOrWaitUntil(firstRelease, false, this);
		}
	}

	@Override
	void _J9_fireTimerInternal() {
		if (!thread.isAlive() || (thread.timer != this)) {
			return;
		}

		ReleaseParameters releaseParms = thread.getReleaseParameters();
		if ((releaseParms == null) || (!releaseParms.isPeriodicParameters())) {
			thread.timer = null;  // don't think about this timer anymore
			return;
		}

		PeriodicParameters parms = (PeriodicParameters) releaseParms;
		// Both flags false means this firing only caches the miss handler (see
		// updateTimesAtRelease).
		if (nextFireIsDeadline || nextFireIsRelease) {
			if (thread.blockedForReleaseEvent) {
				// the thread is still waiting for its release
				return;
			}
			if (nextFireIsDeadline) {
				// We are still behind in handling the previous release yet we have
				// another deadline.  We have a miss.
				thread.missCount++;
				// If this thread has a miss handler, bump it's count
				if (missHandler != null) {
					thread.descheduled = true;
					try {
						synchronized(missHandler.lock){
							// Fires the miss handler once per accumulated miss. Overflow and MIT
							// exceptions are ignored, and the count is reset afterwards.
							for (int i = 0; i < thread.missCount; i++) {
								missHandler.getAndIncrementPendingFireCount();
							}
						}
					} catch(MITViolationException e) {						
					} catch(ArrivalTimeQueueOverflowException e) {						
					}
					// Always reset the miss count
					thread.missCount = 0;
				}
			}
			// go to the next event
			if (nextFireIsRelease) {
				// set up the next release, and wake up a pending waitForNextPeriod
				releaseThread();
				setNextEvent();
			} else {
				// if we're here with isDeadline true then our next event is
				// the corresponding release time
				nextFireIsRelease = true;
				nextFireIsDeadline = false;
				setNextEvent();
			}
		} else {
			// The event we just handled was neither a release nor a deadline:
			// cache the miss handler now and queue the next event unless the
			// thread is descheduled.
			cacheMissHandler(parms);
			if (!thread.descheduled) {
				setNextEvent();
			}
		}
	}

	@Override
	boolean _J9_useDispatchLatency() {
		return false;
	}

	private boolean updateTimesAtRelease(PeriodicParameters parms) {
		boolean readyToSetUpTimer = true;

		long previousRelease = nextRelease;

		// Prepare to wait for next release
		nextRelease = HighResolutionTime.addNanoTime(previousRelease, parms.effectivePeriod);

		// there is a deadline
		if ((parms.effectiveDeadline >= 0)
				&& ((nextDeadline = HighResolutionTime.addNanoTime(previousRelease, parms.effectiveDeadline)) >= 
								previousRelease)) {
			// If we're a no-heap thread and the miss handler is in heap, it is not
			// cached here, to keep from entering heap.
			if ((parms.missHandlerAllocatedInHeap) && (Thread.currentThread() instanceof NoHeapRealtimeThread)) {
				// Fire now with neither flag set, so the miss handler gets cached
				// when the timer fires.
				fireTime = J9RealtimeClock.getCurrentTimeNanos();
				missHandlerCompatibleWithNoHeapTimerQueue = false;
				nextFireIsRelease = false;
				nextFireIsDeadline = false;
				_J9_addToQueue();
				readyToSetUpTimer = false;
			} else {
				cacheMissHandler(parms);
			}
		} else {
			// There is no deadline to watch
			nextDeadline = -1;
			missHandler = null;
			missHandlerCompatibleWithNoHeapTimerQueue = true;
			nextFireIsRelease = true;
			nextFireIsDeadline = false;
		}
		
		return readyToSetUpTimer;
	}

	private void setNextEvent() {
		fireTime = nextFireIsRelease ? nextRelease : nextDeadline;
		_J9_addToQueue();
	}

	private void cacheMissHandler(PeriodicParameters parms) {
		setAssociatedDeadlineMissHandler(parms);

		// Whichever one is sooner releases or deadlines,
		// replaces the fireTime.
		nextFireIsRelease = (nextRelease <= nextDeadline);
		nextFireIsDeadline = (nextRelease >= nextDeadline);
	}

	public void releaseThread() {
		PeriodicParameters parms = (PeriodicParameters) thread.getReleaseParameters();
		
		if (!thread.descheduled) {
			synchronized (thread.timer.lock) {
				thread.blockedForReleaseEvent = false;
				thread.pendingReleases++;
			}
			
			if(updateTimesAtRelease(parms)) {
				setNextEvent();
			}
		} else {
			// A descheduled thread still has its times advanced, but no event is queued.
			updateTimesAtRelease(parms);
		}

	}

	// Handlers cannot be attached to this timer
	@Override
	public void addHandler(AsyncEventHandler handler) {
		throw new IllegalAssignmentError();
	}

	@Override
	public void bindTo(String happening) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setHandler(AsyncEventHandler handler) {
		// A null handler is accepted and does nothing.
		if (handler != null) {
			throw new IllegalAssignmentError();
		}
	}
}
