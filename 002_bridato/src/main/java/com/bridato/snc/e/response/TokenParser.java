package com.bridato.snc.e.response;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.common.xml.XmlParser;
import com.bridato.snc.core.model.SnsAccount;

import java.io.InputStream;

public final class TokenParser extends XmlHandler {

    private String token = "";
    private SnsAccount account;

    public final String parseToken(InputStream atomData, SnsAccount account) {
        this.account = account;
        XmlParser.parse(atomData, this);
        return token;
    }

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
