/*
 * Builds a small overlay menu of stacked icon buttons and routes the resulting codes. Each button
 * is placed at the screen's current height, which growHeight then increases, so buttons stack
 * downwards in the order they are added. The map button is added only when hasMap is set.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.IconButton;
import se.pridatra.lp.widget.Widget;

/**
 * Offers a few navigation choices.
 */
public class NavigationMenuScreen extends MessageScreen {

    public NavigationMenuScreen(String message, boolean hasMap) {
        super(3, message);

        menuItems = new ActionCommand[] {
            ActionCommand.create("V\u00e4lj", (short) 22, 1)
        };

        int buttonWidth = width - 3;

        Widget b = new IconButton(this, "Navigera", (short) 2);
        b.setBounds(1, height, buttonWidth, IconButton.defaultHeight);
        addItem(b);
        growHeight(IconButton.defaultHeight + 1);

        if (hasMap) {
            b = new IconButton(this, "Visa karta", (short) 3);
            b.setBounds(1, height, buttonWidth, IconButton.defaultHeight);
            addItem(b);
            growHeight(IconButton.defaultHeight + 1);
        }

        b = new IconButton(this, "S\u00f6k POI", (short) 20);
        b.setBounds(1, height, buttonWidth, IconButton.defaultHeight);
        addItem(b);
        growHeight(IconButton.defaultHeight + 3);
    }

    public void paintExtra(Graphics g) {
        int r = 30;
    }

    /**
     * Code 22 switches to screen 8 without closing the overlay. Any other code closes it, and
     * non-zero codes are then handed to screen 11's onCode, so id 0 only dismisses.
     */
    public void onCode(short id) {
        if (id == 22) {
            Lightpilot.switchScreen(8, false);

        } else {
            Lightpilot.clearOverlay();

            if (id != 0) {
                Lightpilot.getScreen(11).onCode(id);
            }
        }
    }
}
