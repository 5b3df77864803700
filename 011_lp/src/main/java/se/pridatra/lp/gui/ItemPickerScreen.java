/*
 * Lists places, route entries or search options and acts on the selected one according to
 * gradientMode. setItemList, setSearchRequest and setRouteList each reset the list and refill it,
 * while the item and source fields keep the object the entries came from for menus, titles and
 * later events. In type 9, prev/next buttons request another page of a SearchRequest with this
 * screen as callback, and onCallback reloads the list from the returned request and closes the
 * dialog. isDirty lays out the list and shows the buttons only when there is a page to move to.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ProgressBar;
import se.pridatra.lp.util.RouteList;
import se.pridatra.lp.util.SearchOption;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.ListWidget;

/**
 * Panel for displaying and selecting one place out of several.
 */
public class ItemPickerScreen extends TitleBarScreen {

  // Data
  private ItemList item = null;
  /**
   * Filled by setRouteList; supplies the title when item is null and the selected route in action
   * 3.
   */
  private RouteList source = null;
  private ListWidget listField = null;
  private LabelItem prevButton = null;
  private LabelItem nextButton = null;
  /**
   * Receives the picked place in mode 10 when it is a SearchScreen2 or SearchScreen; with any
   * other value the pick is dropped and the screen still goes back.
   */
  private TitleBarScreen owner = null;

  public ItemPickerScreen(Display parent, int type) {
    super(parent, 4, type);

    if (type == 18) {
      // Only the starting step; paint replaces scrollStep with the focused widget's spacing on
      // every paint.
      scrollStep = 2;
      setLeftLabel(Strings.table[137]);
    }
    else {
      scrollStep = 1;
      setCommands(Strings.table[137], (short) 0, Strings.table[143], (short) 66);
    }

    setWrap(true);

    if (type == 26 || type == 27) {
      // Types 26 and 27 get fixed titles instead of string-table entries.
      title = type == 26 ? "S\u00e9lectionnez une th\u00e9matique" : "S\u00e9lectionnez une activit\u00e9";
    }

    listField = ListWidget.create(this);
    addWidget(listField);

    // Only type 9 gets page buttons, so a null prevButton elsewhere means the screen has no
    // paging.
    if (type == 9) {
      // The "[1]" and "[3]" hints match keys 49 and 51, which handleKeyPress maps to the two
      // buttons; compact labels drop the hints.
      prevButton = new LabelItem(this,
          (ListScreen.compactLabels ? "" : "[1] ") + Strings.table[218],
          (short) 117);
      nextButton = new LabelItem(this, 
          Strings.table[217] + (ListScreen.compactLabels ? "" : " [3]"),
          (short) 118);

      addWidget(prevButton);
      addWidget(nextButton);
    }
  }

  public void onTick(int ticks) {
    // The busy indicator starts only on the first tick.
    if (ticks == 1) {
      startBusy(500);
    }
  }

  public boolean isDirty() {

    int dw = getInnerHeight();
    int top = leftPad + 1;
    int bottom = height - top - 1 - rightPad;
    // The button row sits gapWidth + 4 pixels above the bottom padding.
    int buttonTop = height - rightPad - ListScreen.gapWidth - 4;

    // Cleared on every layout so the border reappears only when page buttons are shown.
    listField.bottomBorder = false;

    if (prevButton != null) {
      prevButton.visible = false;
      nextButton.visible = false;

      if (item instanceof SearchRequest) {
        SearchRequest sr = (SearchRequest)item;
        int page = sr.pageIndex;
        int numberOfPages = sr.pageCount;

        // Pages count from 1: on page 1 of 3 only next shows, on page 3 of 3 only prev.
        prevButton.visible = page > 1;
        nextButton.visible = numberOfPages > page;

        if (prevButton.visible || nextButton.visible) {
          // With dw 240 each button is 112 wide, prev at x 4 and next at x 124, leaving 4 px at
          // each edge and 8 px between them.
          int buttonWidth = (dw - 8*2) / 2;
          prevButton.setBounds(4, buttonTop, buttonWidth, ListScreen.gapWidth);
          nextButton.setBounds(dw - 4 - buttonWidth, buttonTop, buttonWidth, ListScreen.gapWidth);

          // Shorten the list.
          bottom -= 8 + ListScreen.gapWidth;
          // bottomBorder was cleared above, so this always runs when buttons show, shortening the
          // list by 8 + gapWidth + 1 in total.
          if (!listField.bottomBorder) {
            listField.bottomBorder = true;
            bottom--;
          }
        }
      }
    }

    listField.setBounds(0, top, dw, bottom);

    return true;
  }

