package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

/** The destination screen's actions that ask the stand-in server, begun behind activation. */
public class DestinationActionsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
    }

    /** A map position on Drottninggatan in Stockholm, shown as the map's "Välj" shows it. */
    private static DestinationScreen showMapPosition() throws Exception {
        Emulator.home();
        Vector items = new Vector();
        items.addElement(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5933300, 1806500)));
        DestinationScreen.showList(items, false);
        return (DestinationScreen) Lightpilot.currentView;
    }

    private static RouteItem item(DestinationScreen screen) throws Exception {
        return (RouteItem) ((Vector) Emulator.field(screen, "items3")).elementAt(0);
    }

    /** Operakällaren as the local search finds it, with its details (phone and web address) fetched. */
    private static DestinationScreen showPoi() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 20);
        SelectBox category = (SelectBox) Emulator.field(Lightpilot.currentView, "categoryBox");
        category.list.setSelectedIndex(0);
        category.onCode((short) 1);
        Lightpilot.currentView.onCode((short) 18);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 10));
        ((ListBox) Emulator.field(Lightpilot.currentView, "listWidget")).setSelectedIndex(1);
        Lightpilot.currentView.onCode((short) 22);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7 && Lightpilot.currentDialog == null
                && item((DestinationScreen) Lightpilot.currentView).url != null));
        return (DestinationScreen) Lightpilot.currentView;
    }

    @Test
    public void ringCallsTheDestinationsNumber() throws Exception {
        showPoi().onCode((short) 24);
        assertEquals("tel:+4686765800", Emulator.platformRequests.lastElement());
    }

    @Test
    public void webAddressIsOpened() throws Exception {
        showPoi().onCode((short) 25);
        assertEquals("http://www.operakallaren.example", Emulator.platformRequests.lastElement());
    }

    @Test
    public void setAsStartMovesThePosition() throws Exception {
        showMapPosition().onCode((short) 23);
        // the position itself is soon replaced by the GPS stand-in's next fix
        assertEquals("Sätt som start", Lightpilot.currentDialog.title);
        assertEquals("Startpositionen har flyttats. ", Emulator.text(Lightpilot.currentDialog));
    }

    @Test
    public void showOnMapCentresTheMapOnTheDestination() throws Exception {
        DestinationScreen screen = showMapPosition();
        RouteItem shown = item(screen);
        screen.onCode((short) 3);
        assertEquals(3, Lightpilot.getViewType());
        assertSame(shown, Emulator.field(Lightpilot.getView(3), "selectedItem"));
    }

    @Test
    public void favouritesListTheRecentAndTheReceivedDestinations() throws Exception {
        showPoi();  // a search hit goes to the recent searches
        showMapPosition().onCommand((short) 44, "+46701234567");  // comes back by SMS to the received folder
        received();
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 50);
        Emulator.replied();  // the favourites' sync on their first showing
        assertTrue(folder("Gamla sökningar").contains("Operakällaren"));
        Lightpilot.currentView.onCode((short) 0);  // back to the top level
        assertTrue(folder("Mottagna destinationer").contains("Kartposition"));
    }

    /**
     * Waits for a shared destination to come back to the program's own SMS listener (DestinationSmsTest) and closes
     * its notice.
     */
    private static void received() throws Exception {
        assertTrue(Emulator.waitFor(20000, () -> Emulator.text(Lightpilot.currentDialog).startsWith("Destination mottagen")));
        Lightpilot.clearDialog();
    }

    /** Opens the favourites folder of that name and returns its rows' names. */
    private static String folder(String name) throws Exception {
        ListBox list = (ListBox) Emulator.field(Lightpilot.currentView, "list");
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItem(i).toString())) list.setSelectedIndex(i);
        Lightpilot.currentView.onCode((short) 22);
        assertEquals(name, Lightpilot.currentView.title);
        StringBuffer rows = new StringBuffer();
        for (int i = 1; i < list.getCount(); i++) rows.append(list.getItem(i)).append("; ");
        return rows.toString();
    }

    @Test
    public void textEntryIsErasedAndCancelled() throws Exception {
        showMapPosition().onCode((short) 44);
        TextInputScreen box = textBox();
        box.setString("+4670");
        box.commandAction(command(box, 2), box);  // "Rensa"
        assertEquals("", box.getString());
        assertTrue(Emulator.waitFor(2000, () -> Lightpilot.instance.display.getCurrent() == box));
        box.commandAction(command(box, 0), box);  // "Avbryt"
        assertTrue(Emulator.waitFor(2000, () -> Lightpilot.instance.display.getCurrent() == Lightpilot.currentCanvas()));
        assertEquals(null, Lightpilot.currentDialog);
    }

    /** The text box the program shows. */
    private static TextInputScreen textBox() throws Exception {
        return (TextInputScreen) Emulator.field(Lightpilot.class, null, "popup");
    }

    private static Command command(TextInputScreen box, int index) throws Exception {
        return (Command) ((Object[]) Emulator.field(box, "commands"))[index];
    }

    @Test
    public void getAddressFillsInTheNearestStreet() throws Exception {
        DestinationScreen screen = showMapPosition();
        screen.onCode((short) 29);
        Emulator.replied();
        assertEquals("Drottninggatan", item(screen).detail.street);
        assertTrue(Emulator.text(screen).contains("Stockholm, Drottninggatan"));
    }

    /** "Hämta adress" on a saved favourite: the fetched address is in the stored list the next start reads. */
    @Test
    public void addressFetchedForAFavouriteIsStored() throws Exception {
        DestinationScreen screen = showMapPosition();
        screen.onCode((short) 8);  // "Spara"
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("Kontoret");
        Lightpilot.currentView.onCode((short) 8);
        screen.onCode((short) 29);
        Emulator.replied();
        DestinationStore stored = new DestinationStore();
        stored.load();
        RouteItem saved = null;
        for (int i = 0; i < stored.count(); i++)
            if ("Kontoret".equals(stored.getDestination(i).getName())) saved = stored.getDestination(i);
        assertEquals("Drottninggatan", saved.detail.street);
    }

    @Test
    public void alternativeCoordinatesShowInADialog() throws Exception {
        Emulator.home();
        PositionInfoScreen.showTarget(null);
        Lightpilot.currentView.dispatchKey(Canvas.KEY_NUM5, false);
        Emulator.replied();
        assertEquals("Alt. koordinater", Lightpilot.currentDialog.title);
        assertTrue(Emulator.text(Lightpilot.currentDialog).startsWith("WGS84: 59.33"));
    }

    @Test
    public void weatherAddsTheForecastImage() throws Exception {
        DestinationScreen screen = showMapPosition();
        screen.onCode((short) 110);
        Emulator.replied();
        Image image = (Image) Emulator.field(screen, "image1");
        assertEquals(screen.width - ListScreen.stripeWidth - 6, image.getWidth());
        assertEquals("Kartposition", item(screen).getName());  // a name comes only for the current position (gln)
    }

    @Test
    public void shareSendsTheDestinationToAPhoneNumber() throws Exception {
        showMapPosition().onCode((short) 44);  // "Skicka som SMS"
        TextInputScreen box = textBox();
        box.setString("+46701234567");
        box.commandAction(command(box, 1), box);  // "Skicka"
        Emulator.replied();
        assertEquals("Information", Lightpilot.currentDialog.title);
        assertEquals("Destinationen har skickats till +46701234567. ", Emulator.text(Lightpilot.currentDialog));
        received();  // before the next test
    }

    @Test
    public void shareToAnotherPhoneDoesNotComeBack() throws Exception {
        showMapPosition().onCommand((short) 44, "+46709876543");
        Emulator.replied();
        Thread.sleep(3000);  // the program's SMS listener would have taken it by now
        assertEquals("Destinationen har skickats till +46709876543. ", Emulator.text(Lightpilot.currentDialog));
    }
}
