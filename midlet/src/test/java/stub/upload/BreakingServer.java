package stub.upload;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;

/** Test helper: the upload stand-in whose link breaks once, after the first 100,000 bytes of an upload in parts. */
public class BreakingServer extends UploadServer {
    boolean broken;

    public BreakingServer(File folder) {
        super(folder, null, null);
    }

    @Override
    synchronized Reply answer(HttpExchange exchange) throws IOException {
        if (broken || !exchange.getRequestURI().getPath().endsWith("/part/1")) {
            return super.answer(exchange);
        }
        broken = true;
        exchange.setStreams(new FilterInputStream(exchange.getRequestBody()) {
            int left = 100000 - PART_SIZE;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left == 0) {
                    throw new IOException("link broken");
                }
                int n = super.read(b, off, Math.min(len, left));
                left -= Math.max(n, 0);
                return n;
            }
        }, null);
        super.answer(exchange);
        throw new IOException("link broken");
    }
}
