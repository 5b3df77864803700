/*
 * Parses an XML auth reply, copying the uid element's text onto the account and returning the
 * token element's text, or an empty string when none appears.
 */
package com.bridato.snc.e.response;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.upload.UploadItem;

import java.io.InputStream;

public final class TokenParser extends XmlHandler {

    private String token = "";
    private UploadItem account;

    public final String parseToken(InputStream atomData, UploadItem account) {
        this.account = account;
        XmlUtils.parse(atomData, this);
        return token;
    }

    /**
     * Called as each element closes; a repeated element keeps the last text, and account must
     * already be set, which parseToken does before parsing.
     */
    public final void onEndElement(String name) {
        if (name.equals("uid")) {
            account.setUid(getText());
        } else if (name.equals("token")) {
            token = getText();
        } else if (name.equals("tokenValidationTime")) {
            // the validation time is not stored
        }
    }
}
