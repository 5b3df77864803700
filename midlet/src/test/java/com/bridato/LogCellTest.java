package com.bridato;

import static org.junit.Assert.assertEquals;

import com.bridato.snc.logview.LogCellRenderer;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// Log viewer: a log line is wrapped inside its cell's 2-pixel insets, as the cell's height counts it.
public class LogCellTest {

    @Test
    public void wrapsLinesInsideTheCell() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, null);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        Phone.choose("Log");
        Phone.waitForScreen("LOG");
        LogCellRenderer renderer = new LogCellRenderer();
        String line = "WWWW WWWW";
        // as wide as the cell: it fits on one line only without the insets
        int width = TextFont.createBoldSmall().getStringWidth(line);
        Image cell = Image.createImage(width, renderer.getItemExtent(line, width));
        renderer.paintItem(line, new PaintContext(cell.getGraphics()), width, cell.getHeight());
        // the three columns left of the right border, between the top and bottom borders
        int[] inset = new int[3 * (cell.getHeight() - 2)];
        cell.getRGB(inset, 0, 3, width - 4, 1, 3, cell.getHeight() - 2);
        for (int rgb : inset) {
            assertEquals(0xffffff, rgb & 0xffffff);
        }
    }
}
