/*
 * Abstract shutdown task, chained through next; subclasses implement shutdown, precedence defaults
 * to FIRST_PRECEDENCE.
 */
package javax.realtime;

abstract class J9ScopeShutdownWrapper {
    J9ScopeShutdownWrapper next;
    static final int FIRST_PRECEDENCE = 1;
    static final int SECOND_PRECEDENCE = 2;
    protected abstract boolean shutdown();
    protected int getPrecedence() {
        return FIRST_PRECEDENCE;
    }
    
}
