package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Command2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;
import se.pridatra.lp.widget.SelectBox;
import stub.navserver.NavServer;

/** Server messages, favourites sync, services (position and trip reports, weather by city) and the progress pop-up, begun behind activation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {

    private static NavServer server;

    @BeforeClass
    public static void startProgram() throws Exception {
        server = Emulator.startBehindActivation();
    }

    /** What the stand-in keeps for the test user (its positions, trip reports, destinations). */
    private static Object stored(String what) throws Exception {
        Map users = (Map) Emulator.field(server, "users");
        return Emulator.field(users.values().iterator().next(), what);
    }

    /** Opens a service of the services menu (the "*" key's menu, here from the main menu). */
    private static void openService(String title) throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 108);
        Lightpilot.clearDialog();  // the one-time hint about the "*" key
        Vector services = (Vector) Emulator.field(ServicesScreen.class, null, "services");
        for (int i = 0; i < services.size(); i++)
            if (title.equals(((se.pridatra.lp.util.RoadInfo) services.elementAt(i)).refNumber))
                Lightpilot.currentView.onCode((short) (200 + i));
    }

    @Test
    public void a_serverMessagesShowAsDialogsOnTheMainMenu() throws Exception {
        Lightpilot.openView(0);
        assertTrue(Emulator.waitFor(5000, () -> "Nyheter".equals(Lightpilot.currentDialog.title)));
        DialogScreen news = Lightpilot.currentDialog;
        assertTrue(Emulator.text(news).startsWith("Trafikinformation finns nu"));
        news.onCode((short) 0);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.currentDialog != null && "Välkommen".equals(Lightpilot.currentDialog.title)));
        Lightpilot.currentDialog.onCode((short) 0);
        Lightpilot.currentDialog.onCode((short) 0);  // past the upgrade notice to the type-4 message
        assertEquals("Kundtjänst", Lightpilot.currentDialog.title);
        Lightpilot.currentDialog.onCode((short) 6);  // "Ring"
        assertEquals("tel:+46812345678", Emulator.platformRequests.lastElement());
        assertEquals("Erbjudande", Lightpilot.currentDialog.title);  // type 5
        Lightpilot.currentDialog.onCode((short) 6);  // "Köp"
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 19));
    }

    @Test
    public void b_favouritesSyncUploadsASavedDestination() throws Exception {
        Emulator.home();
        Vector items = new Vector();
        items.addElement(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5933300, 1806500)));
        DestinationScreen.showList(items, false);
        Lightpilot.currentView.onCode((short) 8);
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("Kontoret");
        Lightpilot.currentView.onCode((short) 8);
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 50);
        Lightpilot.currentView.onCode((short) 11);
        Emulator.replied();
        assertTrue(Emulator.text(Lightpilot.currentDialog).startsWith("På portalen: 1 destination tillagd På telefonen: Inga ändringar"));
        assertEquals(1, ((Map) stored("destinations")).size());
    }

    @Test
    public void c_serviceRequestAnswersWithTheServicesMessage() throws Exception {
        openService("Bärgning");
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja" to the service's question
        Emulator.replied();
        assertEquals("Bärgning", Lightpilot.currentDialog.title);
        assertTrue(Emulator.text(Lightpilot.currentDialog).contains("Position: "));
    }

    /** A service of type 2 calls its number once the question is answered; one of type 3 opens its page. */
    @Test
    public void c_servicesCallTheirNumberOrOpenTheirPage() throws Exception {
        openService("Taxi");
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals("tel:+46812000000", Emulator.platformRequests.lastElement());
        openService("Trafikinfo");
        assertEquals("http://trafik.example/", Emulator.platformRequests.lastElement());
    }

    /** A service of type 5 opens the GPS position as a new favourite once the question is answered. */
    @Test
    public void c_positionServiceSavesThePositionAsAFavourite() throws Exception {
        openService("Spara position");
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals(8, Lightpilot.getViewType());
        RouteItem favourite = (RouteItem) Emulator.field(Lightpilot.currentView, "favorite");
        assertEquals("GPS position", favourite.getName());
        assertEquals(Lightpilot.locator.position.latitude, favourite.location.latitude);
    }

    /** With no PIN stored yet, the page shows "0000"; left unchanged, Back goes back without asking to discard. */
    @Test
    public void d_positionReportingLeftUnchangedGoesBackWithoutAsking() throws Exception {
        Settings.reportPin = null;
        openService("Positionsrapportering");
        assertEquals(24, Lightpilot.getViewType());
        Lightpilot.currentView.onCode((short) 0);
        assertTrue(Lightpilot.currentDialog == null);
        assertEquals(23, Lightpilot.getViewType());
    }

    @Test
    public void d_positionsAreReportedAtTheChosenInterval() throws Exception {
        openService("Positionsrapportering");
        SelectBox interval = (SelectBox) Emulator.field(Lightpilot.currentView, "intervalField");
        interval.list.setSelectedIndex(1);  // 30 s
        interval.onCode((short) 1);
        Lightpilot.currentView.onCode((short) 8);
        assertEquals(30000, Settings.reportIntervalMs);
        assertTrue(Emulator.waitFor(10000, () -> ((List) stored("positions")).size() > 0));
    }

    @Test
    public void e_tripReportIsSavedToTheWebAccount() throws Exception {
        openService("Reserapport");
        ((SelectBox) Emulator.field(Lightpilot.currentView, "odometerBox")).setValue("12345");
        Lightpilot.currentView.onCode((short) 86);
        assertTrue(Emulator.waitFor(10000, () -> Settings.tripStartLatitude != 0));
        Lightpilot.currentView.onCode((short) 87);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja" to saving
        Emulator.replied();
        assertEquals("Spara reserapport", Lightpilot.currentDialog.title);
        assertTrue(Emulator.text(Lightpilot.currentDialog).startsWith("Resan har sparats till ditt webbkonto."));
        assertEquals(1, ((List) stored("tripReports")).size());
    }

    @Test
    public void f_upgradeNoticeEnablesUpgrade() throws Exception {
        Emulator.home();  // the start's messages included the server's notice of version 14700
        assertEquals(14700, Settings.xOffset);
        assertTrue(((ListScreen) Lightpilot.getView(0)).menuItems[3].enabled);  // "Uppgradera"
        Lightpilot.getView(0).onCode((short) 42);
        assertTrue(Emulator.platformRequests.contains("http://download.example/navigator.jad"));
    }

    @Test
    public void g_weatherOfAChosenCity() throws Exception {
        openService("Väder");
        assertEquals(26, Lightpilot.getViewType());
        SelectBox places = (SelectBox) Emulator.field(Lightpilot.currentView, "locationList");
        places.list.setSelectedIndex(2);  // "Göteborg"
        places.onCode((short) 1);
        Lightpilot.currentView.onCode((short) 110);  // "Väder"
        Emulator.replied();
        assertEquals(7, Lightpilot.getViewType());
        RouteItem shown = (RouteItem) ((Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0);
        assertEquals("Göteborg", shown.getName());
        assertTrue(Emulator.field(Lightpilot.currentView, "image1") != null);  // the forecast the stand-in drew
    }

    /** 015's weather page asks for Dornbirn at Dornbirn, not at 0,0. */
    @Test
    public void g_weatherOfDornbirnIsAskedAtItsPosition() throws Exception {
        WeatherScreen page = new WeatherScreen(Lightpilot.mainState);
        SelectBox cities = (SelectBox) Emulator.field(page, "cityList");
        cities.list.setSelectedIndex(1);  // "Dornbirn"
        cities.onCode((short) 1);
        page.onCode((short) 110);  // "Wetterbericht"
        Emulator.replied();
        RouteItem shown = (RouteItem) ((Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0);
        assertEquals("Dornbirn", shown.getName());
        assertEquals(4741400, shown.location.latitude);
        assertEquals(974300, shown.location.longitude);
    }

    @Test
    public void h_progressPopupCancelsTheRouteRequest() throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {  // a server that never answers
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            RouteNavigateScreen.openFor(new RouteItem((byte) 3, "Sveavägen", null, new GeoPoint(5934800, 1805200)));
            Lightpilot.currentView.onCode((short) 2);
            assertTrue(Emulator.waitFor(5000, () -> Lightpilot.currentDialog instanceof ConnectingScreen));
            Lightpilot.currentDialog.dispatchKey(268435204, false);  // "Avbryt"
            assertTrue(Emulator.waitFor(5000, () -> !(Lightpilot.currentDialog instanceof ConnectingScreen)));
            assertEquals(null, Lightpilot.navigation.getRoute());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** A queued upgrade notice (type 2, saved in record 7) is read back as the next start reads the queue. */
    @Test
    public void i_queuedUpgradeNoticeIsReadBackFromTheStore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);  // as the server sends it: type, a spare byte, build, text, title, URL
        out.writeByte(0);
        out.writeShort(14800);
        StringCodec.writeShortString(out, "Ny version finns.");
        StringCodec.writeShortString(out, "Uppgradering");
        StringCodec.writeShortString(out, "http://download.example/next.jad");
        Command2 notice = new Command2(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringCodec());
        ServerRequest.messages.addElement(notice);
        ServerRequest.deleteMessages(0);  // the queue is saved
        ServerRequest.messages.removeAllElements();
        ServerRequest.restoreSession();
        Vector restored = ServerRequest.messages;
        assertEquals(1, restored.size());
        Command2 read = (Command2) restored.elementAt(0);
        assertEquals(2, read.type);
        assertEquals("Ny version finns.", read.key);
        assertEquals("Uppgradering", read.value);
        assertEquals(14800, Settings.xOffset);
        assertEquals("http://download.example/next.jad", Settings.serverUrl);
        ServerRequest.deleteMessages(1);
    }
}
