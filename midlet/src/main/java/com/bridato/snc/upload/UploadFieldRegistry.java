/*
 * Constructing it looks up five upload field keys through Localisation, which loads the
 * translations if needed and throws if any key is missing.
 */
package com.bridato.snc.upload;

import com.bridato.snc.localisation.Localisation;

public final class UploadFieldRegistry {

    public UploadFieldRegistry() {
        Localisation.translate("upload.caption");
        Localisation.translate("upload.tags");
        Localisation.translate("upload.description");
        Localisation.translate("upload.sharing");
        Localisation.translate("upload.add.to.album");

    }
}
