// Stand-in for JSR-75 PIM javax.microedition.pim.PIMException (not served by any registry;
// microemu-jsr-75 holds FileConnection only).
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
