package prirotor.midpmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hybrid map view that MapStyleBuilder configures. */
public class MapViewTest {

	@Test
	public void zoomLevelRoundTripsThroughTheExtent() {
		MapView view = new MapView(111111111);
		view.setHeightPx(200);
		view.setZoomLevel(10000);
		assertEquals(10000, view.getZoomLevel(), 1);
	}

	@Test
	public void cosineCorrectionNeedsDegrees() {
		try {
			new MapView(1000).setCosineCorrection(true);
		} catch (IllegalArgumentException expected) {
			new MapView(111111111).setCosineCorrection(true);
			return;
		}
		assertTrue("metre views must refuse cosine correction", false);
	}
}
