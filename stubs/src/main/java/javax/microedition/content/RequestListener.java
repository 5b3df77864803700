// Stand-in for JSR-211 javax.microedition.content.RequestListener (not served by any registry).
package javax.microedition.content;

/** Told when an invocation request waits at a content handler server. */
public interface RequestListener {

	void invocationRequestNotify(ContentHandlerServer server);
}
