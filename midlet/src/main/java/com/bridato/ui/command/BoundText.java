/*
 * Holds a fixed string as a string value; Command2.setTitle wraps each newly set title in one.
 */
package com.bridato.ui.command;

import com.bridato.snc.a.stringvalue.AbstractStringValue;

final class BoundText extends AbstractStringValue {
    private final String text;

    BoundText(Command2 command, String text) {
        this.text = text;
    }

    public final String getValue() {
        return this.text;
    }
}
