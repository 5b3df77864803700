package com.bridato.snc.tmo.auth;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.tmo.engine.ServerError;
import com.bridato.snc.tmo.engine.ServerException;
import com.bridato.snc.upload.UploadManager;

import java.util.Hashtable;

/**
 * A handler for parsing sngErrors nodes from the response and throwing
 * the reported error.
 */
public final class SngErrorHandler extends XmlHandler {
    private boolean inErrors = false;
    private boolean inError = false;
    private String errorCode = "";
    private String errorData = "";
    private Hashtable messages = new Hashtable();
    private String messageKey = "";

    /**
     * Constructor
     * @param uploadManager The upload manager.
     */
    public SngErrorHandler(UploadManager uploadManager) {
    }

    /**
     * Tracks entry into the error nodes and reads the locale of a message.
     * @param tagName The node tag name.
     */
    public final void onStartElement(String tagName) {
        if (tagName.equals("sngErrors")) {
            // This flag is cleared again when the sngErrors end tag is reached.
            inErrors = true;
        }
        if (inErrors) {
            if (tagName.equals("sngError")) {
                inError = true;
            } else if (tagName.equals("message")) {
                // The locale is an attribute, so it is read here and held until the message end
                // tag stores the text.
                messageKey = ServerError.normalizeKey(XmlUtils.getString(this, "locale", ""));
            }
        }
    }

    /**
     * Collects the error code, the error data and the localized messages.
     * @param tagName The node tag name.
     */
    public final void onEndElement(String tagName) {
        if (!inErrors) {
            return;
        }

        if (tagName.equals("sngErrors")) {
            inErrors = false;
            inError = false;
            return;
        }
        if (tagName.equals("sngError")) {
            inError = false;
            return;
        }

        // Code, data and message only count inside a sngError. With several sngError nodes, the
        // last code and data win.
        if (inError) {
            if (tagName.equals("code")) {
                errorCode = getText();
            } else if (tagName.equals("data")) {
                errorData = getText();
            } else if (tagName.equals("message")) {
                // Messages whose normalized locale is empty are dropped. A later message with the
                // same locale replaces the earlier one.
                if (!messageKey.equals("")) {
                    messages.put(messageKey, getText());
                }   
            }
        }
    }
    
    /**
     * Parses a string as a response for the errors node and throws
     * a ServerException if an error code was found.
     * @param input The input string.
     */
    public final void parse(String input) {
        XmlUtils.parseString(input, this);

        // Only a non-empty code throws. A response without one returns normally so the caller can
        // go on parsing it.
        if ((errorCode != null) && !errorCode.equals("")) {
            ServerError serverError = new ServerError(errorCode, errorData);
            serverError.setParams(messages);
            throw new ServerException(serverError);
        }
    }
}
