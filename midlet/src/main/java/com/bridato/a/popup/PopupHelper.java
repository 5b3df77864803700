/*
 * Declares a final class with no fields or methods.
 */
package com.bridato.a.popup;

public final class PopupHelper {
}
