/*
 * Holds the state shared by the memory portal: a server thread pool, a timer thread, cleanup and
 * shutdown lists, and a realtime thread list, each list with its own lock object; run creates the
 * transfer array or grows it.
 */
package javax.realtime;

class J9InternalMemoryPortal implements Runnable {

	J9ServerThreadPool pool;
	J9TimerThread timerThread;

	J9ScopeFinalCleanupWrapper finalCleanupList;
	Object finalCleanupListLock = new Object();

	J9ScopeShutdownWrapper firstPrecedenceShutdownList;
	J9ScopeShutdownWrapper secondPrecedenceShutdownList;
	Object shutdownListLock = new Object();
	boolean shutdownListModified = false;

	RealtimeThread realtimeThreadList;
	Object realtimeThreadListLock = new Object();
	static final short INITIAL_TRANSFER_LIST_SIZE = 4;
	Object transferListLock = new Object();
	Object[] transferList;
	
	public void run() {
		if (transferList == null) {
			transferList = new Object[INITIAL_TRANSFER_LIST_SIZE];
		} else {
			// double the list
			int newListSize = transferList.length * 2;
			Object[] oldTransferList = transferList;
			transferList = new Object[newListSize];
			
			// copy the old entries
			for (int i = 0; i < oldTransferList.length; i++) {
				transferList[i] = oldTransferList[i];
			}
		}
	}
}
