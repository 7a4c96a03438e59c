/*
 * Unchecked error type with no fields or messages of its own.
 */
package javax.realtime;

public class IllegalAssignmentError extends Error {
}
