/*
 * Asks a yes/no question and, when the OK command (action 6) is chosen, passes a stored action
 * back to the screen that opened it. The cancel command (action 7) only returns. The dialog first
 * returns to its parent form, or steps back when there is none, and only then notifies the
 * listener, so the listener runs with the earlier screen already showing.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;

public class ConfirmDialog extends TitledForm {

    private WidgetScreen listener;
    private short returnAction;

    public ConfirmDialog(String title, String message, String ok, String cancel,
                         WidgetScreen listener, short returnAction, TitledForm parent) {
        super(2, title);

        setMessage(message, 0);

        this.listener = listener;
        this.returnAction = returnAction;
        this.parent = parent;

        enabled = false;

        int style = 0;

        boolean fullScreen = Lightpilot.getInstance().fullScreen;

        if (style != 0) {
            addButtons(ok, (short) 6, cancel, (short) 7);
        } else {
            commands = new Command2[] {
                    Command2.create(ok, (short) 6, 1, true, 4),
                    Command2.create(cancel, (short) 7, 2, true, 2)
            };
        }
    }

    public void paintExtra(Graphics g) {
    }

    public void onCommand(short action) {
        // Return to the parent screen if there is one
        if (parent != null) {
            Lightpilot.showScreen(parent);
        } else {
            Lightpilot.back();
        }

        // Pass the stored action on to the listener
        if (action == 6) {
            listener.onCommand(returnAction);
        }
    }

    /**
     * Only a dialog titled "Avbryt navigation" treats key 0 as OK, and it then returns false
     * instead of passing the key on to the form.
     */
    public boolean onKey(int keyCode, boolean repeat) {
        if (keyCode == Canvas.KEY_NUM0 && "Avbryt navigation".equals(title)) {
            onCommand((short) 6);
            return false;
        }

        return super.onKey(keyCode, repeat);
    }
}
