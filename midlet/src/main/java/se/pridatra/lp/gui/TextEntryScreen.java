package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ActionHandler;

/** Component that displays a Text box and asks for a string. */
public class TextEntryScreen extends TextBox implements CommandListener
{

    /** Callback instance */
    private ActionHandler callback = null;

    /** Caller request code */
    private short requestCode = 0;

    /** Command text for which the current menuItems are kept */
    private String tempText = "tmp";

    /** Array of menuItems provided */
    private Command[] menuItems = null;

    /** Component constructor */
    public TextEntryScreen()
    {
       // Title, text and the 40-character limit are placeholders that open replaces; constraints 0
       // is TextField.ANY.
       super("title", "text", 40, 0);
       setCommandListener(this);
    }

    /**
     * Opens the component.
     * @param   callback        Callback instance
     * @param   requestCode     Caller request code
     * @param   label   Label
     */
    public void open(ActionHandler callback, short requestCode, String label, int type, int length, String commandText, String value)
    {
        this.callback = callback;
        this.requestCode = requestCode;
        setTitle(label);

        setMaxSize(length);
        if (getConstraints() != type)
            setConstraints(type);
        setString(value);

        // A command text equal to tempText leaves the current menuItems as they are, so the screen
        // can be reopened without rebuilding its menu.
        if (tempText.equals(commandText) == false)
        {
            if (menuItems == null)
            {
                menuItems = new Command[3];
                menuItems[0] = ActionCommand.create("Keskeytä", (short) 7, 1, true, Command.BACK);
                menuItems[2] = ActionCommand.create("Tyhjennä", (short) 19, 2, true, Command.ITEM);
            }
            else
            {
                // Old menuItems are removed before slot 1 is replaced; otherwise the previous
                // confirm command would stay attached.
                for(int i = 0; i < menuItems.length; i++) removeCommand(menuItems[i]);
            }

            menuItems[1] = ActionCommand.create(commandText, (short) 6, 1, true, Command.OK);

            for(int i = 0; i < menuItems.length; i++) addCommand(menuItems[i]);
        }


        // open the form
        Lightpilot midlet = Lightpilot.instance;
        midlet.display.setCurrent(this);
    }

    /**
    * {@inheritDoc}
    */
    public void commandAction(Command command, Displayable d)
    {
        try
        {
            // Every command is expected to be an ActionCommand; any other type throws, and the catch
            // logs it and returns to the canvas.
            ActionCommand cmd = (ActionCommand)command;
            if (cmd.actionCode == 6)
            {
                //we'll get the text and notify listener
                callback.onCommand(requestCode, this.getString());
            }
            else if (cmd.actionCode == 19)
            {
                //we'll clear the text.
                this.setString("");
                // Clearing keeps the text box on screen; every other path falls through and shows
                // the canvas.
                return;
            }
            else if (cmd.actionCode == 37)
            {
                Lightpilot.getView(0).onCode((short)37);
            }

        }
        catch(Throwable ex)
        {
            Lightpilot.logError("commandAction", ex);
        }

        // Reached after confirm, cancel, id 37 or a logged exception, so the canvas is shown in
        // each of these cases.
        Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
    }
}
