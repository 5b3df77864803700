package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.PopupList;

public class StationListScreen extends BaseScreen {
  private PopupList list;

  public StationListScreen(MapCanvas canvas) {
    super(canvas, 3, 2);
    actions = new MenuCommand[2];
    actions[0] = MenuCommand.create("Välj",    (short) 22,   1);
    actions[1] = MenuCommand.create("Anpassa", (short) 27, 2);

    list = new PopupList(this, false);
    addWidget(list);
    setFocus(0);
  }

  public void layout() {
    int listY = 14;
    // The list starts 14 px down and leaves 1 px free at the bottom.
    list.setBounds(0, listY, width, height - listY - 1);
  }

  public void onShow() {
    list.clear();
    boolean regional = false;

    Vector countries = Country.getSelected();
    for (int i = 0; i < countries.size(); i++) {
      Country country = (Country) countries.elementAt(i);
      list.addItem(country);
      // Preselects the country whose code matches the current language. Its hidden flag chooses
      // the title.
      if (country.code.equals(Settings.langCode)) {
        list.setSelectedIndex(i);
        regional = country.hidden;
      }
    }
    // Falls back to the first entry when no country matches.
    if (list.getSelectedIndex() == -1 && list.getCount() > 0) list.setSelectedIndex(0);
    title = regional ? "Ändra delstat" : "Ändra land";
  }

  public void handleCommand(short cmdID) {
    switch (cmdID) {
      case 0:
        Lightpilot.goBack();
        break;
      case 1: case 22: {
        // Commands 1 and 22 both store the selected code, save the settings and go back.
        Settings.langCode = ((Country) list.getSelectedItem()).code;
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
    // Digit keys jump within the list and return false instead of reaching the base handler.
    if (keyCode >= 48 && keyCode <= 57) {
      list.jumpToDigit(keyCode);
      return false;
    }
    return super.handleKey(keyCode, repeat);
  }
}
