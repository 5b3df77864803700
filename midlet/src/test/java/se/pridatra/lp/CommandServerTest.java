package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.DestinationStore;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.util.RouteItem;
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

    @Test
    public void directoryQueryForAnUnknownCountryAnswersNotFound() throws Exception {
        assertEquals("1", ask("8;ZZ;Anna;Stockholm"));
    }

    @Test
    public void saveCommandWithCoordinatesStoresAFavourite() throws Exception {
        assertEquals("0", ask("3;5934800;1805200;Kontoret;;;;;;;"));
        assertTrue(Emulator.waitFor(5000, () -> {
            DestinationStore store = FavouritesScreen.destinations;
            for (int i = 0; i < store.count(); i++)
                if ("Kontoret".equals(store.getDestination(i).getName()) && store.getDestination(i).location.latitude == 5934800)
                    return true;
            return false;
        }));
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
                    return "Drottninggatan".equals(item.detail.lastName) && "11122".equals(item.detail.street);
            }
            return false;
        }));
    }
}
