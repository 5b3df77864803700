package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Callback;
import se.pridatra.lp.util.UiUtil;

public class AlertDialog extends BaseWindow {
    private String     text = null;

    private Callback   listener; // Receives the chosen command.
    private short      okCommand;
    private short      cancelCommand;
    private short      extraCommand;
    private short      helpCommand;
    public  boolean    keysEnabled = true;
    public  boolean    closeOnBack = true;
    
    public Object      payload = null;

    public AlertDialog(String title, String text, String okName, String cancelName,
            Callback listener, short okCommand, short cancelCommand, short extraCommand,
            BaseWindow nextScreen) {
        // OK maps to event 6 and cancel to 7. okCommand, cancelCommand and extraCommand are what
        // the listener receives. A value of -1 means no call.
        super(2, title);
        this.text = text;
        this.listener = listener;
        this.okCommand = okCommand;
        this.cancelCommand = cancelCommand;
        this.extraCommand = extraCommand;
        this.nextScreen = nextScreen;
        backClosesScreen = false;

        setText("", 0);
        setCommands(okName, (short) 6, cancelName, (short) 7);
        
        isModal();
        invalidate();
    }
    
    public boolean isModal() {
        if (text != null) {
            width = BaseWindow.computeWidth();
            setText(text, 0);
            return true;
        }
        return false;
    }
    
	public void paintOverlay(Graphics g) {}
    
    public void handleEvent(short event, Object data) {
        if (event == 22) {
            handleKeyPress(8, false);
            return;
        }
        
    	// Event 901 is ignored unless this dialog is the active window.
    	if (event == 901 && Lightpilot.activeWindow != this)
    	    return; // Another window is active.
        
        // A dialog with okCommand 47 sends cancel or back to screen 0 as event 37. It shows no
        // next screen and does not call the listener.
        if ((event == 7 || event == 0) && okCommand == 47)
        {
            Lightpilot.getScreen(0).handleEvent((short) 37, null);
        } else {
            // The next screen is shown before the listener runs, so any window the listener opens
            // lands on top of it.
            if (nextScreen != null)
                Lightpilot.show(nextScreen);
            else
                Lightpilot.dismissPopup();
            switch (event) {
            case 6:
                listener.handleEvent(okCommand, payload);
                break;
            case 7:
                if (cancelCommand != -1)
                    listener.handleEvent(cancelCommand, payload);
                break;
            case 163:
                listener.handleEvent(helpCommand, payload);
                break;
            default:
                if (extraCommand != -1)
                    listener.handleEvent(extraCommand, payload);
            }
        }
    }

    public boolean onKey(int keyCode, boolean down) {
        // Key 8 always confirms, and so do digit keys while keysEnabled. Key 48 confirms only on
        // the dialog titled with text 165. Back is consumed even when closeOnBack is false.
        if (keyCode != 8
        && ( !keysEnabled || UiUtil.digitOrNull(keyCode) == null) ) {
            if (keyCode == 48 && Strings.text[165].equals(this.title)) {
                handleEvent((short) 6, payload);
                return false;
            }
            else if (keyCode == 268435203) {
                handleEvent((short) 6, payload);
                return false;
            } else if (keyCode == 268435204) {
                handleEvent((short) 7, payload);
                return false;
            } else if (keyCode == 268435205) {
                if (closeOnBack)
                    handleEvent((short) 0, payload);
                return false;
            }
            return super.onKey(keyCode, down);
        }
        handleEvent((short) 6, payload);
        return false;
    }
}
