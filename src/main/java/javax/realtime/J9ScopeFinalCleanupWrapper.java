/*
 * Node of a singly linked list of cleanup actions, chained through next.
 */
package javax.realtime;

abstract class J9ScopeFinalCleanupWrapper {
	J9ScopeFinalCleanupWrapper next;
	protected abstract void cleanup();
}
