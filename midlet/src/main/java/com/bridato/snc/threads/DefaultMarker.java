/*
 * Marker with no state of its own; instances are passed as event payloads.
 */
package com.bridato.snc.threads;

public final class DefaultMarker implements Marker {

    public DefaultMarker() {
    }
}
