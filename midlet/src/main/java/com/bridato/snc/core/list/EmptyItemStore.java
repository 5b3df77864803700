/*
 * Item store that holds nothing: size and cursor are 0, get returns null, and removeAt does
 * nothing.
 */
package com.bridato.snc.core.list;

public final class EmptyItemStore implements ItemStore {

	public final int size() {
		return 0;
	}

	public final Object get(int index) {
		return null;
	}

	public final void removeAt(int index) {
	}

	public final int getCursor() {
		return 0;
	}

}
