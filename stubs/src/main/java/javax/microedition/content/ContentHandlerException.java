/* Stand-in for the JSR-211 ContentHandlerException. */
package javax.microedition.content;

public class ContentHandlerException extends java.io.IOException {

    public ContentHandlerException(String reason) {
        super(reason);
    }
}
