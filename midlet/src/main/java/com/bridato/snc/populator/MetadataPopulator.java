/*
 * Loads metadata XML into an UploadManager by parsing it with SnConfigHandler. It prefers the copy
 * in record storage over the bundled resource, and write saves new XML to that same storage path.
 */
package com.bridato.snc.populator;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.c.c.b.xmlparse.SnConfigHandler;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;

import java.io.InputStream;

public final class MetadataPopulator {

    private RecordStorage storage;

    public MetadataPopulator(RecordStorage store) {
        this.storage = store;
    }

    public final void populate(UploadManager mgr) {
        String xml;
        // A stored copy takes priority. Otherwise the bundled default with the same path is read.
        if(storage.exists("/snmetadata.xml")){
            InputStream in = storage.openStream("/snmetadata.xml");
            xml = ConnectionUtils.readString(in);
            ConnectionUtils.closeInputStream(in);
        }
        else {
            //Load default
            xml = ResourceLoader.readResource ("/snmetadata.xml");
        }

        // Any failure during parsing, errors included, becomes a RuntimeException with only a
        // localised message, and the original throwable is not kept as its cause.
        try {
            SnConfigHandler h = new SnConfigHandler();
            h.parse(xml, mgr);
        } catch (Throwable th) {
            throw new RuntimeException(Localisation.translate("metadata.error"));
        }
    }

    public final void write(String data) {
        // Once this has run, later populate calls read this stored copy instead of the default.
        this.storage.write("/snmetadata.xml", StringUtils.toUtf8Bytes(data));
    }

}
