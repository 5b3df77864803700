package com.bridato;

import static org.junit.Assert.assertEquals;

import com.bridato.menu.HorizontalScroller;
import com.bridato.menu.ItemRenderer;
import com.bridato.snc.core.list.ItemStore;
import com.bridato.snc.logview.LogCellRenderer;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import javax.microedition.lcdui.Graphics;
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

    // The list under the log viewer and the upload list: its scrollbar, for one row taller than the view and for the last of three rows.
    @Test
    public void paintsTheScrollbarBesideTheRows() {
        int[] rows = {1}, line = new int[2];
        ItemStore store = new ItemStore() {
            public int size() { return rows[0]; }
            public Object get(int index) { return "row"; }
            public void removeAt(int index) { }
            public int getCursor() { return 0; }
        };
        HorizontalScroller list = new HorizontalScroller(store, new ItemRenderer() {
            public void paintItem(Object row, PaintContext context, int y, int height) { }
            public void paintSelectedItem(Object row, PaintContext context, int y, int height) { }
            public int getItemExtent(Object row, int width) { return 80; }
        });
        list.setSize(100, 60); // 100 wide and 60 high
        PaintContext context = new PaintContext(new Graphics() {
            public void setColor(int rgb) { }
            public int getClipY() { return 0; }
            public void setClip(int x, int y, int width, int height) { }
            public void fillRect(int x, int y, int width, int height) { }
            public void drawLine(int x1, int y1, int x2, int y2) {
                line[0] = y1;
                line[1] = y2;
            }
        });
        list.paint(context);
        rows[0] = 3;
        list.setIndex(2);
        list.paint(context);
        // a bar of 60 * 60 / 240 = 15 at the end of the 60-pixel view
        assertEquals(45, line[0]);
        assertEquals(60, line[1]);
    }
}
