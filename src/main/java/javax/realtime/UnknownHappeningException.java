/*
 * Unchecked exception type that adds no members to RuntimeException.
 */
package javax.realtime;

public class UnknownHappeningException extends RuntimeException {
}
