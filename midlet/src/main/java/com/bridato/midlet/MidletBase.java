/*
 * Empty abstract MIDlet subclass that DefaultApp extends; it declares no members.
 */
package com.bridato.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class MidletBase extends MIDlet {
}
