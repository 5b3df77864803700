/*
 * Presents a file split into numbered block files (the prefix followed by the block index) as one
 * continuous stream. A single position counter drives everything. advanceBlock derives the block
 * index from it, closes the previous block's stream and opens the next. Each read and skip moves
 * the position forward. Reads are split at block boundaries, so one underlying read never crosses
 * into the following block. A missing block file gives an empty stream, which ends reading.
 */
package com.mivalor.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class BlockInputStream extends InputStream {

    private final AbstractStorage storage;
    private final String blockPrefix;
    private final long blockSize;

    private InputStream current = null;
    private long position = 0;
    private long currentBlock = -1;

    public BlockInputStream(AbstractStorage storage, String blockPrefix, long blockSize) {
        this.storage = storage;
        this.blockPrefix = blockPrefix;
        this.blockSize = blockSize;
    }

    public synchronized long skip(long n) throws IOException {
        // Example: blockSize 4096 and position 10000 give block 2 at in-block offset 1808. When
        // the block changes, the count returned also counts the bytes passed before that offset.
        position += n;

        if (advanceBlock()) {
            long newBlockPos = position % blockSize;
            return n - newBlockPos + current.skip(newBlockPos);
        } else {
            return current.skip(n);
        }
    }

    /**
     * Returns true only when a new block file was opened. A missing block gets an empty stream and
     * leaves currentBlock unchanged, so the next call checks for that block again.
     */
    private boolean advanceBlock() throws IOException, IllegalArgumentException  {
        long blockNumber = position / blockSize;
        if (blockNumber == currentBlock) {
            return false;
        }

        if (current != null) {
            current.close();
        }

        String path = blockPrefix + blockNumber;
        if(!storage.exists(path)) {
            current = new ByteArrayInputStream(new byte[0]);
            return false;
        }
        current = storage.openStream(path);
        currentBlock = blockNumber;

        return true;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read;
        int total = 0;

        // Bytes left in the current block. With blockSize 4096 and position 4000, len is 96, so a
        // 200-byte request first reads at most 96 bytes and continues in the next block once
        // position reaches 4096.
        int len = (int)(blockSize - (position % blockSize));
        while (len < length) {
            read = readInto(buffer, offset, len);
            if (read <= 0) {
                // A short or failed read ends the request, giving the bytes gathered so far, or -1
                // when none were read.
                return total == 0 ? -1 : total;
            }
            total += read;

            offset += read;
            length -= read;
            len = (int)(blockSize - (position % blockSize));
        }

        read = readInto(buffer, offset, length);

        if (read == -1 && total == 0) {
            return -1;
        } else if (read > 0) {
            total += read;
        }

        return total;
    }

    private int readInto(byte[] buffer, int offset, int len) throws IOException {
        // Runs before every read so that the open block matches the position, which may have just
        // reached a block boundary.
        advanceBlock();

        int read = current.read(buffer, offset, len);
        if (read > 0) {
            position += read;
        }

        return read;
    }

    public synchronized int read() throws IOException {
        advanceBlock();

        int c = current.read();
        if (c == -1) {
            return -1;
        }

        position += 1;
        return c;
    }

    public void close() throws IOException {
        if (current != null) {
            current.close();
        }
    }

}
