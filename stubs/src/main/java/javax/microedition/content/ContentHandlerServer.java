/* Stand-in for the JSR-211 ContentHandlerServer: a queue of invocations for one handler class. */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer {

    private final Vector requests = new Vector();
    private RequestListener listener;

    public synchronized Invocation getRequest(boolean wait) {
        if (requests.isEmpty()) {
            return null;
        }
        Invocation invocation = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return invocation;
    }

    public boolean finish(Invocation invocation, int status) {
        invocation.setStatus(status);
        return false;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    void deliver(Invocation invocation) {
        synchronized (this) {
            requests.addElement(invocation);
        }
        if (listener != null) {
            listener.invocationRequestNotify(this);
        }
    }
}
