package se.pridatra.lp.com;

/**
 * Receives the action codes of popups and menus, and the results and failures of server
 * requests.
 */
public interface ActionListener {
	public void handleEvent(short event, Object data);

	public void onResult(ServerRequest request, int type, Object data);

	public void showMessage(ServerRequest request, int type, int code, Object data);
}
