package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

/** The searches of the main menu against the stand-in server, begun behind activation. */
public class SearchJobsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
    }

    /** The result list (view 10) after a search: its rows below the group row. */
    private static String rows() throws Exception {
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 10));
        ListBox list = (ListBox) Emulator.field(Lightpilot.currentView, "listWidget");
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < list.getCount(); i++) sb.append(list.getItem(i)).append(i + 1 < list.getCount() ? "; " : "");
        return sb.toString();
    }

    /** Picks a row of the result list and waits for the destination screen. */
    private static DestinationScreen pick(int row) throws Exception {
        ((ListBox) Emulator.field(Lightpilot.currentView, "listWidget")).setSelectedIndex(row);
        Lightpilot.currentView.onCode((short) 22);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7 && Lightpilot.currentDialog == null));
        return (DestinationScreen) Lightpilot.currentView;
    }

    @Test
    public void addressSearchListsTheStreetsAndShowsTheChosenAddress() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 49);
        AddressSearchForm form = (AddressSearchForm) Lightpilot.currentView;
        ((SelectBox) Emulator.field(form, "streetField")).setValue("Kungs 12");
        form.onCode((short) 18);
        assertEquals("Kungsgatan 12; Kungsportsavenyen 12", rows());
        String text = Emulator.text(pick(1));
        assertTrue(text, text.contains("Stockholm, Kungsgatan 12") && text.contains("Sverige"));
    }

    @Test
    public void directorySearchListsThePersons() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 51);
        DirectorySearchForm form = (DirectorySearchForm) Lightpilot.currentView;
        ((SelectBox) Emulator.field(form, "nameField")).setValue("Andersson");
        form.onCode((short) 18);
        assertEquals("Anna Andersson; Lars Andersson", rows());
        String text = Emulator.text(pick(1));
        assertTrue(text, text.contains("Drottninggatan 12") && text.contains("+46812345601"));
    }

    /** A number as typed in "Namn/Telefonnummer" finds the company that has it. */
    @Test
    public void directorySearchFindsACompanyByItsNumber() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 52);
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("081112244");
        Lightpilot.currentView.onCode((short) 18);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7));  // the one hit is shown at once
        RouteItem shown = (RouteItem) ((java.util.Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0);
        assertEquals("Bokhandeln Drottninggatan", shown.getName());
    }

    /** Only the prefix of a number typed: it is searched as typed. */
    @Test
    public void directorySearchTakesABareCountryPrefix() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 51);
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("+4");
        Lightpilot.currentView.onCode((short) 18);
        Emulator.replied();
        assertEquals("Ingen person hittades. ", Emulator.text(Lightpilot.currentDialog));
    }

    @Test
    public void backCommandReturnsThroughTheScreensOpened() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 49);
        ((SelectBox) Emulator.field(Lightpilot.currentView, "streetField")).setValue("Kungs 12");
        Lightpilot.currentView.onCode((short) 18);
        rows();
        pick(1);
        int[] views = { 10, 1, 0 };  // result list, address form, main menu
        for (int view : views) {
            MainCanvas canvas = Lightpilot.currentCanvas();
            canvas.commandAction((Command) Emulator.field(canvas, "backCommand"), canvas);  // "Backa"
            assertEquals(view, Lightpilot.getViewType());
        }
    }

    @Test
    public void resultListShowsAllHitsOnTheMap() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 49);
        ((SelectBox) Emulator.field(Lightpilot.currentView, "streetField")).setValue("Kungs 12");
        Lightpilot.currentView.onCode((short) 18);
        rows();
        Object hits = Emulator.field(Lightpilot.currentView, "source");
        Lightpilot.currentView.onCode((short) 3);  // "Karta"
        assertEquals(3, Lightpilot.getViewType());
        assertSame(hits, Emulator.field(Lightpilot.getView(3), "routeItems"));
    }

    @Test
    public void directorySearchShowsTheFirstTwentyOfALongResult() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 51);
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("Nilsson");
        Lightpilot.currentView.onCode((short) 18);
        assertEquals(20, rows().split("; ").length);
        assertEquals("Visar 20 av 21 träffar. ", Emulator.text(Lightpilot.currentDialog));
    }

    @Test
    public void directoryOfACallOnlyCountryIsCalled() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 51);
        DirectorySearchForm form = (DirectorySearchForm) Lightpilot.currentView;
        try {
            chooseCountry(form, "fra");
            assertFalse(((SelectBox) Emulator.field(form, "nameField")).visible);
            form.onCode((short) 24);  // "Ring", the form's only command then
            assertEquals("tel:118000", Emulator.platformRequests.lastElement());
        } finally {
            chooseCountry(form, "swe");
        }
    }

    private static void chooseCountry(DirectorySearchForm form, String code) throws Exception {
        SelectBox countries = (SelectBox) Emulator.field(form, "countryField");
        for (int i = 0; i < countries.list.getCount(); i++)
            if (((Country) countries.list.getItem(i)).code.equals(code)) countries.list.setSelectedIndex(i);
        countries.onCode((short) 1);
    }

    /** The main menu's nearby search, its first category chosen. */
    private static RouteSearchScreen nearbyForm() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 20);
        RouteSearchScreen form = (RouteSearchScreen) Lightpilot.currentView;
        SelectBox category = (SelectBox) Emulator.field(form, "categoryBox");
        category.list.setSelectedIndex(0);
        category.onCode((short) 1);
        return form;
    }

    @Test
    public void localSearchListsNearbyPoisAndFetchesTheirDetails() throws Exception {
        RouteSearchScreen form = nearbyForm();
        form.onCode((short) 18);
        assertEquals("Operakällaren; Tennstopet", rows());
        DestinationScreen destination = pick(1);
        RouteItem item = (RouteItem) ((java.util.Vector) Emulator.field(destination, "items3")).elementAt(0);
        assertNotNull("destDetails icon", item.icon);
        String text = Emulator.text(destination);
        assertTrue(text, text.contains("Strandvägen 2") && text.contains("+4686765800"));
    }

    /** A nearby search's reply for any category names no group icon (-1); the result list's group row still paints. */
    @Test
    public void groupRowWithoutIconPaints() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(0);  // no images
        out.writeByte(-1);  // no group icon
        out.writeShort(0);  // no hits
        out.writeInt(1);  // group id
        out.writeByte(0);  // no centre
        out.writeByte(2);  // item layout
        out.writeShort(0);  // no expiry
        StringCodec.writeByteString(out, "S\u00f6kresultat");
        StringCodec.writeShortString(out, null);
        PoiGroup group = new PoiGroup(null, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), new StringCodec());
        // the list's first row draws the group as a menu-style ListBox does
        group.paint(javax.microedition.lcdui.Image.createImage(100, 20).getGraphics(), 4, 10, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.VCENTER);
    }

    /** A loading placeholder group, with no items yet, still gives its row a label. */
    @Test
    public void loadingGroupRowHasALabel() {
        assertEquals("0 hittade", new PoiGroup(3, 5).toString());
    }

    @Test
    public void freeTextFindSearchesTheNameNearby() throws Exception {
        RouteSearchScreen form = nearbyForm();
        SelectBox name = (SelectBox) Emulator.field(form, "nameBox");
        assertTrue("name field shown", name.visible);
        name.setValue("tenn");
        try {
            form.onCode((short) 18);
            // A single hit opens its destination screen rather than the list.
            assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7 && Lightpilot.currentDialog == null));
            RouteItem item = (RouteItem) ((java.util.Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0);
            assertEquals("Tennstopet", item.getName());
        } finally {
            name.setValue("");
        }
    }

    /** A nearby search without a hit shows the stand-in's message for it, with the place searched around filled in. */
    @Test
    public void nearbySearchWithoutAHitSaysSo() throws Exception {
        RouteSearchScreen form = nearbyForm();
        SelectBox name = (SelectBox) Emulator.field(form, "nameBox");
        name.setValue("Xyz");
        try {
            form.onCode((short) 18);
            assertTrue(Emulator.waitFor(5000, () -> "Inga träffar hittades nära Nuvarande position. ".equals(Emulator.text(Lightpilot.currentDialog))));
        } finally {
            name.setValue("");
            Lightpilot.clearDialog();
        }
    }
}
