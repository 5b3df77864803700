/*
 * Framed field showing one value, in two modes. In multi mode (three-argument constructor), fire
 * opens the ListBox as the owner's overlay. The popup calls back onCode with 1, which copies the
 * selected item into value, closes the overlay and sends closeAction to the owner. In the other
 * mode, fire or a digit key opens Lightpilot.showTextInput with this widget as handler, and right
 * opens the list. onCommand stores the string it receives as the value.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.NavigationUtils;

public class SelectBox extends Widget implements ActionHandler {

  protected Object value = "";
  public String title = null;
  protected boolean showTitle = false;
  public String hint = null;
  public ListBox list = null;
  /**
   * Code sent to the owner after a list choice is committed.
   */
  private short closeAction = 1;
  protected boolean multi = false;
  protected int constraints = CAPS_WORD;

  public static int CAPS_WORD      = 0x100000;
  public static int CAPS_SENTENCE  = 0x200000;
  public static int MODE_COMPACT   = 0x080000;

  public static int NUMERIC         = 2;
  public static int PHONE_NUMBER    = 3;


  public SelectBox(ListScreen owner, String title, boolean showTitle) {
    super(owner);
    this.title = title;
    this.multi = true;
    this.showTitle = showTitle;
  }


  /**
   * The box returned is a TextInputWidget built with the given input constraints.
   */
  public static SelectBox create(ListScreen owner, String title, boolean showTitle, int constraints) {
    SelectBox box = null;

    box = new TextInputWidget(owner, title, showTitle, constraints);
    if (box == null) {
      box = new SelectBox(owner, title, showTitle, constraints);
    }

    return box;
  }


  public SelectBox(ListScreen owner, String title, boolean showTitle, int constraints) {
    super(owner);
    this.title = title;
    this.multi = false;
    this.showTitle = showTitle;
    this.constraints = constraints;
  }


  /**
   * Creates the popup on first use and makes this widget its child, so fire in the popup comes
   * back here. A given index also sets value; -1 selects row 0 but keeps the old value.
   */
  public void setItems(Vector items, int selectedIndex, short action) {
    if (list == null) {
      list = new ListBox(owner);
      list.setChild(this);
    }

    closeAction = action;
    list.setItems(items);
    if (selectedIndex != -1) {
      list.setSelectedIndex(selectedIndex);
      // An empty list selects nothing; value then keeps its previous content too.
      if (list.getSelectedItem() != null)
        value = list.getSelectedItem();
    } else {
      list.setSelectedIndex(0);
    }
  }

  public void setItemsSearchable(Vector items, int selectedIndex, short action, boolean searchable) {
    setItems(items, selectedIndex, action);
    // The list exists here because setItems has just created it if needed.
    list.typeAhead = searchable;
  }


  public int getItemCount() {
    return (list == null) ? 0 : list.getCount();
  }


  /**
   * Sets both the list selection and value, so paint shows the item at once.
   */
  public void selectItem(int index) {
    Object item = list.getItem(index);
    list.setSelectedIndex(index);
    value = item;
  }


  public void paint(Graphics g, int x, int y) {
    int clipWidth = width - 2;
    // A multi box with at most one choice gets a flat grey fill, since fire will not open it.
    g.setColor((multi && (list == null || list.getCount() <= 1)) ? 0xcccccc : Skin.palette[33]);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    g.setColor(Skin.palette[(active ? 55 : 54)]);
    g.drawRect(x, y, width - 1, height - 1);
    if (active) {
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }
    g.setColor(Skin.palette[34]);

    int ix = x + 4;
    int iy = y + 4;
    // The value text is clipped 2 pixels short of the right edge; the clip is reset afterwards so
    // the title above and the hint below can be drawn.
    g.setClip(x, y, clipWidth, height);
    String s = value.toString();
    if (s == null) {
      s = "";
    }

    TextPainter style;
    // In multi mode, those two bracketed values use the scroll font instead of the title font.
    if (multi && (s.equals("<Alla>") || s.equals("<Ingen>"))) {
      style = ListScreen.scrollMetrics;
    } else {
      style = ListScreen.titleStyle;
    }

    style.drawText(g, s, ix, iy);

    Displayable view = Lightpilot.currentCanvas();
    g.setClip(0, 0, view.getWidth(), view.getHeight());
    // The arrow appears only with more than one item: down in multi mode, sideways otherwise.
    if (list != null && list.getCount() > (multi ? 1 : 1)) {
      ix = x + width - 4;
      iy = y + height / 2;
      g.drawImage(Skin.loadIcon(multi ? "arrowDown" : "arrowSide"), ix, iy, Graphics.RIGHT | Graphics.VCENTER);
    }

    if (showTitle) {
      g.setColor(Skin.palette[3]);
      // The title sits one scroll-font line above the box, 3 pixels to the left.
      iy = y - ListScreen.scrollMetrics.lineHeight + 1;
      ListScreen.scrollMetrics.drawText(g, title, x - 3, iy);
    }

    if (hint != null) {
      g.setColor(Skin.palette[3]);
      ListScreen.selectedStyle.drawText(g, hint, x, y + height + 2);
    }
  }


  public void setValue(String value) {
    this.value = value;
  }


  public void onCommand(short code, String value) {
    this.value = value;
  }


  public Object getValue() {
    return value;
  }

  public String getText() {
    return value.toString();
  }


  public int getSelectedIndex() {
    return (list != null) ? list.getSelectedIndex() : 0;
  }


  /**
   * Places the popup at the widget's screen position, adjusted by the owner's scroll and any
   * dialog origin. If the list is too tall, it moves up to end at the bottom of the view, or fills
   * the whole height with a scrollbar when taller than the view. If it is too narrow, it widens to
   * its preferred width, shifting left or filling the width when needed. Example: view height 200,
   * y 150 and list height 80 give y 120.
   */
  protected void openList() {

    ListScreen view = Lightpilot.currentView;
    int viewWidth = view.width;
    int viewHeight = view.height;
    int x = posX;
    int y = posY - owner.scrollOffset;
    int boxWidth = width;
    int boxHeight = list.getPreferredHeight();
    boolean needScrollbar = false;

    if (owner instanceof DialogScreen) {
      DialogScreen dialog = (DialogScreen) owner;
      x += dialog.originX;
      y += dialog.originY;
    }

    if (boxHeight > viewHeight - y) {
      if (boxHeight > viewHeight) {
        needScrollbar = true;
        y = 0;
        boxHeight = viewHeight;
      } else {
        y = viewHeight - boxHeight;
      }
    }

    int preferredWidth = list.getPreferredWidth(needScrollbar);
    if (preferredWidth > boxWidth) {
      if (preferredWidth > viewWidth - x) {
        if (preferredWidth > viewWidth) {
          x = 0;
          boxWidth = viewWidth;
        } else {
          boxWidth = preferredWidth;
          x = viewWidth - preferredWidth;
        }
      } else {
        boxWidth = preferredWidth;
      }
    }

    list.setBounds(x, y, boxWidth, boxHeight);

    // The selection follows the current value; if that leaves nothing selected, row 0 is used.
    if (value != null) {
      list.selectItem(value);
    } else {
      list.setSelectedIndex(list.getSelectedIndex());
    }

    if (list.getSelectedIndex() == -1) {
      list.setSelectedIndex(0);
    }

    // Setting the owner's overlay shows the list; onCode clears it again.
    owner.overlay = list;
    owner.updateDisplay(false);
  }


  public boolean keyPressed(int key, boolean repeat) {
    String shortcut = NavigationUtils.digitPrefix(key);

    if (key == Canvas.FIRE) {
      if (multi) {
        if (list.getCount() > 1) {
          openList();
        }
      } else {
        // The text input allows 160 characters beyond the current text.
        Lightpilot.showTextInput(this, (short) 0, title, constraints, getText().length() + 160, "Ok", null, getText());
      }
      return true;
// No dropdown box is shown for list widgets with only one item
    } else if (key == Canvas.RIGHT && list != null && list.getCount() > 1 && !multi) {
      openList();
      return true;
    } else if (!multi && shortcut != null) {
      owner.overlay = null;
      Lightpilot.showTextInput(this, (short) 0, title, constraints, getText().length() + 160, "Ok", null, getText() + shortcut);
      return true;
    } else if (key == 268435206 && !multi) {
      setValue("");
      owner.updateDisplay(false);
      return true;
    }

    return false;
  }


  /**
   * Code 1 is what ListBox sends on fire. The overlay is removed before the owner gets
   * closeAction, so the owner sees the new value with no list open.
   */
  public void onCode(short code) {
    if (code == 1)  {
      value = list.getSelectedItem();
      owner.overlay = null;
      owner.updateDisplay(false);
      NavigationUtils.repaintAsync(Lightpilot.currentCanvas());
      owner.onCode(closeAction);
    }
  }


  /**
   * Lets the owner commit an open popup as if fire were pressed; returns false when the list is
   * not the current overlay.
   */
  public boolean commitSelection() {
    if (list != null && owner.overlay == list) {
      onCode((short) 1);
      return true;
    }

    return false;
  }

  public boolean isVisible() {
    // A multi box with fewer than two items reports itself invisible.
    return visible && (!multi || (list != null && list.getCount() >= 2));
  }

  public boolean isMulti() {
    return multi;
  }

}
