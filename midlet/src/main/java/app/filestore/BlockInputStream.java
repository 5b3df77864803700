package app.filestore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads blocks baseName + 0, 1, 2 and so on in order. The first missing block marks the end of the
 * data.
 */
final class BlockInputStream extends InputStream {

    private final Storage store;
    private final String baseName;
    private final long blockSize;
    private InputStream currentStream = null;
    private long position = 0;
    private long currentBlock = -1; // no block yet

    public BlockInputStream (Storage store, String baseName, long blockSize) {
        this.store = store;
        this.baseName = baseName;
        this.blockSize = blockSize;
    }

    public final synchronized long skip(long bytes) throws IOException {
        // Position moves first. If that crosses into another block, that block is opened and the
        // skip continues only by the offset inside it. The value returned counts the bytes
        // passed over before that offset as well.
        position += bytes;
        if (nextBlock()) {
            final long remaining = position%blockSize;
            return bytes - remaining + currentStream.skip(remaining);
        }else {
            return currentStream.skip(bytes);
        }
    }

    /**
     * Opens the next block of the file if the previous was completely read. This is automatically
     * checked by the current position and the block size.
     *
     * @return true if the state has changed from reading the previous to a new block, false otherwise
     * @throws IOException
     */
    private boolean nextBlock() throws IOException, IllegalArgumentException {
        long block = position / blockSize;
        if (block != currentBlock) {
            final String blockPath = baseName + String.valueOf(block);
            // currentBlock is left unchanged here, so the next call checks for this block again.
            if (store.exists(blockPath) == false) {
                // done, reached end
                return false;
            }
            if (currentStream != null) {
                currentStream.close();
            }

            this.currentStream = store.openInput(blockPath);
            currentBlock = block;
            return true;
        }
        return false;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException {
        int read = 0;

        // reads each block
        int chunk = (int) (blockSize - position%blockSize);
        // Each pass reads up to the end of the current block. The next readChunk then opens the
        // following block.
        while (chunk < count) {
            final int readChunk = readChunk(buffer, offset, chunk);
            if (readChunk > 0) {
                read += readChunk;
            } else if (readChunk < 0) {
                return read == 0 ? -1 : read;
            }
            offset += readChunk;
            count -= readChunk;
            chunk = (int) (blockSize - position%blockSize);
        }

        // reads rest data also from next block
        final int readChunk = readChunk(buffer, offset, count);
        // -1 is returned only when nothing at all was read. Otherwise the bytes gathered so far
        // are returned.
        if (readChunk == -1 && read == 0) {
            return -1;
        }else if (readChunk > 0){
            read += readChunk;
        }
        return read;
    }

    /**
     * Reads a part of a buffer from a block, this is always limited by the block size and needs
     * to be called multiple times if the buffer exceeds the block size.
     */
    private int readChunk(byte[] buffer, int offset, int count) throws IOException {
        nextBlock();
        final int result = currentStream.read(buffer, offset, count);
        // Position advances only by the bytes actually read, so -1 does not move it.
        if (result > 0) {
            position += result;
        }
        return result;
    }

    /**
     * Will open the proper block for the current position and close the previous
     * block if the block has changed. If the block is already there we only have
     * to read from it.
     *
     */
    public final synchronized int read() throws IOException {
        nextBlock();
        final int result = currentStream.read();
        if (result == -1) {
            return -1;
        }else {
            position++;
        }
        return result;
    }

    public final void close() throws IOException {
        if (currentStream != null) {
            currentStream.close();
        }
    }
}
