/*
 * Builds a popup menu of TabButton entries stacked top to bottom, one for each enabled command
 * taken from fixed slots of the caller's array in a fixed order, plus a single "Välj" soft
 * command. Choosing an entry sends its command id to onCommand, which closes the popup and
 * forwards the id to screen 7. "Välj" instead passes key 8 to the focused entry. The panel's
 * height grows with each entry and is then capped to fit the canvas.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.TabButton;
import se.pridatra.lp.widget.Widget;

public class MainMenuScreen extends PopupPanel
{
    public MainMenuScreen(String title, MenuCommand[] commands)
    {
        super(11, title);

        menuCommands = new MenuCommand[1];
        menuCommands[0] = MenuCommand.create(
                "V\u00e4lj",
                (short) 22,
                1);

        // Slots 14 and 13 may be null and are checked for it; every other slot read below is
        // dereferenced directly, so the caller must fill it. Entries appear in the order of these
        // checks, not in slot order.
        if (commands[14] != null && commands[14].enabled)
        {
            addCommand(10, ((Command) commands[14]).getLabel(), commands[14].commandId);
        }

        if (commands[0].enabled)
        {
            addCommand(7, "Navigera", (short) 2);
        }

        if (commands[1].enabled)
        {
            addCommand(5, "Karta", (short) 3);
        }

        if (commands[2].enabled)
        {
            addCommand(1, "S\u00f6k i n\u00e4rheten", (short) 20);
        }

        if (commands[13] != null && commands[13].enabled)
        {
            addCommand(10, ((Command) commands[13]).getLabel(), commands[13].commandId);
        }

        if (commands[6].enabled)
        {
            addCommand(-1, ((Command) commands[6]).getLabel(), commands[6].commandId);
        }

        if (commands[3].enabled)
        {
            addCommand(-1, ((Command) commands[3]).getLabel(), commands[3].commandId);
        }

        if (commands[4].enabled)
        {
            addCommand(-1, ((Command) commands[4]).getLabel(), commands[4].commandId);
        }

        if (commands[5].enabled)
        {
            addCommand(-1, ((Command) commands[5]).getLabel(), commands[5].commandId);
        }

        if (commands[7].enabled)
        {
            addCommand(-1, ((Command) commands[7]).getLabel(), commands[7].commandId);
        }

        if (commands[8].enabled)
        {
            addCommand(-1, ((Command) commands[8]).getLabel(), commands[8].commandId);
        }

        if (commands[9].enabled)
        {
            addCommand(-1, ((Command) commands[9]).getLabel(), commands[9].commandId);
        }

        if (commands[10].enabled)
        {
            addCommand(-1, ((Command) commands[10]).getLabel(), commands[10].commandId);
        }

        if (commands[11].enabled)
        {
            addCommand(-1, ((Command) commands[11]).getLabel(), commands[11].commandId);
        }

        // By this point height has grown once per addCommand call; it is capped 10 pixels short of
        // the canvas, so a 320-pixel canvas gives at most 310, and heightLimited records that the
        // cap applied.
        int maxHeight = ((Displayable) Lightpilot.getCanvas()).getHeight() - 10;
        if (height > maxHeight)
        {
            height = maxHeight;
            heightLimited = true;
        }
    }

    private void addCommand(int flags, String labelText, short commandId)
    {
        // Each entry starts at the current height, so it lands just under the previous one, 4
        // pixels narrower than the panel and at x = 1; extending by entryHeight + 1 afterwards
        // leaves a one-pixel gap before the next entry.
        int entryWidth = width - 3 - 1;
        int entryHeight = TabButton.getDefaultHeight();
        Widget entry = new TabButton(this, flags, labelText, null, commandId);
        entry.setBounds(
                1,
                height,
                entryWidth,
                entryHeight);
        addWidget(entry);
        extendHeight(entryHeight + 1);
    }

    public void paintContent(Graphics g)
    {
        int packageAreaTopOffset = 10 + 24;
    }

    public void onCommand(short commandId)
    {
        switch (commandId)
        {
            case 22:
                dispatchKey(8, false);
                break;

            case 0:
                Lightpilot.dismissPopup();
                break;

            // Any other id came from an entry: the popup is closed first, then the id is handed to
            // screen 7 to act on.
            default:
                Lightpilot.dismissPopup();
                Lightpilot.getScreen(7).onCommand(commandId);
                break;
        }
    }
}
