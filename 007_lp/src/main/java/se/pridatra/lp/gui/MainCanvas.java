package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.Widget;

/**
 * Canvas that paints the current screen and any centred panel, rebuilds the soft-key commands from
 * them, and hands key presses to the application thread through Lightpilot.pendingKey.
 */
public class MainCanvas extends Canvas implements CommandListener {

    private Command backCommand = null;
    private Command settingsCommand = null;
    private Command gpsCommand = null;
    private Command nightModeCommand = null;

    private boolean backAdded = false;
    private Vector commandList = new Vector();
    private Object lock = new Object();

    public boolean fullScreen = false;

    private Image logo = null;
    private Image logoTile = null;
    /**
     * 0 = idle, 1 = repaint already requested, 2 = skip painting the screen (a panel is still
     * painted). Every paint call resets it to 0.
     */
    private int paintState = 0;
    public static long lastPaintTime = 0L;

    public MainCanvas(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // Create the settings command
        settingsCommand = new Command("Inställningar", Command.ITEM, 5);
        gpsCommand = new Command("GPS-information", Command.ITEM, 5);

        // Create the back command
        backCommand = new Command("Backa", Command.BACK, 1);

        // Set the command listener
        this.setCommandListener(this);

        // Request full screen
        if (fullScreen) {
            this.setFullScreenMode(true);
        }

        // Load the logo
        logo = Resources.loadImage("logo");
    }

    /**
     * The current screen takes the new canvas size and is laid out again before the next paint.
     */
    public void sizeChanged(int w, int h) {
        // Update the width and height of the displayed canvas.
        BaseScreen s = Lightpilot.currentScreen;
        s.width = w;
        s.height = h;
        // Force layout of current screen
        s.layout();
        // Mark the current screen as dirty
        s.setDirty(false);
    }

    public void setPaintSuspended(boolean suspend) {
        if (suspend) {
            // A repaint that is already pending is not turned into a suspension.
            if (paintState == 0) {
                paintState = 2; // Don't paint
            }
        } else {
            paintState = 1; // Restore
        }
        // Paint resets the state to 0, so a suspension only affects the paint call this triggers.
        repaint();
    }

    /**
     * Repeated requests collapse into one repaint until paint resets the state to 0; while
     * suspended (2), requests are ignored.
     */
    public void requestRepaint() {
        if (paintState == 0) {
            paintState = 1;
            repaint();
        }
    }

