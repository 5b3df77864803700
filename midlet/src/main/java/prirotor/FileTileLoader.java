/*
 * Loads map tile data and dataset headers from files in a storage archive, under a key prefix
 * taken from the source URL. start lists the dataset entries that hold a 1.rlib file and queues
 * their names. loadJob opens <prefix>/<dataset>/<x>.rlib for each job, skips job.y bytes and hands
 * the rest to loadTile, while unbindSource loads a dataset from its 1.rlib. Both open files
 * through openTileStream and its shared path cache, and they wrap the stream in a decrypting
 * reader only when a key starting with 'L' was supplied.
 */
package prirotor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import com.mivalor.debug.DebugLog;
import com.mivalor.storage.AbstractStorage;
import com.mivalor.storage.StorageFactory;
import prirotor.context.DecryptingStream;
import prirotor.context.StreamBlockSource;

final class FileTileLoader extends TileLoader {
    private final String key;
    /**
     * Paths already seen to exist with no .tmp sibling, stored as both key and value.
     * openTileStream skips its existence checks for these and drops an entry when opening it
     * fails.
     */
    private final Hashtable missingPaths = new Hashtable();
    private final AbstractStorage archive;

    public FileTileLoader(String source, String key) throws GeoException {
        this(source, key, 0L);
    }

    public FileTileLoader(String source, String key, long ttl) throws GeoException {
        super(source, toFileUrl(source).substring(
                toFileUrl(source).indexOf(StorageFactory.rootPrefixOf(toFileUrl(source)), "file:///".length())+
                    StorageFactory.rootPrefixOf(toFileUrl(source)).length(),
                toFileUrl(source).endsWith("/")?toFileUrl(source).length()-1:toFileUrl(source).length()));
        this.archive = StorageFactory.open(StorageFactory.rootPrefixOf(toFileUrl(source)), ttl);
        // Only a non-empty key whose first character is 'L' enables decryption, with the 'L'
        // stripped. Any other key, including null, leaves this.key null, and streams are then read
        // as they are.
        boolean isLegacyKey = key!=null && key.length()>0 && key.charAt(0)=='L';
        this.key = isLegacyKey ? key.substring(1) : null;
    }

    private static String toFileUrl(String url) {
        if (url.startsWith("file:///")) return url;
        return "file:///"+url;
    }

    public final void start() throws GeoException {
        try {
            queue.setSize(0);
            Vector fileList = new Vector();
            this.archive.list(keyPrefix, "*", false, fileList, null);
            for (int i=0; i<fileList.size(); i++) {
                String s = fileList.elementAt(i).toString();
                // The listed name is joined to "1.rlib" directly, so an entry such as "roads/" is
                // checked as prefix/roads/1.rlib and queued as "roads", with its last character
                // dropped.
                String path = keyPrefix+'/'+s+"1.rlib";
                if (this.archive.exists(path)) {
                    queue.addElement(s.substring(0, s.length()-1));
                }
            }
            // State 0 marks a successful listing. Both failure paths below set state 2 and keep
            // the message in buffer before throwing.
            state = 0;
            buffer.setLength(0);
        } catch (IOException e) {
            state = 2;
            buffer.setLength(0);
            buffer.append(e.getMessage());
            throw new GeoException("Failed to open "+getName()+": "+buffer);
        } catch (Throwable t) {
            state = 2;
            buffer.setLength(0);
            buffer.append(t.getMessage());
            throw new GeoException("Failed to open "+getName()+": "+buffer);
        }
    }

    protected final void loadJob(LoadJob job) throws IOException, GeoException {
        try {
            InputStream fileStream;
            String fileName;
            String fullName;
            switch (job.state) {
                case LoadJob.LOADING: {
                    String dsName = job.tile.getDataset().getName();
                    fileName = new StringBuffer().append(job.x).append(".rlib").toString();
                    fullName = new StringBuffer().append(keyPrefix).append("/").append(dsName).append("/").append(fileName).toString();
                    try {
                        fileStream = openTileStream(fullName);
                        try {
                            // Moves to the tile's start by skipping job.y bytes. When skip makes
                            // no progress, one byte is read instead, so a file that is too short
                            // raises an IOException rather than looping forever.
                            long remaining = job.y;
                            while (remaining > 0) {
                                long skipped = fileStream.skip(remaining);
                                if (skipped <= 0) {
                                    if (fileStream.read() < 0) throw new IOException("Unexpected end of stream: "+fullName);
                                    skipped = 1;
                                }
                                remaining -= skipped;
                            }
                            this.loadTile(job, this.key==null ? new StreamBlockSource(fileStream) : new DecryptingStream(fileStream, dsName, job.x, job.y, this.key));
                        } finally {
                            fileStream.close();
                        }
                    } catch (IOException e) {
                        loadTile(job, null);
                    } catch (Exception e) {
                        DebugLog.error(new StringBuffer().append("error when reading ").append(fullName).toString(), e);
                        loadTile(job, null);
                    }
                    break;
                }
                // This status falls through to the outer handler, which cancels the job and closes
                // any stream it holds. Statuses other than these two do nothing.
                case LoadJob.WAITINGS_STREAM:
                    throw new GeoException("Unexpected job status: "+job.state);
            }
            return;
        } catch (Throwable e) {
            job.state = LoadJob.CANCELED;
            if (job.stream!=null) {
                job.stream.close();
                job.stream = null;
            }
            DebugLog.error("TileLoader", e);
        }
    }

    private InputStream openTileStream(String path) throws IOException {
        try {
            // A path is checked only on its first use. A .tmp copy next to it makes it count as
            // not found, and an existing file is cached so later calls go straight to openStream.
            if (!this.missingPaths.contains(path)) {
                String tempPath = new StringBuffer().append(path).append(".tmp").toString();
                if (this.archive.exists(tempPath))
                    throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
                if (this.archive.exists(path))
                    this.missingPaths.put(path, path);
            }
            return this.archive.openStream(path);
        } catch (IOException ex) {
            // Removing the entry forces the checks to run again on the next call for this path.
            this.missingPaths.remove(path);
            throw ex;
        }
    }

    public final void bindSource(GeoDataset dataset) {
    }

    public final void unbindSource(GeoDataset dataset) {
        try {
            String name = dataset.getName();
            String fileName = new StringBuffer().append(keyPrefix).append('/').append(name).append('/').append("1.rlib").toString();
            // The dataset is read from its 1.rlib, decrypted as x=1 at offset 0 when a key is set.
            // Any failure goes to dataset.fail with the exception message.
            InputStream stream = openTileStream(fileName);
            try {
                dataset.load(this.key==null ? new StreamBlockSource(stream) : new DecryptingStream(stream, name, 1, 0, this.key));
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
            dataset.fail(e.getMessage());
        }
    }
}
