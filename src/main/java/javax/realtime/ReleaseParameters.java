/*
 * Base of release parameters; it holds the deadline miss handler that periodic parameters pass in.
 */
package javax.realtime;

public abstract class ReleaseParameters {

	AsyncEventHandler missHandler;

	ReleaseParameters(AsyncEventHandler missHandler) {
		this.missHandler = missHandler;
	}

	boolean isPeriodicParameters() {
		return this instanceof PeriodicParameters;
	}
}
