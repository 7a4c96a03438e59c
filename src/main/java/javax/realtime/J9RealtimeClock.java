package javax.realtime;

final class J9RealtimeClock extends Clock {
   
    private static final J9RealtimeClock  RTCInstance = new J9RealtimeClock();
    // adjust System.nanoTime to be relative to Epoch time.
    private long epochAdjust;

    /**
     * epochAdjust is the offset from System.nanoTime to wall-clock nanos. An offset within 3 ms is
     * treated as zero.
     */
    private J9RealtimeClock() {
    	long initialTime = System.currentTimeMillis();
    	long nanos = System.nanoTime();
    	// Offset between wall-clock nanos and System.nanoTime
    	epochAdjust = initialTime * 1000000 - nanos;

    	// Check we're not more than 3 ms out (we don't want to hang up for too long)
    	if ((epochAdjust > -3000000) && (epochAdjust < 3000000)) {
    		// Good enough - we won't bother adjusting for microsecond granularity
    		epochAdjust = 0;
    	} else {
    		// adjust for microsecond accuracy
    		// because currentTimeMillis might be more than a millisecond old we
    		// may need to go around a loop a couple of times, loose scheduling
    		// could result in many go arounds.
    		long newTime;
    		// Spins until the millisecond value ticks, so both readings are taken just after a
    		// tick for finer alignment.
    		do {
    			newTime = System.currentTimeMillis();
    			nanos = System.nanoTime();
    		} while (newTime == initialTime);
    		epochAdjust = newTime * 1000000 - nanos;
    	}
    }

    public RelativeTime getEpochOffset() {
    	return new RelativeTime(0, 0, this);
    }

    public RelativeTime getResolution()  {
    	// Nanoseconds per cycle split into milliseconds and nanoseconds; for example,
    	// 1,000,000,000 cycles per second gives RelativeTime(0, 1).
    	long nanos = 1000000000 / getCyclesPerSecond();
    	return new RelativeTime(nanos / 1000000, (int)(nanos % 1000000), this);
    }

    public AbsoluteTime getTime() {
    	AbsoluteTime absTime = new AbsoluteTime();
    	getTime(absTime);
    	return absTime;
    }

    public AbsoluteTime getTime(AbsoluteTime t) {
        if (t != null) {
        	long nanos = getCurrentTimeNanos();
            t._J9_set(nanos, this);
        }
        return t;
    }
    
    public void setResolution(RelativeTime res) {
    	// The resolution of this clock cannot be set
        throw new UnsupportedOperationException();
    }
    
    static J9RealtimeClock instance() {
    	return RTCInstance;
    }

    /**
     * For this clock, the result is the target minus now, which is negative if the target has
     * passed.
     */
    static long getRemainingNanos(AbsoluteTime time) {
        if (time.getClock() == instance()) {
        	// Return nanos from real time to the given absolute time
        	return time._J9_convertToNanos() - getCurrentTimeNanos();
        } else {
        	RelativeTime diffTime = time.relative(time.getClock());
        	return diffTime._J9_convertToNanos();
   		}
    }
    
    /**
     * Nanoseconds since the epoch, based on System.nanoTime.
     */
    static long getCurrentTimeNanos() {
    	// Add the Epoch adjust for the realtime clock
    	return System.nanoTime() + instance().epochAdjust;
    }

    static long getFutureTimeNanos(long nanosInFuture) {
    	// Computes an absolute time that's in the future by the given number of nanos
    	return HighResolutionTime.addNanoTime(getCurrentTimeNanos(), nanosInFuture);
    }

    // Used for calculating resolution.  Not part of the spec.
    private native long getCyclesPerSecond();

}
