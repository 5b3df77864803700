package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;

/**
 * The main menu's and the settings' own jobs, favourites kept in folders, and exit, begun behind activation: settings,
 * data connection test, countries, POI categories, sorted results, about, help, subscription, roaming warning, activation SMS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
    }

    private static void replied() throws Exception {
        assertTrue(Emulator.waitFor(5000, () -> !(Lightpilot.currentDialog instanceof ConnectingScreen)));
    }

    /** Types the text into the text box the program shows and chooses its OK command. */
    private static void enterText(String text) throws Exception {
        TextInputScreen box = (TextInputScreen) Emulator.field(Lightpilot.class, null, "popup");
        box.setString(text);
        box.commandAction((Command) ((Object[]) Emulator.field(box, "commands"))[1], box);
    }

    private static ListBox list() throws Exception {
        return (ListBox) Emulator.field(Lightpilot.currentView, "list");
    }

    @Test
    public void a_settingsAreSavedOnBack() throws Exception {
        Emulator.home();
        Lightpilot.mainState.commandAction((Command) Emulator.field(Lightpilot.mainState, "settingsCommand"), Lightpilot.mainState);
        SettingsScreen settings = (SettingsScreen) Lightpilot.currentView;
        ((CheckBox) Emulator.field(settings, "speedCameraWarning")).setChecked(false);
        ((CheckBox) Emulator.field(settings, "autoReroute")).setChecked(false);
        SelectBox backlight = (SelectBox) Emulator.field(settings, "backlightChoice");
        backlight.list.setSelectedIndex(1);  // "Automatisk"
        backlight.onCode((short) 1);
        settings.onCode((short) 0);
        assertFalse(Settings.speedCameraWarning);
        assertFalse(Settings.autoReroute);
        assertFalse(Settings.backlightAlwaysOn);
        assertEquals(0, Lightpilot.getViewType());
    }

    @Test
    public void b_dataConnectionTestReachesTheServer() throws Exception {
        Lightpilot.navigateTo(13, false);
        Lightpilot.currentView.onCode((short) 57);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertTrue(Emulator.waitFor(10000, () -> "Testa datakom.".equals(Lightpilot.currentDialog.title)
                && !(Lightpilot.currentDialog instanceof ConnectingScreen)));
        assertEquals("Anslutningen till internet fungerar. ", Emulator.text(Lightpilot.currentDialog));
    }

    /**
     * The "alternative TCP port" (007's settings box, 012's Settings.useAltPort, port 9090) with port 80 closed: the
     * data connection test tries HTTP and socket on port 80, then HTTP on 9090, and keeps the port that answered.
     */
    @Test
    public void b_dataConnectionTestFallsBackToTheAlternativePort() throws Exception {
        ProxySelector open = ProxySelector.getDefault();
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")));
        Proxy refused = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(!"http".equals(uri.getScheme()) ? Proxy.NO_PROXY : uri.getPort() == 9090 ? standIn : refused);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Lightpilot.navigateTo(13, false);
            Lightpilot.currentView.onCode((short) 57);
            Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
            assertTrue(Emulator.waitFor(10000, () -> "Testa datakom.".equals(Lightpilot.currentDialog.title)
                    && !(Lightpilot.currentDialog instanceof ConnectingScreen)));
            assertEquals("Anslutningen till internet fungerar. ", Emulator.text(Lightpilot.currentDialog));
            assertTrue(Settings.useAltPort);
            assertEquals(0, Settings.transport);
        } finally {
            ProxySelector.setDefault(open);
            Settings.useAltPort = false;
        }
    }

    @Test
    public void c_countryLeftOutOfTheChoiceIsGoneFromTheAddressForm() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 49);
        SelectBox countries = (SelectBox) Emulator.field(Lightpilot.currentView, "countryField");
        countries.list.setSelectedIndex(0);  // "<Anpassa>"
        Lightpilot.currentView.onCode((short) 26);
        assertEquals(14, Lightpilot.getViewType());
        Country first = Country.listed[0];
        Lightpilot.currentView.onCode((short) 22);  // "Byt" on the first row
        Lightpilot.currentView.onCode((short) 0);
        assertEquals(1, Lightpilot.getViewType());
        assertFalse(first.selected);
        ListBox shown = ((SelectBox) Emulator.field(Lightpilot.currentView, "countryField")).list;
        for (int i = 0; i < shown.getCount(); i++) assertTrue(shown.getItem(i) != first);
    }

    @Test
    public void d_poiCategoriesAreDownloadedAndChosen() throws Exception {
        Emulator.home();
        Lightpilot.navigateTo(12, false);  // as the POI form's "<Anpassa>" opens it
        Lightpilot.currentView.onCode((short) 71);  // "Ladda ner"
        replied();
        Vector categories = PoiCategory.getCategories();
        assertTrue(categories.stream().anyMatch(c -> "Laddstation".equals(((PoiCategory) c).getSearchName())));
        PoiCategory first = (PoiCategory) categories.elementAt(0);
        boolean was = first.selected;
        Lightpilot.currentView.onCode((short) 22);
        Lightpilot.currentView.onCode((short) 0);
        assertEquals(!was, first.selected);
    }

    @Test
    public void e_resultsNearADestinationAreSortedByDistanceOrName() throws Exception {
        Emulator.home();
        Vector items = new Vector();
        items.addElement(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5934100, 1805750)));  // on Sveavägen
        DestinationScreen.showList(items, false);
        Lightpilot.currentView.onCode((short) 20);  // "Sök i närheten" of the destination
        SelectBox category = (SelectBox) Emulator.field(Lightpilot.currentView, "categoryBox");
        category.list.setSelectedIndex(0);
        category.onCode((short) 1);
        Lightpilot.currentView.onCode((short) 18);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 10));
        ListBox rows = (ListBox) Emulator.field(Lightpilot.currentView, "listWidget");
        Lightpilot.currentView.onCode((short) 34);  // "Sortera efter avstånd"
        assertEquals("Tennstopet", rows.getItem(1).toString());
        Lightpilot.currentView.onCode((short) 35);  // "Sortera efter namn"
        assertEquals("Operakällaren", rows.getItem(1).toString());
    }

    @Test
    public void f_aboutShowsTheVersionAndUser() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 36);
        // the subscription text is refused by the stand-in: its message shows over the about box
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.currentDialog.parentDialog instanceof AboutScreen
                && !Emulator.text(Lightpilot.currentDialog.parentDialog).contains("Hämtar data")));
        String text = Emulator.text(Lightpilot.currentDialog.parentDialog);
        assertTrue(text, text.startsWith("Route Guide version 1.11.2(14692) ID: "));
    }

    @Test
    public void g_helpOpensTheHelpPage() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 65);
        assertEquals("http://help.fjordnet.example/fjordnet/help.jsp?lang=sv&version=41_1.11.2%2814692%29",
                Emulator.platformRequests.lastElement());
    }

    @Test
    public void h_subscriptionCodeIsRefused() throws Exception {
        Emulator.home();
        Lightpilot.getView(0).onCode((short) 45);
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 19));
        Lightpilot.clearDialog();  // the server's refusal of the offers
        Lightpilot.currentView.onCode((short) 200);  // "Ange kod"
        enterText("ABC123");
        replied();
        assertEquals(NavigationUtils.getMessage(69).replaceAll("\\s+", " ") + " ", Emulator.text(Lightpilot.currentDialog));
    }

    @Test
    public void i_roamingIsWarnedOnce() throws Exception {
        Emulator.home();
        System.setProperty("com.sonyericsson.net.cmnc", "01");
        Lightpilot.getView(0).onCode((short) 116);  // the 60 s network check
        assertTrue(Emulator.text(Lightpilot.currentDialog).startsWith("Du befinner dig inte längre i Sverige"));
        Lightpilot.clearDialog();
        Lightpilot.getView(0).onCode((short) 116);
        assertEquals(null, Lightpilot.currentDialog);
        System.clearProperty("com.sonyericsson.net.cmnc");
    }

    @Test
    public void j_favouriteIsFiledInANewFolderRenamedAndDeleted() throws Exception {
        Emulator.home();
        Vector items = new Vector();
        items.addElement(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5933300, 1806500)));
        DestinationScreen.showList(items, false);
        Lightpilot.currentView.onCode((short) 8);
        FavoriteEditScreen edit = (FavoriteEditScreen) Lightpilot.currentView;
        ((SelectBox) Emulator.field(edit, "nameField")).setValue("Kontoret");
        SelectBox folder = (SelectBox) Emulator.field(edit, "folderChooser");
        folder.list.setSelectedIndex(0);  // "Ny mapp"
        edit.onCode((short) 95);
        ((SelectBox) Emulator.field(edit, "newFolderField")).setValue("Jobb");
        edit.onCode((short) 8);

        Emulator.home();
        Lightpilot.getView(0).onCode((short) 50);
        assertEquals("Jobb", list().getItem(0).toString());
        Lightpilot.currentView.onCode((short) 22);
        assertEquals("Jobb", Lightpilot.currentView.title);
        list().setSelectedIndex(list().getCount() - 1);
        Lightpilot.currentView.onCode((short) 9);  // "Döp om"
        enterText("Kontor 2");
        assertEquals("Kontor 2", ((RouteItem) list().getSelectedItem()).getName());
        Lightpilot.clearDialog();
        Lightpilot.currentView.onCode((short) 12);  // "Radera"
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals("Destinationen har blivit raderad. ", Emulator.text(Lightpilot.currentDialog));
        Lightpilot.currentView.onCode((short) 0);
        assertEquals("Favoriter", Lightpilot.currentView.title);
        assertFalse(list().getCount() > 0 && "Jobb".equals(list().getItem(0).toString()));
    }

    /** "Ändra info" on a saved favourite: the change is in the stored list the next start reads. */
    @Test
    public void j_editedFavouriteIsStored() throws Exception {
        Emulator.home();
        Vector items = new Vector();
        items.addElement(new RouteItem((byte) 3, "Kartposition", null, new GeoPoint(5934100, 1805900)));
        DestinationScreen.showList(items, false);
        Lightpilot.currentView.onCode((short) 8);  // "Spara"
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("Gymmet");
        Lightpilot.currentView.onCode((short) 8);
        Lightpilot.currentView.onCode((short) 94);  // "Ändra info"
        ((SelectBox) Emulator.field(Lightpilot.currentView, "nameField")).setValue("Simhallen");
        Lightpilot.currentView.onCode((short) 8);

        DestinationStore stored = new DestinationStore();
        stored.load();
        String names = "";
        for (int i = 0; i < stored.count(); i++)
            names += stored.getDestination(i).getName() + ";";
        assertTrue(names, names.contains("Simhallen;") && !names.contains("Gymmet;"));
    }

    /** Back from a folder to the folder list: the folder left is the one selected. */
    @Test
    public void j_folderLeftIsSelectedAgain() throws Exception {
        Emulator.home();
        for (String folder : new String[] {"Hem", "Resor"}) {
            RouteItem item = new RouteItem((byte) 4, folder + "adress", null, new GeoPoint(5933300, 1806500));
            item.folder = folder;
            ((FavouritesScreen) Lightpilot.getView(2)).addDestination(item);
        }
        Lightpilot.getView(0).onCode((short) 50);
        list().setSelectedIndex(1);
        Lightpilot.currentView.onCode((short) 22);
        assertEquals("Resor", Lightpilot.currentView.title);
        Lightpilot.currentView.onCode((short) 0);
        assertEquals("Favoriter", Lightpilot.currentView.title);
        assertEquals("Resor", list().getSelectedItem().toString());
    }

    /** Inside a folder a typed letter (type-ahead) selects the first destination from that letter on. */
    @Test
    public void j_letterTypedInAFolderSelectsADestination() throws Exception {
        Emulator.home();
        for (String name : new String[] {"Bibliotek", "Tunnelbana"}) {
            RouteItem item = new RouteItem((byte) 4, name, null, new GeoPoint(5933300, 1806500));
            item.folder = "Skola";
            ((FavouritesScreen) Lightpilot.getView(2)).addDestination(item);
        }
        Lightpilot.getView(0).onCode((short) 50);
        list().selectItem(list().findItem("Skola"));
        Lightpilot.currentView.onCode((short) 22);
        assertEquals("Skola", Lightpilot.currentView.title);
        Lightpilot.currentView.dispatchKey('8', false);  // "tuv"
        assertEquals("Tunnelbana", list().getSelectedItem().toString());
    }

    @Test
    public void k_activationSmsIsSentWhenTheServerAsksForIt() throws Exception {
        Emulator.home();
        long before = activationSmsCount();
        Lightpilot.dispatchCommand(68, null);  // a reply's status 68: activation by SMS needed
        assertEquals("Licensaktivering", Lightpilot.currentDialog.title);
        Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
        assertEquals(before + 1, activationSmsCount());
    }

    /** The SMS in the stand-in's folder that carry the activation code (READERROR: no registration is stored here). */
    private static long activationSmsCount() {
        File[] sent = new File(System.getProperty("sms.dir")).listFiles();
        return sent == null ? 0 : Arrays.stream(sent).map(file -> {
            try {
                return new String(Files.readAllBytes(file.toPath()), "UTF-8");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).filter(m -> m.startsWith("To: +440000000000\n") && m.endsWith("\n\nfjordnet:reg READERROR")).count();
    }

    @Test
    public void z_exitIsConfirmedThenEndsTheProgram() throws Exception {
        Emulator.home();
        final int[] exit = { -1 };
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Lightpilot.getView(0).onCode((short) 37);
            assertEquals("Avsluta", Lightpilot.currentDialog.title);
            try {
                Lightpilot.currentDialog.dispatchKey(268435203, false);  // "Ja"
            } catch (SecurityException expected) {
            }
            assertEquals(0, exit[0]);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
