// Stand-in for JSR-211 javax.microedition.content.Invocation (not served by any registry).
package javax.microedition.content;

/** One request to a content handler: the content's URL and arguments. */
public class Invocation {

	public static final int OK = 5;

	private final String url;
	private final String[] args;

	Invocation(String url, String[] args) {
		this.url = url;
		this.args = args == null ? new String[0] : args;
	}

	public String getURL() {
		return url;
	}

	public String[] getArgs() {
		return args;
	}
}
