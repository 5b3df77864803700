/*
 * Base for elements placed on a WidgetScreen: layout code sets position and size through
 * setBounds, and the screen calls paint with absolute coordinates. Focus, key and command calls
 * arrive through overridable hooks whose defaults do nothing or decline.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.PopupScreen;
import se.pridatra.lp.gui.WidgetScreen;

public abstract class Widget {

  protected WidgetScreen display = null;
  protected boolean focused = false;
  public boolean active = false;
  public boolean visible = true;

  public int posX, posY;
  public int width, height;

  public Widget(WidgetScreen display) {
    this.display = display;
  }

  public void setBounds(int x, int y, int width, int height) {
    this.posX = x;
    this.posY = y;
    this.width = width;
    this.height = height;
  }

  public abstract void paint(Graphics g, int absX, int absY);

  public int getPreferredWidth() {
    return 8;
  }

  public int getPreferredHeight() {
    return 8;
  }

  /**
   * Default span of 2; MenuList overrides it from its selection.
   */
  public int getSpan() {
    return 2;
  }

  public void focusGained(int dir) {
    focused = true;
  }

  public void focusLost() {
    focused = false;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean handleKey(int key, boolean firstPress) {
    // Returning false means the key was not consumed.
    return false;
  }

  public void handleCommand(short cmd, Object userData) {
  }

  public void requestRepaint() {
    // Asks the display to refresh, passing whether it is a PopupScreen.
    display.refreshDisplay(display instanceof PopupScreen);
  }
}
