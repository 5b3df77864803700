/*
 * Base callback for XmlParser: subclasses handle element ends, and the parser stores text through
 * setText. onStartElement clears that text, and onError by default rethrows the failure wrapped.
 */
package com.bridato.snc.a.xml;

public abstract class XmlHandler {
    
    private String text="";

    public abstract void onEndElement(String name);

    public void onError(Throwable e) {
        throw new XmlWrappedException(e);
    }

    public void onStartElement(String name) {
        text="";
    };

    public final void setText(String text) {
        this.text=text;
    }

    public final String getText(){
        return text;
    }
}
