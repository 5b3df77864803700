/*
 * Draws the current page from Lightpilot.currentView on a single canvas, with a background, a top
 * bar, a status line, corner hints, overlays and the current dialog painted over it. It also turns
 * platform commands and key presses into the app's own codes. repaintState is shared between the
 * repaint-request methods and paint, and paint resets it after each pass. Command lists are
 * rebuilt under commandLock. The rebuild is usually deferred by scheduling code 56 with
 * Lightpilot.controller, which later comes back through onCode. Key presses are handed to the
 * waiting Lightpilot thread through pendingKey under the Lightpilot instance monitor.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.ImageSpec;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;
import se.pridatra.lp.widget.Widget;

public class MainCanvas extends Canvas implements CommandListener, Listener
{
    /**
     * Created once in the constructor and reused by every rebuildCommands pass.
     */
    private ActionCommand backCommand     = null;
    private ActionCommand settingsCommand = null;
    private ActionCommand gpsCommand      = null;
    private ActionCommand callCommand     = null;
    /**
     * Tracks whether backCommand is attached, so it is added or removed only when the wanted state
     * changes, not on every rebuild.
     */
    private boolean backCommandAdded  = false;
    /**
     * Holds exactly the commands added by the last rebuild, so the next rebuild knows which ones
     * to remove.
     */
    private Vector commands           = new Vector();
    private Object commandLock        = new Object();
    public  boolean fullScreen        = false;

    /**
     * Key of the image held in backgroundImage. When the key changes, the old image is evicted and
     * tileImage is recut.
     */
    private String backgroundKey      = null;
    private Image backgroundImage     = null;
    private Image tileImage           = null;
    private int repaintState          = 0;
    /**
     * Set at the end of every paint call, including calls whose drawing failed.
     */
    public  static long lastPaintTime = 0;

    public MainCanvas(boolean fullScreen)
    {
        this.fullScreen = fullScreen;
        // commandAction matches these commands by their label text, so each label here must stay
        // identical to the string compared there.
        settingsCommand = ActionCommand.create("Inställningar", (short) 31, 8);
        gpsCommand      = ActionCommand.create("GPS-information", (short) 30, 8);
        callCommand     = ActionCommand.create("Ring samtal", (short) 93, 11);
        // The back command is kept outside the commands vector and is toggled on its own from
        // backCommandAdded.
        backCommand     = ActionCommand.create("Backa", (short) 0, 1, true, Command.BACK);
        setCommandListener(this);
        if (fullScreen) setFullScreenMode(true);
    }

    /**
     * Reacts only when the new size differs from the view's stored size. It then lays the view out
     * again and drops a dialog that no longer fits. For example, a 200-wide dialog on a new
     * 176-wide screen is cleared, unless it is a ConnectingScreen or the view mode is 0 or 18.
     */
    public void sizeChanged(int w, int h)
    {
        try
        {
            Page view = Lightpilot.currentView;
            if ((view != null) && ((view.height != h) || (view.width != w)))
            {
                view.width  = w;
                view.height = h;
                view.layout();
                ListScreen dialog = Lightpilot.currentDialog;
                if (dialog != null && (!(dialog instanceof ConnectingScreen)) && view.mode != 0 && view.mode != 18 &&
                   ((dialog.width > w) || (dialog.height > h))) Lightpilot.clearDialog();
                view.updateDisplay(false);
            }
        }
        catch (Throwable t)
        {
            Lightpilot.logError("sizeChanged", t);
        }
    }

    /**
     * repaintState is 0 when idle, 1 for a full repaint and 2 for a dialog-only pass. A dialog-only
     * request never downgrades a pending full repaint, but a full request overrides a pending
     * dialog-only one.
     */
    public void requestRepaint(boolean dialogOnly)
    {
        if (dialogOnly)
        {
            if (repaintState == 0) repaintState = 2;
        }
        else repaintState = 1;
        repaint();
    }

    /**
     * Only starts a full repaint when idle. If a dialog-only pass is already pending, the state
     * stays 2 and no repaint call is made.
     */
    public void markDirty()
    {
        if (repaintState == 0)
        {
            repaintState = 1;
            repaint();
        }
    }

    /**
     * Compares the current view's stored size; for example, 176x208 is portrait. currentView must
     * be set before this is called.
     */
    public static boolean isPortrait()
    {
        ListScreen view = Lightpilot.currentView;
        return view.height > view.width;
    }

    public static boolean isWide()
    {
        // True only when the width is more than twice the height: 400x200 gives false and 401x200
        // gives true.
        ListScreen view = Lightpilot.currentView;
        return view.width > view.height*2;
    }

    /**
     * A full pass draws the page layer and then the dialog; a state-2 pass repaints only the
     * dialog over what is already on screen.
     */
    public void paint(Graphics g)
    {
        try
        {
            Page view = Lightpilot.currentView;

            int h = getHeight();
            int w = getWidth();
            // The canvas size is the one used here, so the view is laid out again even if
            // sizeChanged was not delivered first.
            if ((view.width != w) || (view.height != h))
            {
                view.width  = w;
                view.height = h;
                view.layout();
            }
            if (repaintState != 2)
            {
                if (view.visible)
                {
                    String key = ImageSpec.pickBackground(view.width, view.height);
                    // Reloads only when no image exists yet or the chosen key changed. The old
                    // image is evicted before the new one is loaded, and tileImage is reset so the
                    // strip comes from the new image.
                    if ((backgroundImage == null) || (!key.equals(backgroundKey)))
                    {
                        if (backgroundKey != null) NavigationUtils.evictImage(backgroundKey);
                        backgroundKey   = key;
                        backgroundImage = NavigationUtils.loadImage(backgroundKey);
                        tileImage = null;
                    }

                    g.setColor(Skin.palette[2]);
                    // Fills the band between the 26-pixel bar and the top of the background image;
                    // with height 320 and a 100-pixel image that is 195 rows starting at y=26.
                    g.fillRect(0, 26, view.width, view.height + 1 - 26 - backgroundImage.getHeight());

                    int srcW = backgroundImage.getWidth();
                    // The strip is cut only when the image is narrower than the view, and only
                    // once per background.
                    if ((tileImage == null) && (srcW < view.width))
                        tileImage = NavigationUtils.cropImage(backgroundImage, 1, 0, 20, backgroundImage.getHeight(), 2);
                    g.drawImage(backgroundImage, view.width, view.height, Graphics.BOTTOM|Graphics.RIGHT);
                    // Fill the remaining width to the left with 20 pixel wide strips
                    if (tileImage != null)
                        for (int x = view.width - backgroundImage.getWidth() + 1; x >= 0; x -= 20)
                            g.drawImage(tileImage, x, view.height, Graphics.BOTTOM|Graphics.RIGHT);
                }
                // With drawFirst the view paints under the bar and status; otherwise it paints
                // after the bar, further down.
                if (view.drawFirst) view.paint(g);

                int barColor  = Skin.palette[124];
                int lineColor = Skin.palette[128];
                int offsX = 0;
                if (fullScreen)
                {
                }
                g.setColor(barColor);
                g.fillRect(0, 0, view.width, 26);
                // The bar logo is hidden only when view mode 5 and Settings.nightMode are both
                // set.
                boolean night = (view.mode == 5) && Settings.nightMode;
                if (!night)
                {
                    if (offsX > 0)
                    {
                        g.setColor(Skin.palette[125]);
                        g.fillRect(0, 0, offsX, 26);
                    }
                    g.drawImage(NavigationUtils.loadImage("/barLogo.png"), offsX, 0, 0);
                }
                // The separator at y=25 is drawn only when it would differ from the bar colour.
                if (barColor != lineColor)
                {
                    g.setColor(lineColor);
                    g.drawLine(0, 25, view.width, 25);
                }

                if (!view.drawFirst) view.paint(g);
                // lineY is -1 when no line is drawn.
                int selY = view.lineY;
                if (selY != -1)
                {
                    g.setColor(Skin.palette[29]);
                    g.drawLine(0, selY, view.width, selY);
                }

                // Status is drawn only once a locator exists. The last argument is false only when
                // reportIntervalMs equals Long.MAX_VALUE.
                if (Lightpilot.locator != null)
                    Lightpilot.locator.position.drawStatus(g, night, view.width,
                                                            Lightpilot.navigation.speedCameraAhead, Lightpilot.navigation.speedWarning, Settings.reportIntervalMs != Long.MAX_VALUE);
                // Corner hints only appear in full screen without a dialog. In mode 5 they sit on
                // GuidanceScreen.separatorY instead of the bottom edge.
                if (fullScreen && Lightpilot.currentDialog == null)
                {
                    int bot = view.height;
                    if (view.mode == 5) bot = GuidanceScreen.separatorY;
                    // In portrait the menu hint sits lower-left and the cross lower-right. In
                    // landscape the menu is lower-right and the cross is upper-right, just under
                    // the 26-pixel bar.
                    if (MainCanvas.isPortrait())
                    {
                        g.drawImage(NavigationUtils.loadImage("/corner_ll_menu.png"), 0, bot, Graphics.LEFT|Graphics.BOTTOM);
                        g.drawImage(NavigationUtils.loadImage("/corner_lr_cross.png"), view.width, bot, Graphics.RIGHT|Graphics.BOTTOM);
                    }
                    else
                    {
                        g.drawImage(NavigationUtils.loadImage("/corner_lr_menu.png"), view.width, bot, Graphics.RIGHT|Graphics.BOTTOM);
                        g.drawImage(NavigationUtils.loadImage("/corner_ur_cross.png"), view.width, 26, Graphics.RIGHT|Graphics.TOP);
                    }
                }

                // The view overlay is painted last in the page layer, so it covers the status line
                // and the corner hints.
                Widget overlay = view.overlay;
                if (overlay != null) overlay.paint(g, overlay.posX, overlay.posY);
            }
            DialogScreen dialog = Lightpilot.currentDialog;
            if (dialog != null)
            {
                // Centres the dialog horizontally in the view width and vertically in the canvas
                // height; a 200x100 dialog on 240x320 goes to (20,110).
                dialog.setPosition((Lightpilot.currentView.width  - dialog.width)/2, (getHeight() - dialog.height)/2);
                dialog.paint(g);
                Widget overlay = dialog.overlay;
                if (overlay != null) overlay.paint(g, overlay.posX, overlay.posY);
            }
        }
        catch (OutOfMemoryError oom)
        {
            // Out-of-memory is not logged like other errors but dispatched as command 2000.
            Lightpilot.dispatchCommand(2000, null);
        }
        catch (Throwable t)
        {
            Lightpilot.logError("paint", t);
        }
        // Runs after both catch blocks, so a failed paint still clears the pending state.
        repaintState = 0;
        lastPaintTime = System.currentTimeMillis();
    }

    public static int getCornerHeight()
    {
        // The height of the lower-right menu image is used as the height of every corner hint.
        return NavigationUtils.loadImage("/corner_lr_menu.png").getHeight();
    }

    /**
     * Cancels any pending code-56 task and schedules a new one 200 ms out, so a burst of calls
     * ends in one rebuild. Without a controller the rebuild runs at once.
     */
    public void refreshCommands()
    {
        // Rebuild the commands through the controller after a short delay
        if (Lightpilot.controller != null)
        {
            Lightpilot.controller.cancel(this, (short) 56);
            Lightpilot.controller.schedule(200L, (short) 56, this);
        }
        else rebuildCommands();
    }

    private void rebuildCommands()
    {
        synchronized (commandLock)
        {
            Page view = Lightpilot.currentView;
            // Removes the previous set in reverse order before the vector is emptied.
            for (int i = commands.size() - 1; i >= 0; i--) removeCommand((Command)commands.elementAt(i));
            commands.removeAllElements();
            boolean backFrame = false;
            // In full screen nothing is collected and backFrame stays false, so the back command
            // is also removed below.
            if ((view == null) || (!view.midlet.fullScreen))
            {
                ListScreen dialog = Lightpilot.currentDialog;
                // A dialog takes precedence: only its enabled items are shown, and its closable
                // flag decides the back command.
                if (dialog != null)
                {
                    backFrame = dialog.closable;
                    if (dialog.menuItems != null)
                    {
                        for (int i = 0; i < dialog.menuItems.length; i++)
                        {
                            ActionCommand menuItem = dialog.menuItems[i];
                            if ((menuItem != null) && menuItem.enabled) commands.addElement(menuItem);
                        }
                    }
                }
                else if (view != null)
                {
                    int mode = view.mode;
                    // The settings command appears only in mode 0; the GPS command appears in
                    // every mode except the six listed.
                    if (mode == 0) commands.addElement(settingsCommand);
                    if       ((mode != 6) && (mode != 18) && (mode != 19) &&
                             (mode != 2) && (mode != 15) &&
                             (mode != 26)) commands.addElement(gpsCommand);

                    if (view.menuItems != null)
                        for (int i = 0; i < view.menuItems.length; i++)
                        {
                            ActionCommand menuItem = view.menuItems[i];
                            if ((menuItem != null) && menuItem.enabled) commands.addElement(menuItem);
                        }
                    backFrame = view.closable;
                }
            }
            if ((backFrame != backCommandAdded) && (backCommand != null))
            {
                if (backCommandAdded) removeCommand(backCommand);
                else                  addCommand(backCommand);
                backCommandAdded = backFrame;
            }
            // Commands are re-added in the order collected, after the back command has been
            // settled.
            for (int i = 0; i < commands.size(); i++) addCommand((Command)commands.elementAt(i));
        }
    }

    public void commandAction(Command cmd, Displayable d)
    {
        // Activity is recorded before dispatch, even if handling the command then fails.
        Lightpilot.recordActivity();
        try
        {
            String label = cmd.getLabel();
            if (label.equals("GPS-information"))
            {
                Lightpilot.navigateTo(6, false);
            }
            else if (label.equals("Byt nattläge"))
            {
                Skin.toggleNightMode();
                requestRepaint(false);
            }
            else if (label.equals("Inställningar"))             Lightpilot.navigateTo(13, false);
            else if (label.equals("Ring samtal"))               Lightpilot.showTextInput((MainMenu)Lightpilot.getView(0), (short) 24, "Ange tfn-nummer", SelectBox.PHONE_NUMBER, 20, "Ring", null, "");
            else                                                onCode(((ActionCommand)cmd).actionCode);
        }
        catch (OutOfMemoryError oom)
        {
            Lightpilot.dispatchCommand(2000, null);
        }
        catch (Throwable t)
        {
            Lightpilot.logError("commandAction", t);
        }
    }

    // Soft keys and other negative key codes are mapped to private codes, the rest to game actions
    private int mapKeyCode(int keyCode)
    {
        int viewMode = Lightpilot.getViewType();
        final int KEY_SOFT_LEFT      = 268435203;
        final int KEY_SOFT_RIGHT     = 268435204;
        switch (keyCode)
        {
            // For example, -6 becomes KEY_SOFT_LEFT, another negative code such as -1 becomes its
            // game action, and non-negative codes pass through unchanged.
            case -6: return KEY_SOFT_LEFT;
            case -7: return KEY_SOFT_RIGHT;
            case -8: return 268435206;
            case -11: return 268435205;
        }
        if (keyCode < 0) return getGameAction(keyCode);
        return keyCode;
    }

    public void keyPressed(int keyCode)
    {
        try
        {
            // The focused item comes from the dialog if one is open, otherwise from the view; it
            // is read before the key is mapped.
            Widget item = (Lightpilot.currentDialog != null) ? Lightpilot.currentDialog.getFocusedItem() : Lightpilot.currentView.getFocusedItem();
            Lightpilot.recordActivity();

            keyCode = mapKeyCode(keyCode);
            boolean poundKey = keyCode == Canvas.KEY_POUND;
            boolean starKey = keyCode == Canvas.KEY_STAR;

            // Star opens the services screen and consumes the key only in these cases: the view
            // type is not 18 or 23, the focused item is not a single-line TextInputWidget, and no
            // overlay or dialog is showing.
            if (starKey)
            {
                int viewMode = Lightpilot.getViewType();
                if ((viewMode != 18) && (viewMode != 23) &&
                    ((item == null) || (!(item instanceof TextInputWidget)) || (((TextInputWidget)item).isMulti())) &&
                    (!poundKey || (item == null) || (!(item instanceof ListBox)) || (!((ListBox)item).typeAhead)) &&
                    (Lightpilot.currentView.overlay == null) && (Lightpilot.currentDialog == null))
                {
                    ServicesScreen.openServices();
                    return;
                }
            }
            // Hands the key to the Lightpilot thread: pendingKey is set and keyRepeat reset under
            // the instance monitor, and notify wakes the thread waiting on it.
            Lightpilot.lastTick = System.currentTimeMillis();
            Lightpilot lightpilot = Lightpilot.instance;
            synchronized (lightpilot)
            {
                Lightpilot.keyRepeat   = 0;
                Lightpilot.pendingKey  = keyCode;
                lightpilot.notify();
            }
        }
        catch (Throwable t)
        {
            Lightpilot.logError("keyPressed", t);
        }
    }

    public void keyReleased(int keyCode)
    {
        try
        {
            Lightpilot lightpilot = Lightpilot.instance;
            // The same mapping as keyPressed is applied so that the released code compares equal
            // to the pending one.
            keyCode = mapKeyCode(keyCode);
            synchronized (lightpilot)
            {
                // Clears only if this key is still the pending one, so releasing an older key does
                // not cancel a newer press.
                if (Lightpilot.pendingKey == keyCode)
                {
                    Lightpilot.pendingKey  = -1;
                    Lightpilot.lastTick = 0;
                }
            }
        }
        catch (Throwable t)
        {
            Lightpilot.logError("keyReleased", t);
        }
    }

    /**
     * Code 37 always goes to view 0 and code 56 is the scheduled rebuild. Every other code goes to
     * the dialog if one is open, otherwise to the current view.
     */
    public void onCode(short code)
    {
        Listener view = Lightpilot.currentView;
        if (code == 37) Lightpilot.getView(0).onCode((short) 37);
        else if (code == 56) rebuildCommands();
        else if (Lightpilot.currentDialog != null) Lightpilot.currentDialog.onCode(code);
        else view.onCode(code);
    }

    /**
     * Events and data sent to the canvas itself are ignored.
     */
    public void onEvent(int origin, int value, Object data) { }
    public void onData(int origin, Object data) { }

    public void showNotify()
    {
        super.showNotify();
    }
}
