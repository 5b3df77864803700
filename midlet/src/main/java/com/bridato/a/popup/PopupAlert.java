/*
 * Alert record holding a message, an id and a priority; PopupQueue orders alerts by priority, and
 * PopupErrorController displays them and detects duplicates by id.
 */
package com.bridato.a.popup;

public final class PopupAlert {
	private String id;

	private String message;

	private boolean shown;

	private int priority;

	public PopupAlert(final String message, final String id, final boolean flag,
			final boolean otherFlag, final int priority) {
		this.message = message;
		this.id = id;
		shown = false;
		this.priority = priority;
	}

	public String getId() {
		return id;
	}

	public boolean isShown() {
		return shown;
	}

	public int getPriority() {
		return priority;
	}

	public boolean matchesId(final String id) {
		// A null argument gives false; a null id stored here throws NullPointerException.
		return this.id.equals(id);
	}
}
