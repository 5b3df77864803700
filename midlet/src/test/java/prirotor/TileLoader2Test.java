package prirotor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import prirotor.misc.DataLoader;
import prirotor.misc.Reporter;

/** The engine's map server source: its session handle. */
public class TileLoader2Test {

	@Test
	public void refusedReconnectIsReportedAsAFailure() throws Exception {
		final StringBuffer told = new StringBuffer();
		Reporter listener = new Reporter() {
			public void report(Object name, Object text, Object raw, Object fill) {
			}
			public void reportText(Object name, Object text, Object raw, String message) {
				told.append(name).append(' ').append(message);
			}
		};
		TileLoader2 loader = new TileLoader2("http://maps/geodata/base", "", 0, listener, null, true);
		loader.report(DataLoader.ERROR_EVENT, "rdbid", null, new ByteArrayInputStream("AccessDenied\n\n\n<EOM>\n".getBytes()));
		assertEquals("reconnect error AccessDenied", told.toString());
	}
}
