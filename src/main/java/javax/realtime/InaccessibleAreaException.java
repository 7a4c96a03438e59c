/*
 * MemoryArea throws this when it cannot push an area on the current thread's stack.
 */
package javax.realtime;

public class InaccessibleAreaException extends RuntimeException {
}
