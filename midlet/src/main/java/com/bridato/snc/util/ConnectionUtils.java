package com.bridato.snc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class ConnectionUtils {

    /**
     * Decodes as UTF-8 and falls back to the platform default encoding.
     */
    public static String readText(HttpConnection hc) {
        final byte[] bytes = readBody(hc);

        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    /**
     * Both this and writeString use the platform default encoding, not UTF-8.
     */
    public static String readString(InputStream is) {
        return new String(readAllBytes(is));
    }

    public static void writeString(OutputStream os, String s) {
        byte[] data = s.getBytes();
        try {
            os.write(data);
            os.flush();
        } catch (IOException ioe) {
            throw new ChainedException("Cannot write to OutputStream", ioe);
        }
    }
    public static InputStream openInput(HttpConnection conn) {
        try {
            return conn.openInputStream();
        } catch (IOException ioe) {
            throw new ChainedException("Cannot open Inputstream for connection", ioe);
        }
    }

    public static OutputStream openOutput(HttpConnection conn) {
        try {
            return conn.openOutputStream();
        } catch (IOException ioe) {
            throw new ChainedException("Cannot open Outputstream for connection", ioe);
        }
    }

    public static void setRequestHeader(HttpConnection conn, String name, String value) {
        try {
            conn.setRequestProperty(name, value);
        } catch (IOException ioe) {
            throw new ChainedException("Could not set request property for destination authentication", ioe);
        }
    }

    /**
     * Close failures are ignored so cleanup in finally blocks cannot hide the original exception.
     */
    public static void closeHttpConnection(HttpConnection conn) {
        try {
            conn.close();
        } catch (Throwable e) {
        }
    }

    public static void closeConnection(Connection conn) {
        try {
            conn.close();
        } catch (Throwable e) {
        }
    }

    public static void flushQuietly(OutputStream os) {
        try {
            os.flush();
        } catch (Throwable e) {
        }
    }

    public static void closeInputStream(InputStream in) {
        try {
            in.close();
        } catch (Throwable e) {

        }
    }

    public static void closeOutputStream(OutputStream os) {
        try {
            os.close();
        } catch (Throwable e) {
        }
    }

    public static void closeSocket(SocketConnection sc) {
        try {
            sc.close();
        } catch (Throwable e) {
        }
    }

    /**
     * With a known length, reads at most that many bytes and stops early at end of stream. An
     * IOException keeps the bytes read so far. Length -1 (unknown) reads to end of stream. The
     * stream is closed on both paths.
     */
    private static byte[] readBody(HttpConnection conn)
    {
        InputStream is = openInput(conn);
        long length = conn.getLength();
        if(length >= 0) {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[1024];
                long remaining = length;
                while (remaining > 0) {
                    // For example, length 2500 is read in chunks of 1024, 1024 and 452.
                    int chunk = remaining < buf.length ? (int)remaining : buf.length;
                    int read = is.read(buf, 0, chunk);
                    if (read == -1) {
                        break;
                    }
                    data.write(buf, 0, read);
                    remaining -= read;
                }
            } catch (IOException ioe) {
            } finally {
                closeInputStream(is);
            }
            return data.toByteArray();
        } else {
            try {
                return readAllBytes(is);
            } finally {
                closeInputStream(is);
            }
        }
    }

    /**
     * Reads until end of stream. is is left open for the caller.
     */
    private static byte[] readAllBytes(InputStream is) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
        int read = -1;
        byte[] buf = new byte[1024];
        
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }
            return os.toByteArray();
        } catch (IOException e) {
            throw new ChainedException("Cannot read from stream", e);
        } finally {
            closeOutputStream(os);
        }
    }

    /**
     * Any failure is treated like a missing header and returns null.
     */
    public static String getHeader(HttpConnection conn, String headerField) {
        try {
            return conn.getHeaderField(headerField);
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] readBytes(InputStream in) {
        return readAllBytes(in);
    }

    /**
     * Copies at most one read's worth of bytes. Returns -1 at end of stream, otherwise the count
     * copied. out is flushed even when the copy fails.
     */
    public static int copyChunk(InputStream in, OutputStream out, int bufferSize) {
        try {
            final byte[] buf = new byte[bufferSize];
            final int read = in.read(buf);
            if (read != -1) {
                out.write(buf, 0, read);
            }
            return read;
        } catch (Throwable t) {
            throw new ChainedException("Error writing stream ", t);
        } finally {
            flushQuietly(out);
        }
    }

    /**
     * Returns the bytes actually skipped, which may be fewer than offset.
     */
    public static long skipBytes(InputStream in, long offset) {
        try {
            return in.skip(offset);
        } catch (IOException ioe) {
            throw new ChainedException("Unable to skip " + offset + "", ioe);
        }
    }
}
