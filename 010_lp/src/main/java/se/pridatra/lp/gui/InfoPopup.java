package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.TextLayout;

/**
 * Info dialog. Closing it returns to parentScreen, or to the main screen when there is none.
 */
public class InfoPopup extends DialogScreen {

    private String message = null;
    private int command = 0;

    public InfoPopup(String text, TextLayout textLayout, DialogScreen parent) {
        super(1, text);

        parentScreen = parent;
        this.title2 = "popupInfo_28x28";
        setContentPanel(textLayout, 0);
        // Starts hidden, with a left-side OK only.
        visible = false;
        refresh();
        setLeftCommand(null, (short) -1, "OK", (short) 0);
    }

    public InfoPopup(String title, String message, DialogScreen parent) {
        this(title, message, "OK", (short) 0, parent);
    }

    public InfoPopup(String title, String message, String rightCommnd, short rightCommandId, DialogScreen parent) {
        super(1, title);

        this.message = message;
        parentScreen = parent;
        command = rightCommandId;
        this.title2 = "popupInfo_28x28";
        // Starts with an empty message. isModal then sets the real one at the available width.
        setMessage("", 0);
        setRightCommand(rightCommnd, rightCommandId);
        isModal();
        refresh();
    }

    /**
     * Besides answering, this lays out the message again on every call. It returns true only for
     * popups built with a message.
     */
    public boolean isModal() {
        if (message != null) {
            contentWidth = availableWidth();
            setMessage(message, 0);
            return true;
        }
        return false;
    }

    public boolean handleKey(int key, boolean repeat){
        switch (key) {
            case 8:
            case 268435203:
            case 268435204:
            case 268435205:
                // For command 47, these keys confirm, except 268435205, which is ignored. Other
                // popups close with command 0.
                if (command == 47){
                    if (key == 268435205){
                       return false;
                    }
                    handleCommand((short) 47);
                }else{
                  handleCommand((short) 0);
                }
                return false;
        }
        return super.handleKey(key, repeat);
    }

    public void handleCommand(short commandId) {
        switch (commandId){
            case 47:{
                Settings.infoConfirmed = true;
                Lightpilot.saveSettings();
                //return to parent
                break;
            }
            case 62: {
                Lightpilot.getPanel(0).handleCommand((short) commandId);
                break;
            }
            case 109: {
                Gps.tryLogin = true;
                break;
            }
            case 22: {
                dispatchKey(8, false);
                // Returns without closing. The simulated key 8 closes the popup through handleKey.
                return;
            }
            case 901:
                // Ignored unless this popup is the current dialog.
                if (Lightpilot.currentDialog != this) {
                    return;
                }
                break;
            case 0:
                if (command == 109) {
                    Gps.tryLogin = true;
                }
                break;
        }

        // Every command that reaches here closes the popup.
        if (parentScreen != null) {
            Lightpilot.show(parentScreen);
        } else {
            Lightpilot.showMain();
        }
        reset2();
    }

}
