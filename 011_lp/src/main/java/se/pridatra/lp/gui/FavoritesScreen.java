/*
 * Gathers items delivered one at a time through setItem into a list and, on confirm, stores the
 * selected one as the session selection. onTick clears the list and opens an alert given this
 * screen and action 18, which handleEvent answers by starting a request when logged in. Confirm
 * shows a progress form and schedules action 30, which closes any open dialog and leaves the
 * screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ListWidget;

public class FavoritesScreen extends TitleBarScreen {

  // Widgets
  private ListWidget listField = null;

  public FavoritesScreen(Display parent) {
    super(parent, 2, 16);

    listField = ListWidget.create(this);
    addWidget(listField);
    
    setTitle(Strings.table[29]);
  }

  public void onTick(int ticks) {
    // A non-null session selection picks the first of the two title strings; no selection picks
    // the second.
    boolean authenticated = Lightpilot.session.getSelection() != null;

    title = authenticated ? Strings.table[194] :
        Strings.table[193];

    // Every tick empties the list, so entries added through setItem before it are dropped.
    listField.reset();

    Lightpilot.showDialog(new AlertDialog(title,
        UiUtil.formatMessage1(384, Strings.table[2]),
        Strings.table[2],
        Strings.table[147],
        this, (short) 18, (short) 0, (short) 0,
        null));
  }

  public boolean isDirty() {

    // The list runs from one pixel below leftPad to above rightPad; with height 200 and both pads
    // 3, top is 4 and the last argument is 200 - 3 - 4 - 1 = 192.
    int dh = getInnerHeight();
    int top = leftPad + 1;
    int bottom = height - rightPad - top - 1;

    listField.setBounds(0, top, dh, bottom);

    return true;
  }

  public Vector collectMenuItems() {
    Vector items = new Vector();
    items.addElement(new MenuCommand(Strings.table[158], (short) 1));
    return items;
  }

  public void setItem(Object item, boolean selected) {

    boolean showEmptyAlert = Lightpilot.getMode() == 16;

    if (item != null) {
      if (item.toString() != null) {
        if (listField.getItemCount() == 0)
          setTitle(Strings.table[579]);
        listField.addItem(item);
        int ni = listField.getItemCount();
        // The first entry is always selected so the list never shows without a selection; later
        // entries take the selection only when flagged.
        if (selected || ni == 1)
          listField.setSelectedIndex(ni - 1);
        refresh(false);
      }
    }
    else {
      // A null item ends delivery: in mode 16 an empty list shows an alert and goes back, while a
      // filled one only closes the dialog.
      if (listField.getItemCount() == 0) {
        if (showEmptyAlert) {
          Lightpilot.showAlert(Strings.table[3],
              Strings.table[580],
              null);
          Lightpilot.goBack();
        }
      }
      else if (showEmptyAlert)
        Lightpilot.closeDialog();
    }
  }

  public void handleEvent(short action, Object source) {
    switch (action) {

      case 0:
        Lightpilot.goBack();
        break;

      case 1:
      case 22:
        Lightpilot.showDialog(new ProgressForm(Strings.table[193], null, false, (short) -1, null));
        // The queue posts action 30 back to this screen after 5000 ms, and case 30 then removes
        // the progress form.
        Lightpilot.eventQueue.schedule(5000L, (short) 30, this);
        Object selected = listField.getSelectedItem();
        Lightpilot.session.setSelection(selected);
        break;

      case 18:
        if (Lightpilot.session.isLoggedIn()) {
          Lightpilot.startRequest(Strings.table[255],
              (Connection) null);

          Lightpilot.setTab(0, 1);
          refresh(false);
        }
        break;

      case 30:
        if (Lightpilot.isDialogOpen())
          Lightpilot.closeDialog();
        Lightpilot.goBack();
        break;

      default:
        break;
    }
  }

}
