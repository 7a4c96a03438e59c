/*
 * Marker interface for schedulable work; it adds nothing to Runnable.
 */
package javax.realtime;

public interface Schedulable extends Runnable {
}