  private void updateTitle() {
    String title = null;
    // A non-null item wins over source; with neither set the title becomes null.
    if (item != null)
      title = item.toString();
    else if (source != null)
      title = source.toString();
    setTitle(title);
  }
  
  public void setItemList(ItemList list, int mode) {
    // The mode is kept as the argument that handleEvent later passes to performAction.
    setArgument(mode);
    item = list;
    updateTitle();
    listField.reset();

    // Type-ahead search is offered only for sort order 0 and starts matching from index 1.
    listField.typeAhead = list.sortOrder == 0;
    listField.firstSearchIndex = 1;

    int selectedItemIndex = 0;
    
    for (int i = 0; i < list.size(); i++) {
      Place place = list.getItem(i);
      listField.addItem(place);
      
      // Matched by identity; if no entry is the list's selectedItem, index 0 is selected, and with
      // repeats the last match wins.
      if (list.selectedItem == place) {
        selectedItemIndex = i;
      }
    }
    
    listField.setSelectedIndex(selectedItemIndex);
    // Re-laying out updates the page buttons for the new list's page index.
    isDirty();
  }
  
  /**
   * A special handler for SearchRequest, we want to show the available
   * options in the list field but still keep a reference to the original request.
   */
  public void setSearchRequest(SearchRequest request) {
    // item keeps the request for paging and menus while the list shows only its options.
    item = request;
    
    SearchOption[] options = request.options;
    
    listField.reset();
    
    for (int i = 0; i < options.length; i++) {
      listField.addItem(options[i]);
    }
    
    listField.setSelectedIndex(0);
    
    title = request.title;

    // Only in mode 12 with a title is the title also drawn onto the parent display.
    if (Lightpilot.getMode() == 12 && title != null) {
      UiUtil.drawNothingWithText(parent, title);
    }
  }

  public void setRouteList(RouteList list) {
    source = list;
    updateTitle();
    listField.reset();

    for (int i = 0; i < list.size(); i++) {
      listField.addItem(list.getItem(i));
    }

    listField.setSelectedIndex(0);
    isDirty();
  }

  public void paint(Graphics g) {
    scrollStep = getFocused().getSpacing();
    super.paint(g);
  }

  public Vector collectMenuItems() {
    Vector items = new Vector();
    // Only mode 9 adds entries; every other mode returns an empty vector.
    if (gradientMode == 9) {
      Place p = (Place)listField.getSelectedItem();
      // p is used only when canSave() holds, for the save and navigate entries.
      boolean isMyCoord = canSave();
      if (item != null && item.getSource() != null)
        items.addElement(new MenuCommand(Strings.table[128], (short) 3));
      if (isMyCoord) {
        p.addSaveItems(items);
        p.addNavigateItem(items);
      }
      
      boolean allow = true;
      // A search request can turn off the extra menu entries added by UiUtil.
      if (item instanceof SearchRequest)
        allow = ((SearchRequest)item).allowMenu;
      if (allow)
        UiUtil.addMenuItems(items, item.sortOrder);
    }
    else if (gradientMode == 12 ||
             gradientMode == 10 ||
             gradientMode == 26 ||
             gradientMode == 27) {
    }
    else if (gradientMode == 18) {
    }
    return items;
  }

  private Place selectedItem() {
    Object selected = listField.getSelectedItem();
    return selected instanceof Place ? (Place)selected : null;
  }

