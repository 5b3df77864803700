package com.bridato.file;

import com.bridato.snc.log.Logger;
import com.bridato.snc.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Collects files under every file-system root whose names end in one of the configured extensions.
 */
public final class FileLister {
    private Vector extensions;

    /**
     * s is a comma-separated suffix list such as "jpg,png". Empty pieces are kept, and an empty
     * suffix matches every file name.
     */
    public FileLister(String s) {
        extensions = StringUtils.split(s, ",");
    }

    public final Vector listRootFiles() {
        Vector vector = new Vector();
        String roots;
        String abspath;
        for(Enumeration enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements(); addAll(vector, this.collectFiles(abspath))) {
            roots = enumeration.nextElement().toString();
            Logger.log((new StringBuffer()).append("Attempting to add root :").append(roots).toString());
            abspath = (new StringBuffer()).append("file:///").append(roots).toString();
        }
        return vector;
    }
    
    private static void addAll(Vector vector, Vector vector1) {
        for(int i = 0; i < vector1.size(); i++) {
            vector.addElement(vector1.elementAt(i));
        }
    }

    /**
     * Walks the tree depth first. A directory that cannot be listed adds nothing and does not stop
     * the walk.
     */
    private Vector collectFiles(String s) {
        Vector vector = listDirectory(s);
        Vector vector1 = new Vector();
        for(int i = 0; i < vector.size(); i++) {
            String s1 = vector.elementAt(i).toString();
            // The name is joined to its parent. withTrailingSlash avoids a double slash when s
            // already ends in "/".
            if(isDirectory((new StringBuffer()).append(withTrailingSlash(s)).append(s1).toString())) {
                addAll(vector1, collectFiles((new StringBuffer()).append(withTrailingSlash(s)).append(s1).toString()));
            } else if(hasAllowedExtension((new StringBuffer()).append(withTrailingSlash(s)).append(s1).toString())) {
                vector1.addElement((new StringBuffer()).append(withTrailingSlash(s)).append(s1).toString());
            }
        }

        return vector1;
    }

    private static String withTrailingSlash(String s) {
        return (new StringBuffer()).append(s).append(s.endsWith("/") ? "" : "/").toString();
    }

    private boolean hasAllowedExtension(String s) {
        for(int i = 0; i < extensions.size(); i++) {
            // The suffix match ignores case, so "PIC.JPG" matches "jpg". No dot is required, so
            // "xjpg" matches "jpg" too.
            if(s.toLowerCase().endsWith(extensions.elementAt(i).toString().toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any failure, including the RuntimeExceptions from listEntries, is logged and turned into an
     * empty vector.
     */
    private Vector listDirectory(String s) {
        try {
            Enumeration enumeration = listEntries(s);
            Vector vector = new Vector();
            while(enumeration.hasMoreElements()) {            	
                vector.addElement(enumeration.nextElement());
            }
            
            return vector;
        } catch(Throwable throwable) {
            Logger.logError((new StringBuffer()).append("Error reading dir ").append(s).toString(), throwable);
        }

        return new Vector();
    }

    private Enumeration listEntries(String s) {
        FileConnection fileconnection = openConnection(s);
        try {
        	// The "*" filter with includeHidden false leaves hidden entries out of the listing.
        	Enumeration enumeration = fileconnection.list("*", false);
            return enumeration;
        } catch(IOException ioexception) {
            throw new RuntimeException((new StringBuffer()).append("Cannot get directory listing for ").append(s).toString());
        }
    }

    private static FileConnection openConnection(String s) {
        FileConnection fileconnection;
        try {
            fileconnection = (FileConnection)Connector.open(s);
        } catch(IOException ioexception) {
            throw new RuntimeException((new StringBuffer()).append("Cannot open file connection for ").append(s).toString());
        }
        return fileconnection;
    }
    
    /**
     * An IOException is rethrown carrying only the URL, and its own message is dropped.
     */
    public static long fileSize(String s) {
        long fileconnection;
        try {
        	FileConnection connection = (FileConnection)Connector.open(s);
            fileconnection = connection.fileSize();
        } catch(IOException ioexception) {
            throw new RuntimeException((new StringBuffer()).append("Cannot open file connection for ").append(s).toString());
        }
        return fileconnection;
    }

    /**
     * If the entry cannot be opened or queried, it counts as "not a directory" and is then tested
     * as a file.
     */
    private boolean isDirectory(String s) {
        try {
            FileConnection conn = openConnection(s);
            return conn.isDirectory();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Open output stream to a file, creating the file if it does not exist.
     * @param name - file URL
     * @return output stream
     */
    public static OutputStream createOutputStream(String name, boolean append) {
        try {
            FileConnection connection = (FileConnection)Connector.open(name);
            if ( !connection.exists() ) {
                connection.create();
            }
            // Clearing the hidden flag keeps the file visible to listings that skip hidden
            // entries, such as list("*", false).
            connection.setHidden(false);
            Logger.log("Opening file:  " + name);
            return connection.openOutputStream();
        } catch (IOException ioe) {
            throw new RuntimeException("IOException: "  + ioe.getMessage());
        }
    }
    /**
     * offset is the byte position in the file where writing starts.
     */
    public static OutputStream openAppendStream(String name, long offset) {
        try {
            FileConnection connection = (FileConnection)Connector.open(name);
            if ( !connection.exists() ) {
                connection.create();
            }
            Logger.log("Appending to: " + name + " at offset: " + offset);
            
            return connection.openOutputStream(offset);
        } catch (IOException ioe) {
            throw new RuntimeException("IOException: " + ioe.getMessage());
        }
    }

    public static boolean exists(String filePath) {
        try {
            FileConnection fc = (FileConnection)Connector.open(filePath);
            return fc.exists();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
