/*
 * Contract for an indexed item collection with removal and a cursor.
 */
package com.bridato.snc.core.list;

public interface ItemStore {

	int size();

	Object get(int index);

	void removeAt(int index);

	public int getCursor();

}
