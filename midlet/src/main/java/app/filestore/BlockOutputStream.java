package app.filestore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Splits the data into blocks named baseName plus their index, each holding at most blockSize
 * bytes.
 */
public final class BlockOutputStream extends OutputStream {

    private final Storage store;
    private final String baseName;
    private final long blockSize;
    private OutputStream out = null;
    private long position = 0;
    private long currentBlock = -1; // no block yet
    private final boolean append;

    public BlockOutputStream (Storage store, String baseName, long blockSize) throws IOException {
        this (store, baseName, blockSize, false);
    }

    public BlockOutputStream (Storage store, String baseName, long blockSize, boolean append) throws IOException {
        this.store = store;
        this.baseName = baseName;
        this.blockSize = blockSize;
        this.append = append;
        // In append mode, writing continues after the bytes already stored in all existing blocks.
        this.position = this.append ? store.totalSize(baseName) : 0;
        // Block 0 is opened at once, so even an empty stream creates it.
        openBlock();
    }

    public final void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    public final void write(byte[] buffer, int offset, int count) throws IOException {        
        
        // Room left in the current block: with blockSize 100 and position 250, this is 50. The
        // cast assumes blockSize fits in an int.
        int chunk = (int) (blockSize - position%blockSize);
        while (chunk < count) {
            writeChunk(buffer, offset, chunk);
            offset += chunk;
            count -= chunk;
            chunk = (int) (blockSize - position%blockSize);
        }
        writeChunk(buffer, offset, count);
    }

    /**
     * Writes a part of a buffer to a block, this is always limited by the block size and needs
     * to be called multiple times if the buffer exceeds the block size.
     */
    private void writeChunk(byte[] buffer, int offset, int count) throws IOException {
        openBlock();
        out.write(buffer, offset, count);
        position += count;
    }

    public final void write(int b) throws IOException {
        openBlock();
        out.write(b);
        position++;
    }

    /**
     * Will open the proper block for the current position and close the previous block.
     */
    private void openBlock () throws IOException {
        // Position 250 with blockSize 100 is block 2, stored as baseName + "2".
        long block = position / blockSize;
        if (block != currentBlock) {
            if (out != null) {
                out.close();
            }
            final String blockName = baseName + String.valueOf(block);
            // In append mode every block is opened for appending, not only the partly filled one.
            out = append ? store.openAppend(blockName) : store.openWrite(blockName);
            currentBlock = block;
        }
    }

    public final void close() throws IOException {
        // Only the current block is still open. Earlier blocks were closed when the position moved
        // past them.
        if (out != null) {
            out.close();
        }
    }
}
