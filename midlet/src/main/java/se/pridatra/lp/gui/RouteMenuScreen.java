/*
 * Builds a dialog whose buttons are stacked downward, with the map button added only when isSearch
 * is true, and relays the chosen button code to view 7 after closing.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Widget;

public class RouteMenuScreen extends DialogScreen
{
    public RouteMenuScreen(String query, boolean isSearch)
    {
        super(3, query);

        menuItems = new ActionCommand[1];
        menuItems[0] = ActionCommand.create("Valitse", (short) 22, 1);

        int w = width - 3;

        Widget w1 = new Button(this, "Hae reitti",
                                (short) 2);

        // Each button is placed at the current dialog height and the dialog then grows by one line
        // plus a pixel, so buttons stack without overlap; the final growth adds three pixels below
        // the last one.
        w1.setBounds(1, height, w, ListScreen.lineHeight);
        addItem(w1);

        growHeight(ListScreen.lineHeight + 1);

        if(isSearch)
        {
            w1 = new Button(this, "Näytä kartta", (short) 3);
            w1.setBounds(1, height, w, ListScreen.lineHeight);
            addItem(w1);

            growHeight(ListScreen.lineHeight + 1);
        }

        w1 = new Button(this, "Hae palvelu", (short) 20);
        w1.setBounds(1, height, w, ListScreen.lineHeight);
        addItem(w1);

        growHeight(ListScreen.lineHeight + 3);
    }

    public void paintExtra(Graphics g)
    {
        int y = 30;
    }

    public void onCode(short code)
    {
        if(code == 22)
        {
            // The select command is turned into a dispatch of key 8 to the dialog.
            dispatchKey(8, false);
        }
        else
        {
            // Closes first, then forwards any non-zero code to view 7.
            Lightpilot.clearDialog();

            if(code != 0)
            {
                Lightpilot.getView(7).onCode(code);
            }
        }
    }
}
