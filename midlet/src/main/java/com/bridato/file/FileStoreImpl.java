package com.bridato.file;

import com.bridato.snc.a.recordstore.RecordStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File based storage.
 *
 */
public final class FileStoreImpl implements RecordStorage {
    /**
     * Open a file input stream.
     * @param fileName - file URL
     * @return file input stream
     * @throws StorageException if reading fails
     */
    public final InputStream openStream(String fileName) {
        // Starting from null lets the finally block run even when the open itself fails.
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(fileName);
            return fileConnection.openInputStream();
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        }
        finally {
            closeQuietly(fileConnection);
        }
    }

    /**
     * Write data into a file. An existing file is deleted and created anew.
     * @param path - file URL
     * @param value - data to write
     * @throws StorageException if write fails
     */
    public final void write(String path, byte[] value) {
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(path);
            // Deleting first means a shorter value leaves no old bytes behind the new data.
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            OutputStream os = fc.openOutputStream();
            try {
                os.write(value);
                os.flush();
            } finally {
                os.close();
            }
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Delete a file.
     * @param path - file URL
     * @throws StorageException if the delete fails
     */
    public final void delete(String path) {
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(path);
            fc.delete();
        } catch(IOException ioe) {
            throw new StorageException(ioe);
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * path is not a location here. It is passed to FileLister as the comma-separated extension
     * list, and every root is searched.
     */
    public final Vector list(String path) {
        FileLister fl = new FileLister(path);
        return fl.listRootFiles();
    }

    public final boolean exists(String path) {
        FileConnection fc=null;
        try {
            fc = (FileConnection)Connector.open(path);
            return fc.exists();
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * The count is the file size in bytes, cast to int. Sizes above Integer.MAX_VALUE wrap around.
     */
    public final int getCount(String path) {
        FileConnection fc=null;
        try {
            fc = (FileConnection)Connector.open(path);
            return (int)fc.fileSize();
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * JSR 75 lastModified returns 0 when the time cannot be determined.
     */
    public final long getTimestamp(String path) {
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(path);
            long lm = fc.lastModified();
            return lm;
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        } finally {
            closeQuietly(fc);
        }
    }

    public static Vector listRoots() {
        Enumeration roots = FileSystemRegistry.listRoots();
        Vector rootsList = new Vector();
        while (roots.hasMoreElements()) {
            Object s = roots.nextElement();
            rootsList.addElement(s);
        }
        return rootsList;
    }

    /**
     * A null fc also lands here, because the NullPointerException is caught, so a failed open
     * needs no extra check.
     */
    private static void closeQuietly(FileConnection fc) {
        try {
            fc.close();
        } catch (Throwable e) {
        }
    }
}
