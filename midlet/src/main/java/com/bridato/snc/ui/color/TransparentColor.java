/*
 * Shared Color singleton that reports itself transparent while carrying black RGB values;
 * ColorRegistry returns it for unknown or unparseable colors.
 */
package com.bridato.snc.ui.color;

public final class TransparentColor extends Color {

    private TransparentColor() {
	super(0, 0, 0);
    }

    public final boolean isTransparent() {
	return true;
    }

    private static TransparentColor instance;

    public static TransparentColor getInstance() {
	if (instance==null){
	    instance = new TransparentColor();
	}
	return instance;
    }

}
