package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The owner must be a Displayable; its size sets the screen width and view height.
 */
public abstract class BaseScreen extends ItemListScreen {
  public int margin = 0;
  public boolean active = true;
  public Navigator owner = null;
  public int index = -1;

  /**
   * Create a new content.
   *
   * @param owner owner
   * @param screenId id
   * @param margin margin
   */
  protected BaseScreen(Navigator owner, int screenId, int margin) {
    super(screenId);
    this.owner = owner;
    width = ((Displayable)owner).getWidth();
    viewHeight = ((Displayable)owner).getHeight();
    title = "RouteMaat";
    this.margin = margin;
  }

  /**
   * Lays out all items.
   */
  public abstract void layout();

  public void onShow() {}

  public void onHide() {}

  /**
   * Paints content header.
   *
   * @param g graphics
   * @param h header height
   */
  protected void drawHeader(Graphics g, int h) {
    // fill it
    g.setColor(se.pridatra.lp.Colors.palette[121]);
    // Fills from y 26 down to the bottom line at h-1, so h must be above 26 for anything to show.
    g.fillRect(0, 26, width, h-26);
    // draw bottom line
    g.setColor(se.pridatra.lp.Colors.palette[123]);
    g.drawLine(0, h-1, width, h-1);
    // set text color
    g.setColor(se.pridatra.lp.Colors.palette[3]);
  }
}
