/*
 * Stand-in for the JSR-211 Registry and the phone's camera hand-over. A handler's server starts
 * with one pending invocation when the system property "jsr211.invocation" holds a file URL (or
 * comma-separated URLs); invoke() hands another one over later.
 */
package javax.microedition.content;

import java.util.Hashtable;

public class Registry {

    private static final Hashtable servers = new Hashtable();

    public static synchronized ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
        if (server == null) {
            server = new ContentHandlerServer();
            servers.put(classname, server);
            String url = System.getProperty("jsr211.invocation");
            if (url != null) {
                server.deliver(new Invocation(url, new String[0]));
            }
        }
        return server;
    }

    public static void invoke(String classname, Invocation invocation) throws ContentHandlerException {
        getServer(classname).deliver(invocation);
    }
}
