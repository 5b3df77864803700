package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.CommandTarget;
import se.pridatra.lp.util.TextUtil;

public class DialogFrame extends BaseFrame {
    public boolean keysEnabled = true;
    public boolean canGoBack = true;
    public Object payload = null;

    private CommandTarget callback;
    private short okCommand;
    private short altCommand;
    private short defaultCommand;
    private short extraCommand;

    public DialogFrame(String title, String text, String ok, String alt,
            CommandTarget resultTarget, short resultCmd, short altCmd,
            short defaultCmd, BaseFrame nxtFrame) {
        super(2, title);

        this.text = text;
        callback = resultTarget;
        okCommand = resultCmd;
        altCommand = altCmd;
        defaultCommand = defaultCmd;
        nextFrame = nxtFrame;
        keepMenu = false;
        setText("", 0);

        // Both buttons send commands to this frame (6 and 7), which maps them to the callback's
        // commands.
        setDialogButtons(ok, (short) 6, alt, (short) 7);

        layoutText();

        refresh();
    }

    /**
     * The field initializer runs before the constructor body, so the text assigned there is kept.
     */
    private String text = null;

    public boolean layoutText() {
        if (text != null) {
            contentWidth = BaseFrame.defaultWidth();
            setText(text, 0);
            return true;
        }

        return false;
    }

    public void drawContent(Graphics g) {
    }

    public void handleCommand(short cmd, Object arg) {
        if (cmd == 22) {
            scroll(8, false);
            return;
        }

        // 901 is ignored unless this dialog is the current frame.
        if (cmd == 901) {
            if (Lightpilot.currentFrame != this)
                return;
        }

        // With okCommand 47, back and the alt button go straight to screen 0 with 37, skipping
        // nextFrame and the callback.
        if ((cmd == 7 || cmd == 0)
                && okCommand == 47) {
            Lightpilot.getScreen(0).handleCommand((short) 37, null);
            return;
        }

        // Leaves the dialog before calling back, so anything the callback shows comes after this
        // switch.
        if (nextFrame != null)
            Lightpilot.show(nextFrame);
        else
            Lightpilot.showCurrentScreen();

        switch (cmd) {
        case 6:
            callback.handleCommand(okCommand, payload);
            break;

        case 7:
            // An altCommand of -1 means this choice gets no callback.
            if (altCommand != -1)
                callback.handleCommand(altCommand, payload);
            break;

        case 163:
            callback.handleCommand(extraCommand, payload);
            break;
        default:
            if (defaultCommand != -1)
                callback.handleCommand(defaultCommand, payload);
            break;
        }
    }

    public boolean handleKey(int code, boolean repeated) {
        if (code == 48 && Strings.text[176].equals(caption)) {
            handleCommand((short) 6, payload);
            return false;
        } else if (code == 268435203 || code == 8 || (keysEnabled && TextUtil
                        .keyChar(code) != null)) {
            handleCommand((short) 6, payload);
            return false;
        } else if (code == 268435204) {
            handleCommand((short) 7, payload);
            return false;
        } else if (code == 268435205) {
            // Back is consumed even when it is disabled.
            if (canGoBack)
                handleCommand((short) 0, payload);
            return false;
        }

        return super.handleKey(code, repeated);
    }
}
