/*
 * Edits speed alert settings: a checkbox tied to Settings.speedCameraWarning plus optional speed
 * and unit dropdowns. onShow loads the fields from Settings, paint both lays them out and draws
 * labels and a hint while computing contentHeight, and back or action 8 saves only when hasChanges
 * finds a difference before popping history. When speedField is null, only the checkbox and hint
 * are laid out.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.SelectBox;

/**
 * Panel for the speed alert settings.
 */
public class SpeedAlertScreen extends Page {

  private SelectBox speedField;
  private SelectBox unitField;

  private CheckBox enableField;

  /**
   * Returns true, so SettingsScreen always adds the speed alert entry.
   */
  public static boolean isSpeedAlertSupported() {
    return true;
  }

  public SpeedAlertScreen(MainCanvas parent) {
    super(parent, 11, 33);

    scrolling = true;

    // Width 16 px under the screen width, matching innerWidth in paint.
    enableField = new CheckBox(this, StringTable.strings[521], true, width - 16);
    addItem(enableField);

    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create(StringTable.strings[160], (short) 22, 1);
    title = StringTable.strings[507];
  }

  public void onShow() {

    if (enableField != null) {
      // Every show reloads the fields from Settings, so edits left unsaved are overwritten.
      enableField.setChecked(Settings.speedCameraWarning);
    }

    if (speedField != null) {
      speedField.selectItem(Settings.speedValue);
      unitField.selectItem(Settings.unitValue);
    }
  }

  public void layout() {
  }
  
  public boolean handleKey(int key, boolean longPress) {
    switch(key) {
      default:
        return super.handleKey(key, longPress);
    }
  }

  private boolean hasChanges() {
    boolean changed = false;

    if (enableField != null) {
      changed |= Settings.speedCameraWarning != enableField.isChecked();
    }

    if (speedField != null) {
      changed |= Settings.speedValue != speedField.getSelectedIndex();
      // The unit only counts while visible, which paint sets when the speed index is not 0.
      if (unitField.visible)
        changed |= Settings.unitValue != unitField.getSelectedIndex();
    }
    
    return changed;
  }

  public void onCode(short action) {
    switch (action) {

      case 0:
      case 8:
        // The first back only closes an open overlay; a second is needed to leave.
        if (overlay != null) {
          overlay = null;
          updateDisplay(false);
          return;
        }
        if (hasChanges()) {
          // Set fields
          if (enableField != null)
            Settings.speedCameraWarning = enableField.isChecked();
          // Saving happens only when a field differs from Settings.
          Lightpilot.saveSettings();
        }

        Lightpilot.popHistory();
        break;
      
      case 22:
        dispatchKey(8, false);
        break;

      default:
        break;
    }
  }

  public void paint(Graphics g) {

    int bg = Skin.palette[3];
    g.setColor(bg);

    int dw = width;

    int pad = 8;
    // Content starts at 34 px: 26 px above it plus the 8 px pad.
    int top = 26 + pad;
    int innerWidth = dw - pad*2;

    // Speed.
    if (speedField != null) {

      // Draw label.
      ListScreen.titleStyle.drawText(g, "Speed alert:", pad/2, top - scrollOffset);
      // Labels are drawn shifted by scrollOffset, while widget bounds stay in content coordinates.
      top += pad/2 + ListScreen.titleStyle.lineHeight + ListScreen.defaultStyle.lineHeight;

      // Draw speed dropdown.
      speedField.visible = true;
      speedField.setBounds(pad, top, innerWidth, ListScreen.lineHeight);
      top += ListScreen.lineHeight + pad/2;

      // Draw unit dropdown.
      if (speedField.getSelectedIndex() != 0) {
        unitField.visible = true;
        top += ListScreen.defaultStyle.lineHeight + pad/2 + 3;
        unitField.setBounds(pad, top, innerWidth, ListScreen.lineHeight);
        top += ListScreen.lineHeight + pad/2;
      }
      else {
        unitField.visible = false;
      }

      // Draw text.
      if (enableField != null) {
        top += pad/2;
        ListScreen.titleStyle.drawText(g, StringTable.strings[521] + ":", pad/2, top - scrollOffset);
        top += ListScreen.titleStyle.lineHeight + pad/2;
      }
    }

    // Activate alert checkbox.
    if (enableField != null) {
      enableField.setBounds(pad, top, innerWidth, enableField.height);
      top += enableField.height + pad;

      // Draw hint.
      TextBlock b = new TextBlock(StringTable.strings[413], ListScreen.scrollMetrics, innerWidth);
      // paintItems returns the height of the wrapped hint, which advances top.
      top += b.paintItems(g, pad, top - scrollOffset) + pad/2;
    }

    // Swaps the trailing half pad for a full one: a top of 200 gives a content height of 204.
    contentHeight = top - pad/2 + pad;

    super.paint(g);
  }
}
