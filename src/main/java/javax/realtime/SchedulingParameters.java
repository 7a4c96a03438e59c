/*
 * Empty abstract base type for scheduling parameters; it declares no members.
 */
package javax.realtime;

public abstract class SchedulingParameters {
}
