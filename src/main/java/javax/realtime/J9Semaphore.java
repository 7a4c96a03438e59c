package javax.realtime;

/** Semaphore class intended to replace usage of Object.wait/notify.
 */
class J9Semaphore {

    private native int postOnSemaphore();
    private native int waitOnSemaphore() throws InterruptedException;
    /**
     * Handle of this object's monitor, used by the native semaphore calls.
     */
    private volatile long monitorHandle;
    /** Initial semaphore count. */
    private int count;

    private J9Semaphore() {
    }
    
    /**
     * count is the initial semaphore count.
     */
    J9Semaphore(int count) {
        this.count = count;
        // The handle of this object's own monitor is fetched once; the native post and wait calls
        // operate on that monitor.
        monitorHandle = J9Utils.getMonitorOfObject(this);
    }

    /**
     * Posts on this semaphore.
     *
     * @return the result code of the native post
     */
    public int postSemaphore() {
        return postOnSemaphore();
    }

    /**
     * Waits on this semaphore.
     *
     * @return the result code of the native wait
     * @throws InterruptedException if the wait is interrupted
     */
    public int waitSemaphore() throws InterruptedException {
        return waitOnSemaphore();
    }
}
