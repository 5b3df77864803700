/*
 * Message dialog that can carry a phone number and a text to open. onCode dials phoneNumber with a
 * tel: URI through MIDlet.platformRequest, opens copyText through NavigationUtils.openUrl, or
 * hands off to other screens. Unless a case returns early, it then restores the parent dialog or
 * clears the overlay.
 */
package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.NavigationUtils;

public class CallDialog extends MessageScreen {

    public String phoneNumber = null;
    public String copyText = null;

    public CallDialog(String title, TextBlock msg, MessageScreen parent) {
        super(1, title);
        this.parent = parent;

        setMessage(msg, 0);

        // The Ok button is added only while the application reports it is busy.
        if (Lightpilot.isBusy())
            addButton("Ok", (short) 0);
    }

    public CallDialog(String title, String message, MessageScreen parent) {
        super(1, title);
        this.parent = parent;

        setText(message, 0);

        if (Lightpilot.isBusy())
            addButton("Ok", (short) 0);
    }

    public boolean handleKey(int key, boolean longPress) {
        switch (key) {
            // Key 8 acts as command 0 while the dialog is showing, which closes it through the
            // fall-through at the end of onCode.
            case 8:
                if (showing)
                    onCode((short) 0);

                return false;

            default:
                return super.handleKey(key, longPress);
        }
    }

    public void onCode(short cmd) {
        switch (cmd) {
            case 2:
                Lightpilot.clearOverlay();
                Lightpilot.getScreen(5).onCode((short) 2);
                return;

            case 701:
                // Command 701 closes this dialog only when it is the current overlay.
                if (Lightpilot.overlay != this)
                    return;

                break;

            case 24:
                // A failed platformRequest is logged and the dialog still closes.
                try {
                    ((MIDlet)Lightpilot.instance).platformRequest("tel:" + phoneNumber);
                } catch (Throwable ex) {
                    Lightpilot.logError("Call", ex);
                }

                break;

            case 45:
                PurchaseScreen.showLoading((Object[])null);
                return;

            case 25:
                NavigationUtils.openUrl(copyText);
                break;

            case 22:
                handleKey(8, false);
                return;
        }

        if (parent != null)
            Lightpilot.setOverlay(parent);
        else
            Lightpilot.clearOverlay();
    }
}
