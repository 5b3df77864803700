package se.pridatra.lp;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.MessageDialog;
import stub.navserver.NavServer;

/** Test helper: the program started against the stand-in navigation server, then put behind activation. */
public final class ServerSession {

    /**
     * Starts stub.navserver.NavServer on a free port, points the program's HTTP at it and starts the program. Activation
     * ends in the server's refusal; then the test stands where activation would leave the program: a session of plain
     * values (userKey's check digits 00 never pass the client's key checksum).
     */
    public static void startProgram() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] args = { Integer.toString(port) };
        Thread server = new Thread(() -> {
            try {
                NavServer.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "NavServer");
        server.setDaemon(true);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", args[0]);
        Emulator.start("se.pridatra.lp.Lightpilot");
        if (!Emulator.waitFor(30000, () -> Lightpilot.currentDialog instanceof MessageDialog)) {
            throw new AssertionError("activation did not end in the server's refusal");
        }
        Lightpilot.clearDialog();
        set("userId", "xx1234");
        set("userKey", "abcdefgh00");
    }

    private static void set(String name, String value) throws Exception {
        Field field = ServerRequest.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
