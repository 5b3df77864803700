/*
 * Factory interface that turns a data object into a Widget for display.
 */
package com.bridato.menu;

import com.bridato.ui.Widget;

public interface ItemProvider {

	public abstract Widget createItem(Object anObject);

}
