package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Widget;

/**
 * Buttons stack downward. Each is placed at the current height, then the dialog grows by the
 * button height plus a 1 px gap, and by 3 px after the last.
 */
public class RouteMenuScreen extends PopupDialog
{
    public RouteMenuScreen(String query, boolean isSearch)
    {
        super(3, query);

        commands = new Command2[1];
        commands[0] = Command2.create("Valitse", (short) 22, 1);

        int w = width - 3;

        Widget w1 = new Button(this, "Hae reitti",
                                (short) 2);

        w1.setBounds(1, height, w, Button.HEIGHT);
        addWidget(w1);

        growHeight(Button.HEIGHT + 1);

        if(isSearch)
        {
            w1 = new Button(this, "Näytä kartta", (short) 3);
            w1.setBounds(1, height, w, Button.HEIGHT);
            addWidget(w1);

            growHeight(Button.HEIGHT + 1);
        }

        w1 = new Button(this, "Hae palvelu", (short) 20);
        w1.setBounds(1, height, w, Button.HEIGHT);
        addWidget(w1);

        growHeight(Button.HEIGHT + 3);
    }

    public void paintContent(Graphics g)
    {
        int y = 30;
    }

    public void onCommand(short code)
    {
        if(code == 22)
        {
            openScreen(8, false);
        }
        else
        {
            // Closes first, then forwards any non-zero code to screen 11.
            Lightpilot.closeDialog();

            if(code != 0)
            {
                Lightpilot.getScreen(11).onCommand(code);
            }
        }
    }
}
