package stub.upload;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;

/** Test helper: the upload stand-in answering the first upload it is asked to create with 503 and a reply-after of 8 seconds. */
public class DelayingServer extends UploadServer {
    /** When the 503 went out, and when the next request of the upload's came (0: not yet). */
    public volatile long delayedAt, nextAt;

    public DelayingServer(File folder) {
        super(folder, null, null);
    }

    @Override
    synchronized Reply answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().contains("/media")) {
            return super.answer(exchange);
        }
        if (delayedAt == 0 && exchange.getRequestMethod().equals("POST")) {
            delayedAt = System.currentTimeMillis();
            return new Reply(503, "").header("reply-after", 8);
        }
        nextAt = delayedAt != 0 && nextAt == 0 ? System.currentTimeMillis() : nextAt;
        return super.answer(exchange);
    }
}
