package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.DestinationStore;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/** The local control server the start runs behind activation (TCP 13081), asked as another program on the phone would. */
public class CommandServerTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
        assertTrue(Emulator.waitFor(20000, () -> Lightpilot.locator.position.latitude != 0));
    }

    private static String ask(String command) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", CommandServer.port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] data = command.getBytes("UTF-8");
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return new String(reply, "UTF-8");
        }
    }

    @Test
    public void gpsQueryAnswersThePositionInDegrees() throws Exception {
        String[] reply = ask("4").split(";");
        assertEquals("0", reply[0]);
        assertEquals(Lightpilot.locator.position.latitude / 100000f, Float.parseFloat(reply[1]), 0.05f);
        assertEquals(10, reply.length);
    }

    /** Command 8 looks the name up in the city of the country's directory: one person, shown; an unknown country answers "1". */
    @Test
    public void directoryQueryShowsThePersonFound() throws Exception {
        assertEquals("1", ask("8;ZZ;Anna;Stockholm"));
        assertEquals("0", ask("8;swe;Stockholm;Andersson"));
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7
                && Emulator.text(Lightpilot.currentView).contains("+46812345601")));
    }

    /** Command 8 for a name the directory lacks says no person was found (the form's own search type stays unset). */
    @Test
    public void directoryQueryForAnUnknownPersonSaysSo() throws Exception {
        Emulator.home();
        assertEquals("0", ask("8;swe;Stockholm;Zetterlund"));
        assertTrue(Emulator.waitFor(5000, () -> "Ingen person hittades. ".equals(Emulator.text(Lightpilot.currentDialog))));
        Lightpilot.clearDialog();
    }

    /** Command 3 saves the place as a favourite; one without a title is named "Destination" (sv.rsrc). */
    @Test
    public void saveCommandWithCoordinatesStoresAFavourite() throws Exception {
        assertEquals("0", ask("3;5934800;1805200;Kontoret;;;;;;;"));
        assertEquals("0", ask("3;5933400;1806200;;;;;;;;"));
        assertTrue(Emulator.waitFor(5000, () -> stored("Kontoret", 5934800) && stored("Destination", 5933400)));
    }

    private static boolean stored(String name, int latitude) {
        DestinationStore store = FavouritesScreen.destinations;
        for (int i = 0; i < store.count(); i++)
            if (name.equals(store.getDestination(i).getName()) && store.getDestination(i).location.latitude == latitude)
                return true;
        return false;
    }

    /** Address tokens are country; city; postcode; street (009's twin names them so): the street lands in the street slot. */
    @Test
    public void addressCommandsKeepPostcodeAndStreetApart() throws Exception {
        assertEquals("0", CommandServer.executeCommand("7;swe;Stockholm;11122;Drottninggatan"));
        Emulator.replied();
        assertEquals("Drottninggatan", ((SelectBox) Emulator.field(Lightpilot.getView(1), "streetField")).getText().trim());
        assertEquals("0", CommandServer.executeCommand("3;5933500;1806300;Posten;;;;swe;Stockholm;11122;Drottninggatan"));
        assertTrue(Emulator.waitFor(5000, () -> {
            DestinationStore store = FavouritesScreen.destinations;
            for (int i = 0; i < store.count(); i++) {
                RouteItem item = store.getDestination(i);
                if ("Posten".equals(item.getName()))
                    return "Drottninggatan".equals(item.detail.street) && "11122".equals(item.detail.postalCode);
            }
            return false;
        }));
    }

    /** Command 1 shows the place and offers the routes there in its menu (sv.rsrc); "Navigera" opens the route's start for it. */
    @Test
    public void showCommandAsksToNavigateThere() throws Exception {
        Emulator.home();  // the server's queued messages shown and closed
        assertEquals("0", ask("1;5934800;1805200;Kontoret;;;;;;;"));
        assertEquals(7, Lightpilot.getViewType());
        assertEquals("Kontoret", ((RouteItem) ((Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0)).getName());
        assertEquals("Meny Kontoret Navigera Fotgängare", Lightpilot.currentDialog.title + " " + Emulator.text(Lightpilot.currentDialog)
                + ((Button) Emulator.field(Lightpilot.currentDialog, "okButton")).label + " "
                + ((Button) Emulator.field(Lightpilot.currentDialog, "cancelButton")).label);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Navigera"
        assertEquals(4, Lightpilot.getViewType());
        assertEquals("Kontoret", ((RouteItem) Emulator.field(Lightpilot.currentView, "selectedRoute")).getName());
    }

    /** A browser's GET with the command in its cmd parameter: command 2 shows the place on the map. */
    @Test
    public void httpRequestShowsThePlaceOnTheMap() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", CommandServer.port)) {
            socket.getOutputStream().write("GET /?cmd=2;5933500;1806300;Posten;;;;;;; HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
            assertEquals("HTTP/1.0 200 OK", new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
        }
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 3
                && "Posten".equals(((RouteItem) Emulator.field(Lightpilot.getView(3), "selectedItem")).getName())));
    }

    /** The cmd parameter is found among others in the query, in a request line longer than 4096 bytes: command 3 saves. */
    @Test
    public void httpRequestTakesTheCmdParameterAmongOthers() throws Exception {
        StringBuffer other = new StringBuffer();
        while (other.length() < 5000) other.append("Brevl%C3%A5da+");
        try (Socket socket = new Socket("127.0.0.1", CommandServer.port)) {
            socket.getOutputStream().write(("GET /?from=sms&cmd=3;5934900;1805300;Kiosken;;;;;;;&note=" + other + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
            assertEquals("HTTP/1.0 200 OK", new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
        }
        assertTrue(Emulator.waitFor(5000, () -> stored("Kiosken", 5934900)));
    }

    /** A '%' without two characters after it is kept as it is. */
    @Test(timeout = 5000)
    public void percentSignAtTheEndIsKept() {
        assertEquals("50% off 9%", DrawUtil.urlDecode("50%25+off+9%"));
    }

    /** Command 6 releases the GPS: no more fixes are taken. */
    @Test
    public void releaseCommandStopsTheGps() throws Exception {
        assertEquals("0", ask("6"));
        Thread.sleep(2500);
        long last = Lightpilot.locator.position.timestamp;
        Thread.sleep(2500);
        long now = Lightpilot.locator.position.timestamp;
        Lightpilot.locator.start();  // the GPS on again for the other tests
        assertEquals(last, now);
    }

    /** Command 10 lists the searchable categories; command 11 searches a text around the point it gives. */
    @Test
    public void categoryListAndTextSearchCommands() throws Exception {
        assertTrue(Emulator.waitFor(10000, () -> SearchCategory.searchableCategories != null));
        String[] reply = ask("10").split(";");
        assertEquals("0", reply[0]);
        assertEquals(SearchCategory.searchableCategories.size(), Integer.parseInt(reply[1]));
        assertEquals("100", reply[2]);
        assertEquals("Restaurang", reply[3]);
        assertEquals("0", ask("11;5933500;1806300;10;tenn"));
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7
                && "Tennstopet".equals(((RouteItem) ((Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0)).getName())));
    }

    /** Command 11 with no hit shows the server's message, naming the place the nearby form searched around. */
    @Test
    public void textSearchWithoutAHitSaysSo() throws Exception {
        Emulator.home();
        assertEquals("0", ask("11;5933500;1806300;10;xyzzy"));
        assertTrue(Emulator.waitFor(5000, () -> "Inga träffar hittades nära Nuvarande position. ".equals(Emulator.text(Lightpilot.currentDialog))));
        Lightpilot.clearDialog();
    }
}
