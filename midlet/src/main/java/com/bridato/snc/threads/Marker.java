/*
 * Empty tag interface with no methods; it is used only as a type.
 */
package com.bridato.snc.threads;

public interface Marker {

}