    public void paint(Graphics g) {
        try {
            Graphics gr = g;
            if (paintState != 2) {
                BaseScreen s = Lightpilot.currentScreen;
                // Paint logo, if any
                if (s.showLogo) {
                    // Fill the screen with a background color
                    gr.setColor(Resources.colors[2]);
                    // Fills from below the 15-pixel bar down to one row into the logo; height 320
                    // with a 40-pixel logo gives 266 rows, y 15 to 280.
                    gr.fillRect(0, 15, s.width, (1 + s.height - 15 - logo.getHeight()));
                    int lw = logo.getWidth();
                    // Create the logo tile if the logo width is less
                    // than the screen width.
                    if (logoTile == null && lw < s.width) {
                        // Grab a 20 pixel wide strip of the logo
                        logoTile = Image.createImage(logo, 1, 0, 20, logo.getHeight(), Sprite.TRANS_NONE);
                    }

                    // Draw the logo always at the bottom right
                    gr.drawImage(logo, s.width, s.height,
                                 Graphics.RIGHT | Graphics.BOTTOM);
                    // Tile the logo as long as there is background left
                    // to the left of the logo
                    if (logoTile != null) {
                        // Tiles are right-anchored, so the first one overlaps the logo by one
                        // column. Width 240 with a 100-pixel logo gives x = 141, 121, ... 1, and
                        // the last tile reaches column 0.
                        for (int x = s.width - logo.getWidth() + 1; x >= 0; x -= 20) {
                            gr.drawImage(logoTile, x, s.height,
                                         Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }
                }

                int barColor = Resources.colors[102];
                int barBorderColor = Resources.colors[103];
                int barTop = 0;
                int barLabelX = 0;
                int barHeight = 15;
                int barLabelY = 0;

                if (fullScreen) {
                }

                // Draw background and frame
                gr.setColor(barColor);
                // The bar covers rows 0 to 14, matching the 15 used as the top of the background
                // fill.
                gr.fillRect(0, barTop, s.width, barHeight);

                // Anchor 0 places the image's top-left corner at the given point.
                gr.drawImage(StringUtil.loadResourceImage("/barLogo.png"), barLabelX, barLabelY, 0);

                // The border goes on the bar's last row, 14, only when it would differ from the
                // fill.
                if (barColor != barBorderColor) {
                    gr.setColor(barBorderColor);
                    gr.drawLine(0, barTop + barHeight - 1, s.width, barTop + barHeight - 1);
                }

                // Notify the current screen to paint it self
                s.paint(gr);
                // Paint the horizontal line
                int lineY = s.lineY;
                // -1 means the screen wants no divider line.
                if (lineY != -1) {
                    gr.setColor(Resources.colors[28]);
                    gr.drawLine(0, lineY, s.width, lineY);
                }

                // Paint the scale, if any
                if (Lightpilot.gps != null) {
                    Lightpilot.gps.renderer.draw(gr, s.width, Lightpilot.positionTracker.scale);
                }

                // Paint any overlay widget
                Widget overlay = s.overlay;
                if (overlay != null) {
                    overlay.draw(gr, overlay.x, overlay.y);
                }
            }

            // Paint any panel in the middle
            WidgetScreen p = Lightpilot.currentPanel;
            // Painted even when screen painting is suspended, centred on the screen width and the
            // canvas height; width 240 with a 200-pixel panel gives x = 20.
            if (p != null) {
                int w = Lightpilot.currentScreen.width;
                p.setPosition((w - p.width) / 2, (getHeight() - p.height) / 2);
                p.paint(gr);

                // Paint any overlay widget
                Widget overlay = p.overlay;
                if (overlay != null) {
                    overlay.draw(gr, overlay.x, overlay.y);
                }
            }
        } catch (Throwable t) {
            Lightpilot.logError("paint", t);
        }
        paintState = 0;
        lastPaintTime = System.currentTimeMillis();
    }

    public void updateCommands() {
        // Serializes rebuilds so two callers cannot interleave removing and adding commands.
        synchronized (lock) {
            BaseScreen s = Lightpilot.currentScreen;
            // Remove all existing commands
            for (int i = commandList.size() - 1; i >= 0; --i) {
                removeCommand((Command)commandList.elementAt(i));
            }
            // Clear the list
            commandList.removeAllElements();
            // Flag indicating that the screen is locked
            boolean locked = (s != null) && s.settings.locked;
            boolean platformRequestPending = false;
            // Flag for the back command
            boolean panelEnabled = false;

            if (!platformRequestPending) {
                WidgetScreen p = Lightpilot.currentPanel;
                // An open panel replaces the screen's commands entirely, including the settings
                // and GPS commands.
                if (p != null) {
                    // Set flag for back command
                    panelEnabled = p.enabled;
                    // Add all the commands as normal
                    if (p.commands != null) {
                        int n = p.commands.length;
                        for (int i = 0; i < n; ++i) {
                            MenuCommand cmd = p.commands[i];
                            if ((cmd != null) && cmd.visible) {
                                commandList.addElement(cmd);
                                addCommand(cmd);
                            }
                        }
                    }
                } else if (s != null) {
                    // Settings is hidden on screen 15, which it opens, and GPS on screen 8, which
                    // it opens; both are hidden on 20 and 21.
                    int sid = s.screenId;
                    // On certain screens no settings or GPS Info command
                    if ((sid != 15)
                            && (sid != 20)
                            && (sid != 21)) {
                        // Add the settings command
                        commandList.addElement(settingsCommand);
                        addCommand(settingsCommand);
                    }
                    // Add the GPS Info command
                    if ((sid != 8)
                            && (sid != 20)
                            && (sid != 21)) {
                        commandList.addElement(gpsCommand);
                        addCommand(gpsCommand);
                    }

                    // Add commands
                    MenuCommand[] commands = s.commands;
                    if (commands != null) {
                        for (int i = 0; i < commands.length; ++i) {
                            MenuCommand cmd = commands[i];
                            if ((cmd != null) && cmd.visible) {
                                commandList.addElement(cmd);
                                addCommand(cmd);
                            }
                        }
                    }
                    // Set flag for back command
                    panelEnabled = s.enabled;
                }
            }

            // The back command is added or removed only when the enabled state changes, so it is
            // never added twice.
            if (panelEnabled != backAdded) {
                if (backAdded) {
                    removeCommand(backCommand);
                } else {
                    addCommand(backCommand);
                }
                backAdded = panelEnabled;
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        Lightpilot.resetActivityTime();

        // Notify the active screen/panel
        BaseScreen screen = Lightpilot.currentScreen;
        WidgetScreen panel = Lightpilot.currentPanel;
        try {
            // BACK-type commands are routed by MenuCommand id; the built-in back command is not a
            // MenuCommand and sends id 0. Option commands created as Command.BACK also take this
            // path.
            if (c.getCommandType() == Command.BACK) {
                short id = 0;
                if (c instanceof MenuCommand) {
                    id = ((MenuCommand) c).id;
                }
                if (panel != null) {
                    panel.onCommand(id);
                } else {
                    screen.onCommand(id);
                }
            } else if (c.getCommandType() == Command.EXIT) {
                // Send the exit application event
                Lightpilot.getScreen(0).onCommand((short) 37);
            } else {
                // These labels must match the constructor's exactly; a MenuCommand with the same
                // label is handled here instead of by its id. A command matching no label that is
                // not a MenuCommand fails the cast and is only logged.
                String label = c.getLabel();
                if (label.equals("GPS-information")) {
                    Lightpilot.pushScreen(8, false);
                } else if (label.equals("Byt nattläge")) {
                    Resources.toggleNightMode();
                    setPaintSuspended(false);
                } else if (label.equals("Inställningar")) {
                    Lightpilot.pushScreen(15, false);
                } else {
                    // Handle the command action
                    dispatchAction(((MenuCommand) c).id);
                }
            }
        } catch (Throwable t) {
            Lightpilot.logError("commandAction", t);
        }
    }

    private int mapKey(int key) {
        // Translate negative keys to game actions
        if (key < 0) {
            // Negative codes are device-specific keys; those with no game action map to 0.
            key = getGameAction(key);
        }
        return key;
    }

    public void keyPressed(int key) {
        try {
            Lightpilot.resetActivityTime();
            // Translate negative keys to game actions
            key = mapKey(key);

            // Set the pending action
            Lightpilot app = Lightpilot.instance;
            // notify wakes a thread waiting on the Lightpilot instance to act on the new key;
            // tickCounter restarts at 0.
            synchronized (app) {
                Lightpilot.tickCounter = 0;
                Lightpilot.pendingKey = key;
                app.notify();
            }
        } catch (Throwable t) {
            Lightpilot.logError("keyPressed", t);
        }
    }

    public void keyReleased(int key) {
        // Translate negative keys to game actions
        Lightpilot app = Lightpilot.instance;
        key = mapKey(key);

        synchronized (app) {
            // Only the key still pending is cleared, so releasing an older key does not cancel a
            // newer press.
            if (Lightpilot.pendingKey == key) {
                Lightpilot.pendingKey = -1;
            }
        }
    }

    public void dispatchAction(short cmd) {
        // Notify the active screen/panel
        BaseScreen screen = Lightpilot.currentScreen;
        // A panel, when present, receives commands instead of the screen.
        if (Lightpilot.currentPanel != null) {
            Lightpilot.currentPanel.onCommand(cmd);
        } else {
            screen.onCommand(cmd);
        }
    }

    public void showNotify() {
        super.showNotify();
        // Posts 73 at once and again to screen 0 after 3000 ms.
        Lightpilot.uiHandler.post((short) 73);
        Lightpilot.uiHandler.postDelayed(3000L, (short) 73, Lightpilot.getScreen(0));
    }
}
