package se.pridatra.lp.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.hybrid.HybridSettings;
import se.pridatra.lp.widget.ListBox;

/**
 * 001's offline maps (views 47-50) behind activation, on a phone whose memory card (file:///sdcard/) is a temporary
 * folder: the stand-in's map list, one map picked and downloaded onto the card through the engine's map loader,
 * then removed from the card.
 */
public class HybridMapsTest {

    static File card;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        card = new File(home, ".microemulator/filesystem/sdcard");
        // An earlier download of Göteborg's base map that stopped after 500 bytes
        new File(card, "pridatra/hybrid/Base0").mkdirs();
        Files.write(new File(card, "pridatra/hybrid/Base0/2.rlib.tmp").toPath(), Arrays.copyOf(served("Base0/2.rlib", 2000), 500));
        Emulator.startBehindActivation();
    }

    /** The bytes the stand-in serves for a map file. */
    static byte[] served(String name, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (name.hashCode() + i);
        return bytes;
    }

    @Test
    public void mapPickedFromTheListIsStoredOnTheCard() throws Exception {
        // The later settings menu's "Offlinekartor" row (183), from the start's settings form
        MapDownloadScreen maps = (MapDownloadScreen) LaterSettingsTest.open(183);
        ListBox rows = (ListBox) maps.getItem(0);
        assertTrue(Emulator.waitFor(10000, () -> maps.menuItems != null));
        assertNull(Lightpilot.currentDialog);
        assertEquals("Hämta kartor", rows.getItem(0).toString());
        maps.onCode((short) 1);

        // 48: the partitions by name; Göteborg picked
        SearchResultsScreen pick = (SearchResultsScreen) Lightpilot.currentView;
        ListBox found = (ListBox) pick.getItem(1);
        assertEquals(3, found.getCount());
        assertEquals("Göteborg", found.getItem(0).toString());
        pick.onCode((short) 1);

        // 49: the maps to fetch; start
        DownloadListScreen chosen = (DownloadListScreen) Lightpilot.currentView;
        assertEquals("Göteborg", ((ListBox) chosen.getItem(0)).getItem(1).toString());
        chosen.onCode((short) 15);

        MapDownloadScreen2 download = (MapDownloadScreen2) Lightpilot.currentView;
        assertTrue(Emulator.waitFor(20000, () -> "Kartorna är hämtade".equals(download.title)));
        // The stopped file is resumed from its 500th byte
        assertArrayEquals(served("Base0/2.rlib", 2000), Files.readAllBytes(new File(card, "pridatra/hybrid/Base0/2.rlib").toPath()));
        assertEquals(4000, new File(card, "pridatra/hybrid/Transportation0/2.rlib").length());
        assertEquals("Base0/2.rlib,2000;Transportation0/2.rlib,4000",
                new String(Files.readAllBytes(new File(card, "pridatra/hybrid/partitions/Goteborg").toPath()), "UTF-8"));
        assertTrue(HybridSettings.isEnabled());

        // Back on 47 the card's map is listed with its size
        download.onCode((short) 0);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.currentView == maps && rows.getCount() == 2));
        assertEquals("Göteborg", rows.getItem(1).toString());
        assertEquals("6 kB", ((se.pridatra.lp.widget.ListItem) rows.getItem(1)).getSubtext());

        // Its menu's "Ta bort karta" (the map is selected), confirmed: its files leave the card and the list
        assertSame(rows.getItem(1), rows.getSelectedItem());
        assertTrue(Arrays.stream(maps.menuItems).anyMatch(c -> c.actionCode == 1300 && "Ta bort karta".equals(c.getLabel())));
        maps.onCode((short) 1300);
        assertTrue(Lightpilot.currentDialog instanceof ConfirmDialog);
        maps.onCode((short) 12);
        assertTrue(Emulator.waitFor(5000, () -> rows.getCount() == 1));
        assertTrue(!new File(card, "pridatra/hybrid/Base0/2.rlib").exists());
        assertTrue(!new File(card, "pridatra/hybrid/partitions/Goteborg").exists());
    }

    @Test
    public void mapLargerThanTheCardsFreeSpaceIsRefused() throws Exception {
        System.setProperty("CardAvailSize", "5000");
        try {
            // 47 reads the card's free space as it opens
            MapDownloadScreen maps = (MapDownloadScreen) LaterSettingsTest.open(183);
            assertTrue(Emulator.waitFor(10000, () -> maps.menuItems != null));
            maps.onCode((short) 1);
            SearchResultsScreen pick = (SearchResultsScreen) Lightpilot.currentView;
            // Göteborg's 6000 bytes do not fit in 5000
            pick.onCode((short) 1);
            assertTrue(Lightpilot.currentDialog instanceof MessageDialog);
            assertEquals(48, Lightpilot.getViewType());
        } finally {
            System.clearProperty("CardAvailSize");
        }
    }

    @Test
    public void blockStoredMapFileIsReadToItsEnd() throws Exception {
        // Two whole 4-byte blocks written by the loader's block store, read back by it and by the engine's
        app.filestore.Storage store = app.filestore.StoreFactory.open("sdcard/", 4);
        java.io.OutputStream out = store.openWrite("blocks/a.rlib");
        out.write("abcdefgh".getBytes());
        out.close();
        assertEquals("abcdefgh", store.readAll("blocks/a.rlib"));
        java.io.InputStream in = com.mivalor.storage.StorageFactory.open("sdcard/", 4).openStream("blocks/a.rlib");
        assertEquals(6, in.skip(6));
        assertEquals('g', in.read());
        assertEquals('h', in.read());
        assertEquals(-1, in.read());
        in.close();
        // and listed by its name, as a wildcard anchored at its start asks
        java.util.Vector files = new java.util.Vector();
        store.list("blocks", "a*", false, null, files);
        com.mivalor.storage.StorageFactory.open("sdcard/", 4).list("blocks", "a*", false, null, files);
        assertEquals("[a.rlib, a.rlib]", files.toString());
    }

    @Test
    public void filesSharedByFinishedMapsCountForNone() {
        HybridItem a = new HybridItem("A", "a", "v1"), b = new HybridItem("B", "b", "v1");
        a.addPart("x", 10);
        a.addPart("y", 20);
        b.addPart("y", 20);
        b.addPart("z", 5);
        a.markCompleted();
        b.markCompleted();
        assertEquals(2, MapDownloadScreen.countAvailable(new HybridItem[] {a, b}, false));
        assertEquals(10, a.getLength());
        assertEquals(5, b.getLength());
    }
}
