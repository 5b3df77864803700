package prirotor.midpmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import prirotor.misc.GeometryUtil;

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

	@Test
	public void labelStepOfALongOrAPointChord() {
		// 240/17 = 14 gives 14*14*14*14/(2*14*14) = 98 <= 10*10; 240/16 = 15 gives 112
		assertEquals(17, GeometryUtil.zoomStepFor(0, 0, 240, 240, 0, 10));
		assertEquals(1, GeometryUtil.zoomStepFor(5, 5, 5, 5, 0, 10));
	}
}
