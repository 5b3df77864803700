/* Stand-in for the JSR-211 Invocation: a URL and arguments handed from one application to another. */
package javax.microedition.content;

public class Invocation {

    public static final int OK = 5;

    private final String url;
    private final String[] args;
    private int status;

    public Invocation(String url, String[] args) {
        this.url = url;
        this.args = args;
    }

    public String getURL() {
        return url;
    }

    public String[] getArgs() {
        return args;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }
}
