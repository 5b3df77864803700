/*
 * Shares uploaded media by posting a send request to the service. send builds a form body and a
 * location from the user's tag, the sns id and the item description, then posts with a
 * form-urlencoded content type. Two strings are built from the same fields: one with subject and
 * message encoded for the body, one plain, and postBytes receives both.
 */
package com.bridato.snc.sharing;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.StringUtils;

import java.util.Hashtable;

/**
 * Sends links to contact
 * 
 */
public final class MediaSender {
    private ServiceHttpClient requester;

    public MediaSender(HttpConnector connector) {
        requester = new ServiceHttpClient(connector, "mediaSendToContact");
    }

    /**
     * Posts a form body of fileUid, subject and message, then one recipient pair per recipient
     * followed by one per link. Subject and message are form-encoded in the body and signed as
     * given; other values are appended as given, and empty arrays add nothing.
     */
    public final void send(UploadManager uploadManager, String snsId, String fileName,
            String[] recipients, String[] links, String subject, String message) {
        // Same fields as the body, but subject and message stay unencoded; e.g. subject "a b"
        // gives "subject=a b" here and "subject=a+b" in the body.
        String data = new StringBuffer().append("fileUid=").append(fileName).append("&subject=").append(subject).append("&message=").append(
                message).append(encodeRecipientList(recipients)).append(encodeRecipients(links)).toString();
        String body = new StringBuffer().append("fileUid=").append(fileName).append("&subject=").append(formEncode(subject)).append("&message=").append(
                formEncode(message)).append(encodeRecipientList(recipients)).append(encodeRecipients(links)).toString();
        // Path segments are appended without escaping; getItem(snsId).getDescription() supplies
        // the user segment.
        String location = new StringBuffer().append(requester.siteRoot()).append("/sng/user/").append(uploadManager.getTag()).append("/sns/").append(snsId).append(
                "/user/").append(uploadManager.getItem(snsId).getDescription()).append("/send").toString();
        // The body is sent as UTF-8 bytes; formEncode output is ASCII, so only fileUid and
        // recipient values can add multi-byte characters.
        requester.postBytes(location, StringUtils.toUtf8Bytes(body), data, createPostHeaders());
    }

    /**
     * Percent-encodes the UTF-8 bytes of value, keeping letters, digits and - _ . * as they are
     * and turning spaces into '+'; e.g. "é!" is bytes C3 A9 21, giving "%C3%A9%21". String.valueOf
     * turns null into the text "null".
     */
    private static String formEncode(String value) {
        byte[] bytes = StringUtils.toUtf8Bytes(String.valueOf(value));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, so b >> 4 and b & 0xf each
            // index the hex digits 0-15; byte -61 becomes 195, written "%C3".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xf));
            }
        }
        return out.toString();
    }

    private static Hashtable createPostHeaders() {
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Each link becomes another "&recipient=" pair, so links and recipients share one parameter
     * name; an empty array returns "".
     */
    private static String encodeRecipients(String[] links) {
        String linkList = "";
        for (int i = 0; i < links.length; i++) {
            linkList = new StringBuffer().append(linkList).append("&recipient=").append(links[i]).toString();
        }
        return linkList;
    }

    /**
     * Gives the same form as encodeRecipients, built in one buffer: {"a","b"} gives
     * "&recipient=a&recipient=b". A null array throws NullPointerException.
     */
    private static String encodeRecipientList(String[] recipients) {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < recipients.length; i++) {
            list.append("&recipient=").append(recipients[i]).toString();
        }
        return list.toString();
    }
}
