package com.bridato.snc.util;

import java.io.OutputStream;

/**
 * Discards every byte written. The inherited array writes pass through this method.
 */
public final class NullOutputStream extends OutputStream {
    public final void write(int b) {
    }
}
