/*
 * Modal prompt panel that shows a message with two or three buttons and, once dismissed, restores
 * the parent panel or closes the current form before forwarding the chosen button's command to a
 * CommListener. handleAction turns key and soft-key actions into the internal codes 6 (left), 7
 * (right), 0 (dismiss) and 163 (middle). handleCommand maps those codes to the caller-supplied
 * leftKey, rightKey, fireKey or defaultKey. The callback receives the dialog's public payload
 * field rather than the payload argument, so callers set payload before showing the dialog.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommListener;
import se.pridatra.lp.util.DrawUtil;

public class MessageDialog extends TitledPanel {

    /**
     * Holds the prompt body, not the panel heading; canScroll renders it.
     */
    private String title = null;
    private CommListener callback;
    private short leftKey, rightKey, defaultKey, fireKey;

    public boolean keysEnabled = true;
    public boolean dismissable = true;
    public Object payload = null;

    /**
     * Three-button form: the middle button issues code 163, which is routed to fireKey, and the
     * left button issues code 6; hint becomes the caption.
     */
    public MessageDialog(String title, String prompt, String leftBtn, String hint, String middleBtn,
                         CommListener callback, short leftKey, short rightKey, short defaultKey, short fireKey,
                         TitledPanel parentPanel) {
        super(3,
              title);
        this.title = prompt;
        this.callback = callback;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.defaultKey = defaultKey;
        this.parentPanel = parentPanel;
        this.fireKey = fireKey;

        visible = false;

        setText("", 0);


        addRow(middleBtn, (short) 163, leftBtn, (short) 6);
        setCaption(hint);

        canScroll();

        layoutPanel();


    }


    /**
     * Two-button form: the left and right buttons issue codes 6 and 7, and fireKey keeps its
     * default of 0.
     */
    public MessageDialog(String title, String prompt, String leftBtn, String rightBtn, CommListener callback,
                         short leftKey, short rightKey, short defaultKey, TitledPanel parentPanel) {
        super(2,
              title);
        this.title = prompt;
        this.callback = callback;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.defaultKey = defaultKey;
        this.parentPanel = parentPanel;

        visible = false;

        setText("", 0);


        setMessageWithHint(leftBtn, (short) 6, rightBtn, (short) 7);

        canScroll();

        layoutPanel();


    }

    /**
     * Sizes the content area and sets the prompt text; when there is no prompt it returns false
     * and leaves the text untouched.
     */
    public boolean canScroll() {
        if (title != null) {
            contentHeight = availableHeight();
            setText(title, 0);
            return true;
        }
        return false;
    }

    public void paintExtra(Graphics g) {
    }

    public void handleCommand(short cmd, Object payload) {
        if (cmd == 22) {
            handleKey(8, false);
            return;
        }
        if (cmd == 901 && Lightpilot.currentDisplayable != this) {
            return;
        }
        // With leftKey 47, dismiss-style codes hand command 37 to screen 0 and return early, so
        // this dialog stays open and no callback runs.
        if ((cmd == 7 || cmd == 0 || cmd == 189) && leftKey == 47) {


            Lightpilot.getScreen(0).handleCommand((short) 37, null);
            return;
        }
        // The dialog is taken down before the callback runs, so anything the callback shows
        // replaces the restored screen instead of being closed by it.
        if (parentPanel != null) {
            Lightpilot.setScreen(parentPanel);
        } else {
            Lightpilot.closeCurrentForm();
        }
        switch (cmd) {
        case 6:
            callback.handleCommand(leftKey, this.payload);
            break;
        case 7:
            if (rightKey != -1) {
                callback.handleCommand(rightKey, this.payload);
            }
            break;
        case 163:
            callback.handleCommand(fireKey, this.payload);
            break;
        // Codes other than 6, 7 and 163, such as 0 from dismissal, go to defaultKey; a defaultKey
        // of -1 means no callback.
        default:
            if (defaultKey != -1) {
                callback.handleCommand(defaultKey, this.payload);
            }
            break;
        }
    }

    public boolean handleAction(int action, boolean repeat) {
        // Action 8, or any action DrawUtil.digitSuffix recognises while keysEnabled is set, counts
        // as the left button; handled actions return false.
        if (action == 8 || (keysEnabled && DrawUtil.digitSuffix(action) != null)) {
            handleCommand((short) 6, payload);
            return false;
        }
        if (action == 48 && texts[186].equals(text)) {
            handleCommand((short) 6, payload);
            return false;
        }
        if (action == 268435203) {
            handleCommand((short) 6, payload);
            return false;
        }
        if (action == 268435204) {
            handleCommand((short) 7, payload);
            return false;
        }
        if (action == 268435205) {
            // When dismissable is false, the action is swallowed without closing.
            if (dismissable) {
                handleCommand((short) 0, payload);
            }
            return false;
        }

        return super.handleAction(action, repeat);
    }
}
