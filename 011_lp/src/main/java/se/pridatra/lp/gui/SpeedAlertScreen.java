package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.CheckBoxItem;

/**
 * Panel for the speed alert settings.
 */
public class SpeedAlertScreen extends TitleBarScreen {

  private ChoiceField speedField;
  private ChoiceField unitField;

  private CheckBoxItem enableField;

  /**
   * Always true, so SettingsScreen always offers the speed alert entry.
   */
  public static boolean isSpeedAlertSupported() {
    return true;
  }

  public SpeedAlertScreen(Display parent) {
    super(parent, 11, 33);

    scrollable = true;

    enableField = new CheckBoxItem(this, Strings.table[521], true);
    addWidget(enableField);

    setLeftLabel(Strings.table[137]);
    setTitle(Strings.table[507]);
  }

  public void onTick(int ticks) {

    // Copies the stored settings into the widgets, so each tick shows the saved state.
    if (enableField != null) {
      enableField.setChecked(Settings.speedAlertEnabled);
    }

    if (speedField != null) {
      speedField.setValue(Settings.speedValue);
      unitField.setValue(Settings.unitValue);
    }
  }

  public boolean isDirty() {
    return true;
  }
  
  public boolean onKey(int key, boolean longPress) {
    switch(key) {
      default:
        return super.onKey(key, longPress);
    }
  }

  /**
   * The unit only counts while its dropdown is visible; paint hides it when the speed value is 0.
   */
  private boolean hasChanges() {
    boolean changed = false;

    if (enableField != null) {
      changed |= Settings.speedAlertEnabled != enableField.isChecked();
    }

    if (speedField != null) {
      changed |= Settings.speedValue != speedField.getValue();
      if (unitField.visible)
        changed |= Settings.unitValue != unitField.getValue();
    }
    
    return changed;
  }

  public void handleEvent(short action, Object source) {
    switch (action) {

      case 0:
      case 8:
        // Back with a popup open only dismisses the popup; nothing is saved and the screen stays.
        if (popup != null) {
          popup = null;
          refresh(false);
          return;
        }
        // Settings are written and saved only when a widget differs from the stored value.
        if (hasChanges()) {
          // Set fields
          if (enableField != null)
            Settings.speedAlertEnabled = enableField.isChecked();
          Lightpilot.saveSettings();
        }

        Lightpilot.goBack();
        break;
      
      case 22:
        // Select is routed through handleKeyPress as key 8.
        handleKeyPress(8, false);
        break;

      default:
        break;
    }
  }

  public void paint(Graphics g) {

    int bg = Colors.palette[3];
    g.setColor(bg);

    // Used as the content width here; innerWidth leaves pad on both sides, e.g. 240 - 16 = 224.
    int dw = getInnerHeight();

    int pad = 8;
    int top = leftPad + pad;
    int innerWidth = dw - pad*2;

    // Speed.
    if (speedField != null) {

      // Draw label.
      ListScreen.hintStyle.drawText(g, "Speed alert:", pad/2, top - scrollOffset);
      // Labels are drawn at top - scrollOffset, while widgets get unscrolled positions through
      // setBounds.
      top += pad/2 + ListScreen.hintStyle.lineHeight + ListScreen.styleMetrics.lineHeight;

      // Draw speed dropdown.
      speedField.visible = true;
      speedField.setBounds(pad, top, innerWidth, ListScreen.screenCount);
      top += ListScreen.screenCount + pad/2;

      // Draw unit dropdown.
      if (speedField.getValue() != 0) {
        unitField.visible = true;
        top += ListScreen.styleMetrics.lineHeight + pad/2 + 3;
        unitField.setBounds(pad, top, innerWidth, ListScreen.screenCount);
        top += ListScreen.screenCount + pad/2;
      }
      else {
        unitField.visible = false;
      }

      // Draw text.
      if (enableField != null) {
        top += pad/2;
        ListScreen.hintStyle.drawText(g, Strings.table[521] + ":", pad/2, top - scrollOffset);
        top += ListScreen.hintStyle.lineHeight + pad/2;
      }
    }

    // Activate alert checkbox.
    if (enableField != null) {
      enableField.setBounds(pad, top, innerWidth, enableField.height);
      top += enableField.height + pad;

      // Draw hint.
      TextBlock b = new TextBlock(Strings.table[407], ListScreen.bodyStyle, innerWidth);
      // draw returns the height used by the wrapped hint text.
      top += b.draw(g, pad, top - scrollOffset) + pad/2;
    }

    // Drops the last half pad and adds a full one, e.g. top 300 gives 300 - 4 + 8 = 304.
    contentHeight = top - pad/2 + pad;

    super.paint(g);
  }
}
