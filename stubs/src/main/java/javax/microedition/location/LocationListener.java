// Stand-in for JSR-179 javax.microedition.location.LocationListener (not served by any registry).
package javax.microedition.location;

/** Receives positions and state changes from a LocationProvider, on the provider's own thread. */
public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
