/*
 * An ItemList whose focus condition is always true instead of always false.
 */
package com.bridato.ui.widget;

import com.bridato.ui.command.TrueCondition;

public final class DefaultItemList extends ItemList {
    public DefaultItemList() {
        setFocusCondition(TrueCondition.getInstance());
    }
}
