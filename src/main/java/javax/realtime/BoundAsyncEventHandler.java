package javax.realtime;

/**
 * Has its own server from the start; every fire runs on it.
 */
public abstract class BoundAsyncEventHandler extends AsyncEventHandler {

	public BoundAsyncEventHandler() {
		J9ServerThread server = J9ServerThread.allocate(null, this);
		server.handler = this;
		associatedServerThread = server;
		server.start(true, false, null);
	}

	boolean isBoundHandler() {
		return true;
	}
}
