package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;

/** 008's favourites store: the sync merge and its report, and which removals wait for the next sync. */
public class DestinationListTest {

    private static RouteItem item(String name, int id, boolean removed) {
        RouteItem item = new RouteItem((byte) 4, name, null, null);
        item.count = id;
        item.visible = removed;
        return item;
    }

    @Test
    public void serverChangesAreMergedByIdAndCounted() throws Exception {
        DestinationList list = new DestinationList();
        RouteItem home = item("Koti", 0, false);
        RouteItem work = item("Ty\u00f6", 0, false);
        list.addDestination(home);
        list.addDestination(work);

        String report = list.applyUpdate(1, 2, 0, new RouteItem[] {
            item(null, home.count, true), item("Toimisto", work.count, false), item("M\u00f6kki", 7, false) });

        assertEquals(2, list.destinationCount());
        assertEquals("M\u00f6kki", list.getDestination(0).getName());
        assertEquals("Toimisto", list.getDestination(1).getName());
        assertTrue(list.getDestination(0).pinned && list.getDestination(1).timestamp == 0);
        assertEquals("Palvelimella:\n   2 M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on p\u00e4ivitetty\n   1 M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on lis\u00e4tty"
            + "\n\nAsiakkaalla:\n   1 M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on poistettu\n   1 M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on p\u00e4ivitetty"
            + "\n   1 M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on lis\u00e4tty", report);
    }

    @Test
    public void onlyRemovalsTheServerKnowsWaitForSync() throws Exception {
        DestinationList list = new DestinationList();
        list.addDestination(item("A", 0, false));
        list.addDestination(item("B", 0, false));
        assertTrue(list.applyUpdate(0, 0, 0, new RouteItem[0]).startsWith("Palvelimella:\n   Muutoksia ei tarvita"));
        list.addDestination(item("C", 0, false));

        list.removeDestination(2);
        list.removeDestination(0);
        list.addDestination(item("D", 0, false));

        assertEquals(2, list.getVisibleDestinations().size());
        assertTrue(((RouteItem) list.getVisibleDestinations().elementAt(1)).visible);
    }

    @Test
    public void storedDestinationReadsBackItsLocation() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Constants("Hem", null, new GeoPoint(5933000, 1806000)).write(new DataOutputStream(bytes), 0, true);
        Constants read = new Constants(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringCodec(), 0, 6);
        assertEquals(5933000, read.location.latitude);
        assertEquals(1806000, read.location.longitude);
    }
}
