package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.util.ItemList;

/**
 * The message screen displays a scrolling text with a command button.
 */
public class MessageScreen extends PopupScreen {
    /**
     * Text laid out again at the current width by isFullScreen; it is null when built from an
     * ItemList.
     */
    private String pageUrl = null;
    /**
     * Command of the center button. The listener is notified only for this code.
     */
    private short command = 0;
    private ActionListener listener = null;

    /**
     * Creates a new message screen that displays form text data.
     * 
     * @param title
     *            the title of the screen.
     * @param text
     *            the list with the message.
     * @param parent
     *            the parent screen to go back to when the screen is closed.
     */
    public MessageScreen(String title, ItemList text, PopupScreen parent) {
        super(1, title);

        this.parentScreen = parent;
        setTextView(text, 0);
        this.enabled = false;
        this.focusFirstEnabled();

        setCenterCommand(StringTable.strings[143], (short) 0);
    }

    /**
     * Creates a new message screen that displays a text.
     * 
     * @param title
     *            the title of the screen.
     * @param pageUrl
     *            the text to display.
     * @param parent
     *            the parent screen to go back to when the screen is closed.
     */
    public MessageScreen(String title, String pageUrl, PopupScreen parent) {
        this(title, pageUrl, StringTable.strings[143],
                (short) 0, null, parent);
    }

    /**
     * Creates a new message screen that displays a text with a specified
     * command button.
     * 
     * @param title
     *            the title of the screen.
     * @param pageUrl
     *            the text to display.
     * @param commandLabel
     *            the text on the command button.
     * @param command
     *            the command button code.
     * @param listener
     *            the listener to notify when the command button has been
     *            pressed.
     * @param parent
     *            the parent screen to go back to when the screen is closed.
     */
    public MessageScreen(String title, String pageUrl, String commandLabel,
            short command, ActionListener listener, PopupScreen parent) {
        super(1, title);
        this.pageUrl = pageUrl;
        this.parentScreen = parent;
        this.command = command;
        this.listener = listener;
        // Placeholder text until isFullScreen lays out pageUrl below.
        this.setText("", 0);
        this.setCenterCommand(commandLabel, command);
        // Called for its effect of laying out pageUrl at the computed width; the return value is
        // not needed here.
        isFullScreen();
        this.focusFirstEnabled();
    }

    /**
     * Sets the text again with the current width.
     */
    public boolean isFullScreen() {
        if (pageUrl != null) {
            width = computeWidth();
            // Height is reset before setText so the text is measured again at the new width.
            height = 0;
            setText(pageUrl, 0);
            return true;
        }
        return false;
    }

    public boolean handleKey(int keyCode, boolean longPressed) {
        switch (keyCode) {
        case 8:
        case 268435203:
        case 268435204:
        case 268435205:
            // With command 47, key 268435205 is consumed without acting. The other listed keys run
            // the screen's command.
            if (command == 47) {
                if (keyCode == 268435205) {
                    return false;
                }
                handleEvent((short) 47, null);
            } else {
                handleEvent(command, null);
            }
            return false;
        }
        return super.handleKey(keyCode, longPressed);
    }

    public void handleEvent(short command, Object source) {
        switch (command) {
        case 901:
            // Event 901 is ignored unless this dialog is the current one.
            if (Lightpilot.currentDialog != this) {
                return;
            }
            break;
        case 0:
            // Closing with 0 still requests the GPS restart when this screen's button is 109.
            if (this.command == 109) {
                GpsReceiver.restartRequested = true;
            }
            break;
        case 22:
            // Replays key 8. Returning here skips the close below for this event.
            dispatchKey(8, false);
            return;
        case 109:
            GpsReceiver.restartRequested = true;
            break;
        case 47:
            Settings.showAltitude = true;
            Lightpilot.applySettings();
            break;
        case 62:
            Lightpilot.getScreen(0).handleEvent((short) 62, null);
            break;
        }
        // Every other event closes the screen, returning to the parent or, without one, to home.
        if (parentScreen != null) {
            Lightpilot.showScreen(parentScreen);
        } else {
            Lightpilot.showHome();
        }
        shouldRebuild();

        // report the command after the dialog is closed
        if (listener != null && command == this.command) {
            listener.onAction(command, null);
        }
    }
}
