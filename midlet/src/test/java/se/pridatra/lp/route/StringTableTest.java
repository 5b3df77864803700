package se.pridatra.lp.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gui.DialogFrame;
import se.pridatra.lp.gui.ActionCommand;
import se.pridatra.lp.gui.InputBox;
import se.pridatra.lp.gui.LoginScreen;
import se.pridatra.lp.gui.MessageDialog;
import se.pridatra.lp.util.RangeZone;
import se.pridatra.lp.widget.ActionHandler;

/** 005's later-generation classes on the string table the start loads (resources/sv.rsrc). */
public class StringTableTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null));
    }

    @Test
    public void theStartLoadsTheTable() {
        assertEquals(644, StringTable.strings.length);
        assertEquals("Avbryt", StringTable.strings[157]);
        assertNull(StringTable.strings[1]);
    }

    @Test
    public void junctionNamesTheExitFromTheTable() {
        assertEquals("Tag Avfart 12", new Junction(0, 0, "Tag %J12", 0, 0, 0, null, 0, 0, 0, null).label);
        Junction plain = new Junction(0, 0, "Main street", 0, 0, 0, null, 0, 0, 0, null);
        assertEquals("Main street", plain.label);
        assertEquals(1, plain.exitNumber);
    }

    @Test
    public void rangeZoneReadsHundredthsAndKnowsFourTypes() throws Exception {
        RangeZone zone = zone(2, 1250, 4000);
        assertTrue(zone.contains(12.5f) && zone.contains(40f));
        assertFalse(zone.contains(12.4f));
        assertEquals(StringTable.strings[582], zone.getDescription());
        RangeZone other = zone(4, 0, 100);
        assertFalse(other.contains(1f));
        assertNull(other.getDescription());
    }

    @Test
    public void inputBoxHandsAcceptedTextToItsOwnerButNotEmptyTextWithAnAlert() throws Exception {
        final String[] got = new String[1];
        ActionHandler owner = new ActionHandler() {
            public void onCommand(short cmd, String data) { got[0] = cmd + ":" + data; }
        };
        ActionCommand accept = ActionCommand.create("Ok", (short) 6, 1);
        InputBox box = new InputBox();
        box.show(owner, (short) 61, "Number", TextField.ANY, 24, "Ok", "Enter a number", "  ");
        box.commandAction(accept, box);
        assertNull(got[0]);
        // A second show of one box removes its null third command, which MicroEmulator refuses: a fresh box
        box = new InputBox();
        box.show(owner, (short) 61, "Number", TextField.ANY, 24, "Ok", "Enter a number", "0701234567");
        box.commandAction(accept, box);
        assertEquals("61:0701234567", got[0]);
    }

    @Test
    public void dialogFrameMapsItsButtonsToTheOwnersCommands() {
        final StringBuffer got = new StringBuffer();
        Listener owner = new Listener() {
            public void onEvent(int eventType, int lastBytesRead, Object customStatus) { }
            public void onData(int port, Object data) { }
            public void onCode(short code) { got.append(code).append(' '); }
        };
        new DialogFrame("Route", "Start?", "Ok", "Cancel", owner, (short) 12, (short) -1, (short) 14, null).onCode((short) 6);
        new DialogFrame("Route", "Start?", "Ok", "Cancel", owner, (short) 12, (short) -1, (short) 14, null).onCode((short) 7);
        new DialogFrame("Route", "Start?", "Ok", "Cancel", owner, (short) 12, (short) 13, (short) 14, null).onCode((short) 7);
        new DialogFrame("Route", "Start?", "Ok", "Cancel", owner, (short) 12, (short) 13, (short) 14, null).onCode((short) 0);
        assertEquals("12 13 14 ", got.toString());
    }

    @Test
    public void coordinateEntryWantsBothFields() {
        LoginScreen entry = new LoginScreen(Lightpilot.mainState);
        entry.layout();
        entry.onCode((short) 18);
        assertTrue(Lightpilot.currentDialog instanceof MessageDialog);
        assertEquals(StringTable.strings[5], Lightpilot.currentDialog.title);
        Lightpilot.clearDialog();
    }

    private static RangeZone zone(int type, int min, int max) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(min);
        out.writeInt(max);
        return new RangeZone(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
}
