// Stand-in for JSR-211 javax.microedition.content.ContentHandlerServer (not served by any
// registry).
package javax.microedition.content;

/** The requests that other applications send to one content handler. */
public interface ContentHandlerServer {

	/** The next request; waits for one when wait is true, else null when there is none. */
	Invocation getRequest(boolean wait);

	/** Ends a request with a status such as Invocation.OK; true when this application must exit
	 * for the invoker; never here, as no invoker waits. */
	boolean finish(Invocation invocation, int status);

	void setListener(RequestListener listener);
}
