package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ServiceInfo;

/** New version of software available screen. */
public class UpdateScreen extends DialogScreen
{

    /** The list widget */
    private se.pridatra.lp.widget.SelectBox updateList = null;

    /** Accept button */
    private se.pridatra.lp.widget.CheckBox acceptButton = null;

    /** Available updates */
    private Vector updates = null;

    /** Currently selected update index (-1 for none) */
    private int selectedIndex = -1;

    /**
     * Constructs an update selection screen.
     * @param   message     Screen message
     * @param   updates     Available updates (as elements)
     */
    public UpdateScreen(String message, Vector updates)
    {
        super(2, "Päivitä");

        // setup menuItems
        menuItems = new ActionCommand[1];
        // The only command slot stays empty until selectUpdate puts "Päivitä" (id 22) there.
        menuItems[0] = null;
        this.updates = updates;

        // setup message layout
        final int size = updates.size();
        // Space for the choice field (6 + choiceHeight + 1) is reserved only when there are
        // updates.
        addMessage(message,
            size == 0 ? 0 :
            6 +
            ListScreen.lineHeight + 1);

        // The prompt is inserted into the caller's Vector at index 0, so real updates move to
        // indices 1 to size and selection 0 means none.
        if (size > 0)
        {
            // add a "choose" field as the first element
            updates.insertElementAt("Valitse päivitys", 0);

            // add display update widget
            updateList = new se.pridatra.lp.widget.SelectBox(this,
                null, false);
            updateList.setBounds(
                3,
                height - 3 -
                ListScreen.lineHeight,
                width - 6,
                ListScreen.lineHeight);
            updateList.setItems(updates, 0, (short) 1);
            addItem(updateList);
        }
    }

    /**
     * Selects given update and displays license agreement screen.
     * @param   selectedIndex   Index of update selected
     */
    private void selectUpdate(int selectedIndex)
    {
        // update selection
        this.selectedIndex = selectedIndex;

        // convert to license agreement screen
        if (updateList != null)
        {
            // remove update list widget
            updateList.visible = false;
            // The list is not rebuilt later; the same reserved height now holds the accept
            // checkbox.
            updateList = null;

            // reset message
            addMessage(((ServiceInfo)updates.elementAt(
                this.selectedIndex)).email,
                6 + ListScreen.lineHeight + 1);
        }
        // selectedIndex counts the inserted prompt, so it indexes the same element shown in the
        // list.
        title =
            ((ServiceInfo)updates.elementAt(this.selectedIndex)).phone;

        // add accept title and button
        acceptButton = new se.pridatra.lp.widget.CheckBox(this,
            "Hyväksy ehdot", false, width - 6);
        acceptButton.setBounds(
            3,
            height - ListScreen.lineHeight
            - 3,
            ListScreen.lineHeight,
            ListScreen.lineHeight);
        // Focus moves to the checkbox so the user can tick it directly.
        setFocus(addItem(
            acceptButton));

        // change command to accept
        menuItems[0] = ActionCommand.create("Päivitä", (short) 22, 1);

        // re-layout
        updateDisplay(false);
    }

    /**
     * {@inheritDoc}
     */
    public void onCode(short itemId)
    {
        switch (itemId)
        {
            case 0:
                Lightpilot.clearDialog();
                break;
            case 1:
                int chosen = updateList.getSelectedIndex();
                // Index 0 is the prompt and is ignored.
                if (chosen > 0)
                {
                    selectUpdate(chosen);

                    Lightpilot.currentCanvas().refreshCommands();
                }
                break;
            case 22:
                // Ignored until an update is chosen, and then only starts once the terms box is
                // ticked.
                if (selectedIndex == -1)
                    break;

                // check that terms have been accepted
                if (acceptButton.isChecked())
                {
                    // start the update process
                    Lightpilot.showRequest("Päivitetään",
                        ServerRequest.createUpgradeRequest(
                        ((ServiceInfo)updates.elementAt(selectedIndex == -1 ?
                            0 : selectedIndex)).
                        openingHours, this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from ServerRequest when update action has finished.
     * @param   resultCode  Result code
     * @param   result      Result object
     */
    public void onData(int resultCode, Object result)
    {
        // The result code and object are not examined; the same message is always shown.
        Lightpilot.showMessage("Päivitä",
            "Liittymä on päivitetty", null);
    }

    /**
     * {@inheritDoc}
     */
    public void paintExtra(Graphics g)
    {
        // draw line between message and selection field
        if (updates.size() != 0)
        {
            // The separator sits 4 pixels above the choice field, which starts at height - 3 -
            // choiceHeight. It stays after the list is replaced.
            int ya = originY +
                height -
                ListScreen.lineHeight - 6 - 1;
            g.setColor(Skin.palette[
                16]);
            g.drawLine(originX, ya, originX + width, ya);
        }

    }

}
