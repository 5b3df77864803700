package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.SelectBox;

/** The main menu's "Sök" row: the later find menu (view 36) and the searches it hands back, begun behind activation. */
public class FindMenuTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startBehindActivation();
    }

    /** Presses the main menu's "Sök" row and returns the find menu's row with the given code. */
    private static IconMenuItem findRow(int code) throws Exception {
        Emulator.home();
        IconMenuItem find = ((IconMenuItem[]) Emulator.field(Lightpilot.getView(0), "menuButtons"))[7];
        assertEquals("Sök", Emulator.field(find, "text"));
        find.keyPressed(Canvas.FIRE, true);
        assertEquals(36, Lightpilot.getViewType());
        Vector rows = (Vector) Emulator.field(Lightpilot.currentView, "menu");
        for (int i = 0; i < rows.size(); i++)
            if (((IconMenuItem) rows.elementAt(i)).actionCode == code) return (IconMenuItem) rows.elementAt(i);
        throw new AssertionError("no row " + code);
    }

    private static RouteItem destination() throws Exception {
        assertTrue(Emulator.waitFor(5000, () -> Lightpilot.getViewType() == 7 && Lightpilot.currentDialog == null));
        return (RouteItem) ((Vector) Emulator.field(Lightpilot.currentView, "items3")).elementAt(0);
    }

    @Test
    public void intersectionSearchShowsTheCrossingOfTheTwoStreets() throws Exception {
        IconMenuItem row = findRow(139);
        assertEquals("Sök korsning", Emulator.field(row, "text"));
        row.keyPressed(Canvas.FIRE, true);
        assertEquals(37, Lightpilot.getViewType());
        Page form = Lightpilot.currentView;
        assertEquals("Sök korsning", form.title);
        ((SelectBox) Emulator.field(form, "cityField")).setValue("Stockholm");
        ((SelectBox) Emulator.field(form, "street1Field")).setValue("Kungsgatan");
        ((SelectBox) Emulator.field(form, "street2Field")).setValue("Sveavägen");
        form.onCode((short) 18);
        RouteItem crossing = destination();
        assertEquals("Kungsgatan / Sveavägen", crossing.getName());
        // Between the two streets' ends: Kungsgatan runs 5933600..5933400 N, Sveavägen 1806300..1805200 E
        assertTrue(crossing.toString(), crossing.location.latitude > 5933400 && crossing.location.latitude < 5933600
                && crossing.location.longitude > 1805300 && crossing.location.longitude < 1806300);
    }

    @Test
    public void intersectionSearchRefusesABlankStreetAndReportsStreetsThatDoNotMeet() throws Exception {
        findRow(139).keyPressed(Canvas.FIRE, true);
        Page form = Lightpilot.currentView;
        ((SelectBox) Emulator.field(form, "cityField")).setValue("Stockholm");
        ((SelectBox) Emulator.field(form, "street1Field")).setValue(" ");
        form.onCode((short) 18);
        assertTrue(Lightpilot.currentDialog instanceof MessageDialog);
        assertEquals("Ange en giltig adress. ", Emulator.text(Lightpilot.currentDialog));
        assertEquals(37, Lightpilot.getViewType());
        Lightpilot.clearDialog();
        ((SelectBox) Emulator.field(form, "street1Field")).setValue("Kungsgatan");
        ((SelectBox) Emulator.field(form, "street2Field")).setValue("Hamngatan");
        form.onCode((short) 18);
        Emulator.replied();
        // The stand-in answers "not found" (21); the start's request reports it with its own address message
        assertTrue(Emulator.text(Lightpilot.currentDialog).startsWith("Ingen address hittades."));
        assertEquals(37, Lightpilot.getViewType());
    }

    @Test
    public void freeTextFindSearchesTheQueryNearby() throws Exception {
        findRow(158);
        SelectBox query = (SelectBox) Emulator.field(Lightpilot.currentView, "queryField");
        query.setValue("tenn");
        Lightpilot.currentView.onCode((short) 18);
        assertEquals("Tennstopet", destination().getName());
    }

    @Test
    public void twinFindMenuSearchesItsQueryNearby() throws Exception {
        Emulator.home();
        NavMenuScreen nav = new NavMenuScreen(Lightpilot.mainState);
        ((SelectBox) Emulator.field(nav, "searchField")).setValue("tenn");
        nav.onCode((short) 18);
        assertEquals("Tennstopet", destination().getName());
    }

    @Test
    public void positionRowOpensTheCoordinateSearch() throws Exception {
        findRow(48).keyPressed(Canvas.FIRE, true);
        assertEquals(35, Lightpilot.getViewType());
        Page form = Lightpilot.currentView;
        ((SelectBox) Emulator.field(form, "longitudeField")).setValue("E 11 57.740");
        ((SelectBox) Emulator.field(form, "latitudeField")).setValue("N 57 42.223");
        form.onCode((short) 18);
        assertEquals("Kartposition", destination().getName());
    }
}
