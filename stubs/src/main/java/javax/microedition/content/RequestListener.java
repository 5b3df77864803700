/* Stand-in for the JSR-211 (Content Handler API) RequestListener, which no registry serves. */
package javax.microedition.content;

public interface RequestListener {

    void invocationRequestNotify(ContentHandlerServer handler);
}
