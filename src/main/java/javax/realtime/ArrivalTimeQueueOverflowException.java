/*
 * Unchecked exception type with no fields or messages of its own.
 */
package javax.realtime;

public class ArrivalTimeQueueOverflowException extends RuntimeException {
}
