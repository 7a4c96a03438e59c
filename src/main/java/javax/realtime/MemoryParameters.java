package javax.realtime;

/**
 * Memory budgets are the host VM's to enforce; none is kept here.
 */
public class MemoryParameters {
}
