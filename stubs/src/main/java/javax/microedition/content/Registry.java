// Stand-in for JSR-211 javax.microedition.content.Registry (not served by any registry). No other
// application runs beside the emulator, so the one invocation that can arrive is the one a run
// gives: the system property content.url (the content's URL, e.g. "file:///photos/a.jpg,
// file:///photos/b.jpg" from a camera application) reaches the first handler server asked for.
package javax.microedition.content;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Registry {

	private static final Map<String, Server> servers = new HashMap<String, Server>();

	private static boolean delivered = false;

	/** The server of the content handler class classname. */
	public static synchronized ContentHandlerServer getServer(String classname) {
		Server server = servers.get(classname);
		if (server == null) {
			server = new Server();
			servers.put(classname, server);
			String url = System.getProperty("content.url");
			if (url != null && !delivered) {
				delivered = true;
				server.requests.add(new Invocation(url, null));
			}
		}
		return server;
	}

	private static class Server implements ContentHandlerServer {

		final LinkedList<Invocation> requests = new LinkedList<Invocation>();

		private RequestListener listener = null;

		public synchronized Invocation getRequest(boolean wait) {
			while (wait && requests.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return requests.isEmpty() ? null : requests.removeFirst();
		}

		public boolean finish(Invocation invocation, int status) {
			return false;
		}

		/** Requests all arrive before the application starts here, so the listener is never told. */
		public synchronized void setListener(RequestListener listener) {
			this.listener = listener;
		}
	}
}
