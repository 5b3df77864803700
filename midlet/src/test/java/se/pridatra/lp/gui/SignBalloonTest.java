package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;

/** 018's road-sign balloon: one row when the text fits, a split at " / " when it does not, truncation in mode 1. */
public class SignBalloonTest {

    private static TextPainter font;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The start sets up the fonts the balloon measures with.
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> ListScreen.defaultStyle != null));
        font = ListScreen.defaultStyle;
    }

    @Test
    public void textThatFitsTakesOneRow() throws Exception {
        SignBalloon balloon = new SignBalloon();
        balloon.layout(new String[] {"Centrum", null}, 400, 0);
        assertEquals(font.lineHeight + 3, balloon.boxHeight);
        assertEquals("Centrum", Emulator.field(balloon, "line1"));
        assertNull(Emulator.field(balloon, "line2"));
    }

    @Test
    public void wideTextSplitsAtTheLastSeparatorThatMakesItFitBesideTheFlag() throws Exception {
        SignBalloon balloon = new SignBalloon();
        // Room for the flag and "Göteborg / Stockholm" beside it, not for the whole text.
        int width = font.measureWidth("E6") + 10 + font.measureWidth("Göteborg / Stockholm") + 10 + 2;
        balloon.layout(new String[] {"Göteborg / Stockholm / Malmö", "E6"}, width, 0);
        assertEquals("Göteborg / Stockholm", Emulator.field(balloon, "line1"));
        assertEquals("Malmö", Emulator.field(balloon, "line2"));
        assertEquals(font.lineHeight * 2 + 3, balloon.boxHeight);
    }

    /** A separator at the very end of a wide text leaves the second row empty, here and in 001's balloon. */
    @Test
    public void separatorAtTheEndOfAWideTextLeavesTheSecondRowEmpty() throws Exception {
        SignBalloon balloon = new SignBalloon();
        balloon.layout(new String[] {"Göteborg / Stockholm /", null}, font.measureWidth("Göteborg / Stockholm") + 12, 0);
        assertEquals("Göteborg / Stockholm", Emulator.field(balloon, "line1"));
        BalloonLabel label = new BalloonLabel();
        label.setText(new String[] {"Göteborg / Stockholm /", null}, ListScreen.scrollMetrics.measureWidth("Göteborg / Stockholm") + 12, 0);
        assertEquals("Göteborg / Stockholm", Emulator.field(label, "leftText"));
    }

    @Test
    public void modeOneTruncatesInsteadOfSplitting() throws Exception {
        SignBalloon balloon = new SignBalloon();
        int width = font.measureWidth("Göteborg / Stockholm") + 10;
        balloon.layout(new String[] {"Göteborg / Stockholm / Malmö", null}, width, 1);
        assertTrue(((String) Emulator.field(balloon, "line1")).endsWith("..."));
        assertNull(Emulator.field(balloon, "line2"));
    }

    /** In mode 1 a flag that takes the whole width leaves the text only its "..." (012's TextPainter). */
    @Test
    public void modeOneBesideAFlagFillingTheWidthShowsOnlyTheEllipsis() throws Exception {
        SignBalloon balloon = new SignBalloon();
        balloon.layout(new String[] {"Centrum", "Stockholm C"}, font.measureWidth("Stockholm C") + 10, 1);
        assertEquals("...", Emulator.field(balloon, "line1"));
    }
}
