/*
 * Wraps a fixed string as a string value; Command2's plain-string constructor builds its title
 * with it.
 */
package com.bridato.ui.command;

import com.bridato.snc.a.stringvalue.AbstractStringValue;

final class StringText extends AbstractStringValue {
    private final String text;

    StringText(String text) {
        this.text = text;
    }

    public final String getValue() {
        return this.text;
    }
}
