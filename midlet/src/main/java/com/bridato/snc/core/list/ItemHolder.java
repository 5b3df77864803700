/*
 * Class with only a no-argument constructor and no fields.
 */
package com.bridato.snc.core.list;

import java.util.Vector;

public final class ItemHolder {

	public ItemHolder() {
		new Vector();
	}
}
