/*
 * The constructor accepts a text and a Marker but stores neither, so instances carry no data.
 */
package com.bridato.snc.threads;

public final class ThreadEvent {

    public ThreadEvent(String text, Marker marker) {
    }

}
