package com.bridato.snc.util;

import java.io.InputStream;

/**
 * read always returns 0 and never -1. Callers that loop until -1 must bound the read themselves.
 */
public final class EmptyInputStream extends InputStream{

        public final int read() {
                return 0;
        }
}
