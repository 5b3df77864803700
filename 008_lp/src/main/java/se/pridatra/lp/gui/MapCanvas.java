/*
 * Draws whichever BaseScreen is current in Lightpilot, plus any popup dialog over it, and turns
 * soft-key commands and key presses into actions for them. paint draws the bottom bar and
 * background when the screen asks for a repaint, then a 15-pixel status strip, the screen's own
 * content, a focus line, the tracker indicator and the active widget, and finally the centred
 * popup. repaintState is shared between setLoading, requestRepaint and paint, and paint resets it
 * to 0 after each call. refreshCommands rebuilds the command set from the popup if one is shown,
 * otherwise from the current screen. Key presses are handed to a thread waiting on
 * Lightpilot.instance through currentKey and keyState, which are changed only while holding that
 * object's monitor.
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
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.Widget;

public class MapCanvas extends Canvas implements CommandListener {

  /**
   * The back command is kept out of the commands vector and tracked by backCommandAdded, so
   * refreshCommands can show or hide it without removing and re-adding it each time.
   */
  private Command backCommand = null;
  private Command settingsCommand = null;
  private Command gpsCommand = null;
  private Command viewCommand = null;
  private boolean backCommandAdded = false;

  /**
   * Every command added by refreshCommands except back, kept so the next refresh can remove them;
   * changed only while holding lock.
   */
  private Vector commands = new Vector();
  private Object lock = new Object();

  public boolean fullScreen = false;

  private Image barImage = null;
  private Image tileImage = null;


  /**
   * 0 means no repaint pending, 1 means a full repaint is pending, and 2 makes paint skip the
   * screen and draw only the popup.
   */
  private int repaintState = 0;

  /**
   * Set at the end of every paint call to the current time in milliseconds.
   */
  public static long lastPaintTime = 0;

  public MapCanvas(boolean fullScreen) {

    this.fullScreen = fullScreen;

    settingsCommand = new Command("Asetukset", Command.ITEM, 5);
    gpsCommand = new Command("GPS-tiedot", Command.ITEM, 5);

    backCommand = new Command("Takaisin", Command.BACK, 1);

    setCommandListener(this);

    if (fullScreen == true)
      setFullScreenMode(true);

    // cache the bottom bar image
    barImage = Skin.getImage(0);
  }

  /**
   * Only the current screen gets the new size; it is laid out again and invalidated.
   */
  public void sizeChanged(int w, int h) {
    Lightpilot.currentScreen.width = w;
    Lightpilot.currentScreen.height = h;
    Lightpilot.currentScreen.layout();

    Lightpilot.currentScreen.invalidate(false);
  }

  /**
   * Loading moves an idle state to 2 but keeps a pending full repaint: from state 1,
   * setLoading(true) stays 1, so the screen is still painted. Ending loading always forces state
   * 1.
   */
  public void setLoading(boolean loading) {
    if (loading == true) {
      if (repaintState == 0)
        repaintState = 2;
    } else
      repaintState = 1;
    repaint();
  }

  /**
   * Calls made before the pending paint runs do nothing, so many requests collapse into one
   * repaint().
   */
  public void requestRepaint() {
    if (repaintState == 0) {
      repaintState = 1;
      repaint();
    }
  }

  public void paint(Graphics g) {
    try {
      // state 2 skips the screen itself, the popup is still painted
      if (repaintState != 2) {

        BaseScreen screen = Lightpilot.currentScreen;

        if (screen.needsRepaint == true) {
          g.setColor(Skin.palette[2]);
          // Covers the area between the status strip and the top of the bottom bar; with height
          // 320 and a 30-pixel bar that is 276 rows starting at y 15.
          g.fillRect(0, 15, screen.width, screen.height + 1 - 15 - barImage.getHeight());

          int barWidth = barImage.getWidth();

          // The 20-pixel-wide tile is cut once, starting at x 1 of the bar image, and only when
          // the bar is narrower than the screen.
          if (tileImage == null && barWidth < screen.width)
            tileImage = Image.createImage(barImage, 1, 0, 20, barImage.getHeight(), 0);

          g.drawImage(barImage, screen.width, screen.height, Graphics.BOTTOM | Graphics.RIGHT);

          // fill the rest of the bar with a tile cut from the bar image
          if (tileImage != null) {
            // Tiles are placed from right to left, each anchored at its right edge, starting one
            // pixel right of the bar's left edge. With width 240 and a 200-pixel bar, the right
            // edges fall at 41, 21 and 1.
            for (int i = screen.width - barImage.getWidth() + 1; i >= 0; i -= 20) {
              g.drawImage(tileImage, i, screen.height, Graphics.BOTTOM | Graphics.RIGHT);
            }
          }
        }


        int statusColor = Skin.palette[102];
        final int statusLineColor = Skin.palette[103];

        int x = 0;

        if (fullScreen == true) {
        }

        // fill the status bar background
        g.setColor(statusColor);
        // The status strip is redrawn on every paint, whether or not the screen needed a repaint.
        g.fillRect(0, 0, screen.width, 15);

        g.drawImage(Formatter.loadImage("/barLogo.png"), x, 0, 0);

        // draw bottom line when it differs from the background
        if (statusColor != statusLineColor) {
          g.setColor(statusLineColor);
          g.drawLine(0, 14, screen.width, 14);
        }

        // paint the screen itself
        screen.paintDetail(g);

        // focusIndex is used as the y coordinate of a full-width line; -1 means no line is drawn.
        int fi = screen.focusIndex;
        if (fi != -1) {
          g.setColor(Skin.palette[28]);
          g.drawLine(0, fi, screen.width, fi);
        }

        if (Lightpilot.navigator != null)
          Lightpilot.navigator.tracker.paintIndicator(g, screen.width, Lightpilot.gps.hasFix);

        Widget w = screen.activeWidget;
        if (w != null) {
          int bx = w.x;
          int by = w.y;
          w.paint(g, bx, by);
        }
      }

      PopupDialog dialog = Lightpilot.popup;
      if (dialog != null) {
        // The popup is centred again on each paint, horizontally within the screen width and
        // vertically within the canvas height; a 200-pixel dialog on a 240-pixel screen gets x 20.
        dialog.setPosition((Lightpilot.currentScreen.width - dialog.width) / 2, (getHeight() - dialog.height) / 2);
        dialog.paintDetail(g);

        Widget w = dialog.activeWidget;
        if (w != null) {
          int bx = w.x;
          int by = w.y;
          w.paint(g, bx, by);
        }
      }
    } catch (Throwable t) {
      // Errors are logged instead of thrown, and the state below is still reset, so a failed paint
      // does not leave a repaint pending.
      Lightpilot.logError("paint", t);
    }

    repaintState = 0;
    lastPaintTime = System.currentTimeMillis();
  }

  /**
   * With a popup, only its enabled menu commands are added, and back is shown if the popup is
   * dismissable. Otherwise the screen gets settings unless its layoutMode is 15, GPS unless it is
   * 8, its own enabled menu commands, and back unless the mode is 0, 6 or 19. With neither, back
   * is hidden.
   */
  public void refreshCommands() {
    synchronized (lock) {
      BaseScreen screen = Lightpilot.currentScreen;

      Command com;

      // clear and remove all old commands
      for (int i = commands.size() - 1; i >= 0; --i) {
        com = (Command) commands.elementAt(i);
        removeCommand(com);
      }
      commands.removeAllElements();

      boolean showBackCommand = false;
      int menuState = screen != null && screen.menuUpdater.enabled ? 0 : 1;
      boolean showMainMenu = true;

      if (showMainMenu == true) {

        PopupDialog dialog = Lightpilot.popup;
        if (dialog != null) {

          showBackCommand = dialog.dismissable;

          if (dialog.menuCommands != null) {
            for (int i = 0; i < dialog.menuCommands.length; ++i) {
              Command2 com2 = dialog.menuCommands[i];
              if (com2 != null && com2.enabled == true) {
                commands.addElement(com2);
                addCommand(com2);
              }
            }
          }

        } else if (screen != null) {

          int screenType = screen.layoutMode;

          if (screenType != 15) {
            commands.addElement(settingsCommand);
            addCommand(settingsCommand);
          }
          if (screenType != 8) {
            commands.addElement(gpsCommand);
            addCommand(gpsCommand);
          }

          Command2 c2[] = screen.menuCommands;
          if (c2 != null) {
            for (int i = 0; i < c2.length; ++i) {
              Command2 com2 = c2[i];
              if (com2 != null && com2.enabled == true) {
                commands.addElement(com2);
                addCommand(com2);
              }
            }
          }
          showBackCommand = screenType != 0 && screenType != 6 && screenType != 19;
        }
      }

      // Back is only added or removed when the wanted visibility differs from the recorded one, so
      // it is never added twice.
      if (showBackCommand != backCommandAdded) {
        // add or hide the back command
        if (backCommandAdded == true)
          removeCommand(backCommand);
        else
          addCommand(backCommand);
        backCommandAdded = showBackCommand;
      }
    }
  }


  /**
   * Back commands send their Command2 id, or 0 for a plain Command, to the popup if one is shown,
   * otherwise to the screen. Exit sends 37 to screen 0. Other commands are matched by label, and
   * any other label is cast to Command2 and its id dispatched.
   */
  public void commandAction(Command c, Displayable d) {
    Lightpilot.userActivity();

    BaseScreen canvas = Lightpilot.currentScreen;
    PopupDialog dialog = Lightpilot.popup;
    try {
      if (c.getCommandType() == Command.BACK) {
        short id = 0;
        if (c instanceof Command2)
          id = ((Command2) c).id;

        if (dialog != null)
          dialog.handleAction(id);
        else
          canvas.handleAction(id);

      } else if (c.getCommandType() == Command.EXIT) {
        Lightpilot.getScreen(0).handleAction((short) 37);
      } else {
        String name = c.getLabel();

        // Matching is by label text, so these strings must equal the labels given in the
        // constructor.
        if (name.equals("GPS-tiedot") == true) {
          Lightpilot.showScreen(8, false);

        } else if (name.equals("Yönäkymä") == true) {
          Skin.toggleNightMode();

          // Forces state 1 so the whole screen is repainted in the new colours.
          setLoading(false);

        } else if (name.equals("Asetukset") == true) {
          Lightpilot.showScreen(15, false);
        } else
          dispatchAction(((Command2) c).id);

      }
    } catch (Throwable t) {
      Lightpilot.logError("commandAction", t);
    }
  }

  /**
   * Negative key codes are mapped through getGameAction; zero and positive codes are returned
   * unchanged.
   */
  private int toGameAction(int keyCode) {
    if (keyCode < 0)
      return getGameAction(keyCode);
    else
      return keyCode;
  }

  public void keyPressed(int keyCode) {
    try {

      Lightpilot.userActivity();

      int action = toGameAction(keyCode);

      // The key is recorded and keyState reset under the instance's monitor, then notify wakes one
      // thread waiting on it.
      synchronized (Lightpilot.instance) {
        Lightpilot.keyState = 0;
        Lightpilot.currentKey = action;

        // released in keyReleased()

        // wake up the thread waiting on the instance
        Lightpilot.instance.notify();
      }

    } catch (Throwable t) {
      Lightpilot.logError("keyPressed", t);
    }
  }


  public void keyReleased(int keyCode) {
    Lightpilot lp_1 = Lightpilot.instance;
    int action = toGameAction(keyCode);

    synchronized (lp_1) {
      // Only clears the key if it is still the recorded one, so releasing an older key after
      // pressing a newer one keeps the newer key.
      if (Lightpilot.currentKey == action)
        Lightpilot.currentKey = -1;
    }
  }

  public void dispatchAction(short id) {
    BaseScreen screen = Lightpilot.currentScreen;

    // A shown popup takes the action instead of the screen.
    if (Lightpilot.popup != null)
      Lightpilot.popup.handleAction(id);
    else
      screen.handleAction(id);
  }


  public void showNotify() {
    super.showNotify();
    // Message 73 is posted at once and again after 3000 ms, the delayed one targeting screen 0.
    Lightpilot.background.post((short) 73);

    // post the same message again after 3 seconds
    Lightpilot.background.postDelayed(3000L, (short) 73, Lightpilot.getScreen(0));
  }

}
