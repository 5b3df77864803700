/*
 * Lets the user choose an entry from Country.getSelected() and stores its code in
 * Settings.language. onShow rebuilds the list every time the screen is shown. It preselects the
 * entry whose code matches the current setting and takes the title from that entry's featured
 * flag. Choosing an entry saves settings and goes back, while command 27 opens screen 16.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.PopupList;

public class StationListScreen extends Page {
  private PopupList list;

  public StationListScreen(MainCanvas canvas) {
    super(canvas, 3, 2);
    menuItems = new ActionCommand[2];
    menuItems[0] = ActionCommand.create("Välj",    (short) 22,   1);
    menuItems[1] = ActionCommand.create("Anpassa", (short) 27, 2);

    list = new PopupList(this, false);
    addItem(list);
    setFocus(0);
  }

  public void layout() {
    int listY = 14;
    list.setBounds(0, listY, width, height - listY - 1);
  }

  public void onShow() {
    list.clear();
    boolean regional = false;

    Vector countries = Country.getSelected();
    for (int i = 0; i < countries.size(); i++) {
      Country country = (Country) countries.elementAt(i);
      list.addItem(country);
      if (country.code.equals(Settings.language)) {
        // If several entries had the same code, the last one would set the selection and the
        // title.
        list.setSelectedIndex(i);
        regional = country.featured;
      }
    }
    // When no entry matches the setting, the first entry is selected. An empty list keeps -1.
    if (list.getSelectedIndex() == -1 && list.getCount() > 0) list.setSelectedIndex(0);
    title = regional ? "Ändra delstat" : "Ändra land";
  }

  public void onCode(short cmdID) {
    switch (cmdID) {
      case 0:
        Lightpilot.goBack();
        break;
      case 1: case 22: {
        Settings.language = ((Country) list.getSelectedItem()).code;
        Lightpilot.saveSettings();
        Lightpilot.goBack();
        break;
      }
      case 27:
        Lightpilot.switchScreen(16, false);
        break;
    }
  }

  public boolean handleKey(int keyCode, boolean repeat) {
    // 48 to 57 are the key codes for digits 0 to 9. They jump within the list and return false
    // without reaching the superclass focus handling.
    if (keyCode >= 48 && keyCode <= 57) {
      list.jumpToDigit(keyCode);
      return false;
    }
    return super.handleKey(keyCode, repeat);
  }
}