  public void handleEvent(short action, Object source) {

    // Null when the selection is not a Place, as with search options.
    Place p = selectedItem();

    switch (action) {

      // BACK
      case 0:
        Lightpilot.goBack();
        break;

      case 1:
      case 22:
      {
        // When the list is not focused, confirm becomes key 8 for the focused widget, such as a
        // page button.
        if (getFocused() == listField) {
          if (gradientMode == 9) {
            if (p != null)
              p.performAction(gradientMode, getArgument(), false, null);
          }
          else if (gradientMode == 12) {
            SearchRequest sr = (SearchRequest)item;
            SearchOption opt = (SearchOption)listField.getSelectedItem();
            
            // A new request is built from the original and the chosen option's label, with screen
            // 11 as its callback.
            Connection conn = Connection.create(new SearchRequest(sr, opt.label), 0, Lightpilot.getScreen(11));
            Lightpilot.startRequest(Strings.table[244], conn);
          }
          else if (gradientMode == 10) {
            if (owner instanceof SearchScreen2) {
              ((SearchScreen2)owner).showItem(p);
            }
            else if (owner instanceof SearchScreen) {
              ((SearchScreen)owner).applyResult(p);
            }
            // The screen goes back even when owner is neither search screen.
            Lightpilot.goBack();
          }
          else if (gradientMode == 26 || gradientMode == 27) {
          }
          else {
            // Other modes hand the selected entry to the notifier as a ProgressBar.
            notifier.post((ProgressBar)listField.getSelectedItem(), false);
          }
        }
        else
          handleKeyPress(8, false);
        break;
      }

      case 3:
        if (gradientMode == 9) {
          if (item.getSource() != null) {
            ((RouteScreen2)Lightpilot.getScreen(3)).setRoute(item);
          }
        }
        else {
          ((RouteScreen2)Lightpilot.getScreen(3)).setStep(
              this.source.getSelectedRoute(), null);
        }
        break;
        
      case 8:
      case 13:
      case 148:
      case 179:
        if (p != null)
          p.doCommand(action, null);
        break;

      case 34:
      case 35:
        // Action 34 sets unit system 1 and 35 sets 0; the value is saved, used as the item's sort
        // order, and setItemList rebuilds the entries in that order under the same mode.
        Settings.unitSystem = action == 34 ? 1 : 0;
        Lightpilot.saveSettings();
        item.setSortOrder(Settings.unitSystem);
        listField.typeAhead = item.sortOrder == 0;
        setItemList(item, getArgument());
        updateTitle();
        refresh(false);
        break;

      case 39:
        break;

      case 117:
      case 118:
      {
        SearchRequest sr = (SearchRequest)item;
        // From pageIndex 2, action 118 requests page 3 and 117 requests page 1; the reply comes
        // back through onCallback.
        int newPage = sr.pageIndex;
        if (action == 118)
          newPage++;
        else
          newPage--;

        Connection conn = Connection.create(sr, newPage, this);
        Lightpilot.startRequest(Strings.table[244], conn);
      }
      break;

      default:
        super.handleEvent(action, source);
        break;
    }
  }

  public boolean handleKeyPress(int key, boolean longPress) {

    int keyIndex = key;
    
    // The mapping applies only without a popup; values 5 and 2 become 51 and 49, so they page the
    // same as keys 3 and 1.
    if (popup == null) {
      keyIndex = UiUtil.identity(key);
      if (key == 5)
        keyIndex = 51;
      else if (key == 2)
        keyIndex = 49;
    }
    
    // A handled page key returns false rather than passing to the superclass.
    if (!longPress && keyIndex == 51 && nextButton != null && nextButton.visible) {
      handleEvent((short) 118, null);
      return false;
    }
    else if (!longPress && keyIndex == 49 && prevButton != null && prevButton.visible) {
      handleEvent((short) 117, null);
      return false;
    }
    else if (!longPress && key == 268435207) {
      Place p = selectedItem();
      if (p != null && p.phoneNumbers != null)
        p.doCommand((short) 142, null);
      return false;
    }
    
    return super.handleKeyPress(key, longPress);
  }

  public void onCallback(Connection conn, int action, Object source) {
    // The reply is loaded with the current argument, so the mode is kept across pages.
    SearchRequest sr = (SearchRequest)source;
    setItemList(sr, getArgument());
    Lightpilot.closeDialog();
  }
}
