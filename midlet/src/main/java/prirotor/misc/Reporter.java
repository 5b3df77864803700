package prirotor.misc;

/**
 * Receives progress and refresh notifications.
 */
public interface Reporter {

	/**
	 * Progress or refresh notification.
	 */
	public abstract void       report(Object name,Object text,Object raw, Object fill);
	/**
	 * Reports a text message.
	 * @param message Message text
	 */
	public abstract void    reportText(Object name, Object text, Object raw, String message);
}
