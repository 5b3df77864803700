/*
 * Shows a scrollable settings list and copies values between Config and its widgets. refresh loads
 * Config into the widgets, layoutItems stacks them vertically with room left for section headings,
 * and paintContent draws those headings and a backlight hint in the gaps. Every widget except
 * autoRecalc is null-checked before use, so the same code runs whichever widgets the constructor
 * built. Command 0 writes the widgets back to Config, persists them through
 * Lightpilot.saveSettings and closes the screen, while commands 57 and 83 lead through a
 * confirmation dialog to the data communication test.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.ListWidget;

/**
 * Settings screen.
 */
public class SettingsScreen extends BaseScreen {

  /**
   * The widget fields are assigned only in the constructor, and refresh, layoutItems,
   * handleCommand and paintContent skip any that stay null.
   */
  private CheckBox speedWarning;
  private CheckBox offRouteCheck;
  private CheckBox offRouteSound;
  private CheckBox autoRecalc;
  private CheckBox trafficDisplay;
  private CheckBox mapHints;
  private CheckBox nightMode;
  private ListWidget volumeSlider;
  private ChoiceBox lightingChoice;
  
  // texts
  private TextLayout backlightHintGps;
  private TextLayout backlightHintNext;
  
  /**
   * Creates a new settings screen.
   * @param display the display
   */
  public SettingsScreen(Display display) {
    super(display, 11, 13);
    title = "Einstellungen";
    scrollable = true;
    
    // Widgets span the screen minus 6 pixels, the same width layoutItems uses.
    int width = screenWidth - 6;
    
    
    // commands
    commands = new Command2[3];
    // Slot 1 of the array stays null; only the toggle command (22) and the test command (57) are
    // created, and handleCommand handles both.
    commands[0] = Command2.create("Umschalten", (short) 22, 1);
    commands[2] = Command2.create("Test Datacom.", (short) 57, 3);
    
    // create widgets
    speedWarning = new CheckBox(this, "Geschwindigkeitskam.-warnung", true, width);
    addItem(speedWarning);
    
    autoRecalc = new CheckBox(this, "Auto- Neuberechnung", true, width);
    addItem(autoRecalc);
    
    trafficDisplay = new CheckBox(this, "Verkehrsanzeige entlang der Strecke", true, width);
    addItem(trafficDisplay);
    
    nightMode = new CheckBox(this, "Automatischer Nachtmodus", true, width);
    addItem(nightMode);
    
    // lighting dropdown
    lightingChoice = new ChoiceBox(this, "Beleuchtung", false);
    Vector choices = new Vector();
    choices.addElement("Immer an");
    choices.addElement("Automatisch");
    lightingChoice.setItems(choices, 0, (short)1);
    
    addItem(lightingChoice);
    
    // Both hints are built in advance because paintContent picks one per frame from the lighting
    // selection. They wrap at screen width minus 12, a 6-pixel margin on each side that matches
    // the x of 6 used when painting.
    backlightHintGps = new TextLayout("Hintergrundbeleuchtung an wenn GPS angeschlossen und im Navigations- " +
        " oder Kartenmodus.", Fonts.label, screenWidth - 12);
    backlightHintNext = new TextLayout("Hintergrundbeleuchtung ein bei der nächsten Anzeige.", 
        Fonts.label, screenWidth - 12);
  }
  
  
  /**
   * Loads the current settings into the widgets.
   */
  public void refresh() {
    // offRouteCheck and offRouteSound are guarded by one check, so they must be both set or both
    // null.
    if (offRouteCheck != null) {
      offRouteCheck.setChecked(Config.imperialUnits);
      offRouteSound.setChecked(Config.offRouteSound);
    }
    autoRecalc.setChecked(Config.autoRecalc);
    if (speedWarning != null)
      speedWarning.setChecked(Config.speedCamWarning);
    if (trafficDisplay != null)
      trafficDisplay.setChecked(Config.showTraffic);
    if (mapHints != null)
      mapHints.setChecked(Config.mapHints);
    if (nightMode != null)
      nightMode.setChecked(Config.autoNightMode);
    // The slider shows the stored volume in steps of ten, e.g. Config.volume 70 shows as 7.
    // Integer division drops the remainder, so 75 also shows as 7.
    if (volumeSlider != null)
      volumeSlider.setValue(Config.volume / 10);
      
    if (lightingChoice != null) {
      // Index 0 is "Immer an", so backlightAlwaysOn selects it and false selects "Automatisch".
      lightingChoice.setSelectedIndex(Config.backlightAlwaysOn ? 0 : 1);
      // Command 1 only repaints, so refresh ends by redrawing with the newly loaded values.
      handleCommand((short)1);
    }
  }


  /**
   * Position widgets.
   */
  public void layoutItems() {      
    // position widgets
    int y_s = 29 + Fonts.small.lineHeight;
    // y starts one small-font line plus 29 pixels down, leaving room for the "Allgemein:" heading
    // that paintContent draws one line above the first widget.
    int y = y_s;
    
    int width = screenWidth - 6;
    int x = 6; // left edge
    
    if (speedWarning != null) {
      speedWarning.setBounds(x, y, width, speedWarning.height);
      y += speedWarning.height + 3;
    }
    
    if (offRouteSound != null) {
      offRouteSound.setBounds(x, y, width, offRouteSound.height);
      y += offRouteSound.height + 3;
      
      offRouteCheck.setBounds(x, y, width, offRouteCheck.height);
      y += offRouteCheck.height + 3;
    }
    
    // additional space
    if (y > y_s)
      y += 3 + Fonts.small.lineHeight;
    
    // If any general widget was placed, another line plus 3 pixels is added first so the
    // "Navigation:" heading fits above autoRecalc. With a 10-pixel line and a 20-pixel checkbox, y
    // goes 39, 62, then 75. If none was placed, the initial gap holds that heading.
    autoRecalc.setBounds(x, y, width, autoRecalc.height);
    y += autoRecalc.height + 3;
    
    if (trafficDisplay != null) {
      trafficDisplay.setBounds(x, y, width, trafficDisplay.height);
      y += trafficDisplay.height + 3;
    }
    
    if (mapHints != null) {
      mapHints.setBounds(x, y, width, mapHints.height);
      y += mapHints.height + 3;
    }
      
    if (nightMode != null) {
      nightMode.setBounds(x, y, width, nightMode.height);
      y += nightMode.height + 3;
    }

    if (volumeSlider != null) {
      // The slider starts to the right of the "Lautstärke:" label that paintContent draws at x,
      // and ends 6 pixels before the right edge.
      int x_s = x + Fonts.label.stringWidth("Lautstärke:") + 3;
      volumeSlider.setBounds(x_s, y, screenWidth - x_s - 6, Fonts.sliderHeight);
      y += Fonts.sliderHeight + 3;
    }
    
    if (lightingChoice != null) {
      // Leaves room for the "Beleuchtung:" heading above the dropdown.
      y += 3 + Fonts.small.lineHeight;
      lightingChoice.setBounds(x, y, screenWidth - x * 2, Fonts.choiceHeight);
      y += Fonts.choiceHeight + 3;
      
      // The hint layouts are rebuilt from the current screenWidth, so their wrapping follows any
      // width change since construction.
      backlightHintGps = new TextLayout("Hintergrundbeleuchtung an wenn GPS angeschlossen und im Navigations- " +
          " oder Kartenmodus.", Fonts.label, screenWidth - 12);
      backlightHintNext = new TextLayout("Hintergrundbeleuchtung ein bei der nächsten Anzeige.", 
          Fonts.label, screenWidth - 12);
    }
  }
  

  public void handleCommand(short cmd) {
    switch (cmd) {
      case 0: // save
        // While a popup is open, command 0 only dismisses it and returns without saving.
        if (popup != null) {
          popup = null;
          repaint(false);
          return;
        }
        
        // save settings
        if (offRouteCheck != null) {
          Config.imperialUnits = offRouteCheck.isChecked();
          Config.offRouteSound = offRouteSound.isChecked();
        }
        Config.autoRecalc = autoRecalc.isChecked();
        if (speedWarning != null)
          Config.speedCamWarning = speedWarning.isChecked();
        if (trafficDisplay != null)
          Config.showTraffic = trafficDisplay.isChecked();
        if (mapHints != null)
          Config.mapHints = mapHints.isChecked();
        
        if (nightMode != null) {
          boolean newMode = nightMode.isChecked();
          // Lightpilot.gps.lastUpdate is reset to zero only when the night-mode setting actually
          // changes.
          if (Config.autoNightMode != newMode) {
            Config.autoNightMode = newMode;
            
            // force update
            Lightpilot.gps.lastUpdate = 0L;
          }
        }
        
        // Reverses the scaling in refresh: slider value 7 stores 70 as a byte.
        if (volumeSlider != null)
          Config.volume = (byte)(volumeSlider.getValue() * 10);
      
        if (lightingChoice != null)
          Config.backlightAlwaysOn = lightingChoice.getSelectedIndex() == 0;
        
        // Every Config field is written before the save, and the screen closes only after the save
        // call returns.
        Lightpilot.saveSettings();
        
        // close
        Lightpilot.closeScreen();
        
        break;
        
      case 1: // cancel
        repaint(false);
        break;
        
      case 22:  // toggle
      	// The "Umschalten" command is passed on as key code 8 with no repeat.
      	pressKey(8, false);
      	break;
        
      case 57: // datacom test
        // The dialog is given this screen and command 83, which the next case turns into the test
        // run.
        Lightpilot.showPopup(new ConfirmDialog("Test Datacom.", 
          "Möchten Sie die Datenkommunikation testen?\n\n" + 
          "Dies kann einige Minuten dauern.",
          "Ja", "Nein", this, (short) 83, 
          (short) 7, (short) 7, null));
        break;
        
      case 83: // datacom test
        RegistrationScreen.showDatacomTest();
        break;
    }
  }


  public void paintContent(Graphics g) {
    g.setColor(Colors.palette[3]);
    
    // check heading positions
    ListItem p1 = null;
    // p2 becomes the lowest navigation widget present, checked from nightMode up to autoRecalc, so
    // last_y is the bottom of that section. p1 becomes the first general widget, if there is one.
    ListItem p2 = autoRecalc;
    
    // where to calculate heading position
    if (nightMode != null)
      p2 = nightMode;
    else if (mapHints != null)
      p2 = mapHints;
    else if (trafficDisplay != null)
      p2 = trafficDisplay;
    
    int last_y = p2.y + p2.height;
    
    if (speedWarning != null) p1 = speedWarning;
    else if (offRouteSound != null) p1 = offRouteSound;
    
    // headings
    if (p1 != null) {
      // Each heading sits one small-font line above its widget and 3 pixels to its left, shifted
      // by scrollY so it scrolls with the content.
      Fonts.small.drawLeft(g, "Allgemein:", 
        p1.x - 3, (p1.y - Fonts.small.lineHeight) - scrollY);
    }
    Fonts.small.drawLeft(g, "Navigation:", autoRecalc.x - 3, 
      (autoRecalc.y - Fonts.small.lineHeight) - scrollY);
    
    if (volumeSlider != null) {
      Fonts.label.drawLeft(g, "Lautstärke:", p2.x, volumeSlider.y + 3 - scrollY);
    }
    
    if (lightingChoice != null) {
      Fonts.small.drawLeft(g, "Beleuchtung:", lightingChoice.x - 3, 
          (lightingChoice.y - Fonts.small.lineHeight) - scrollY);
      
      // The hint is drawn from the bottom of the dropdown, 3 pixels lower.
      last_y = lightingChoice.y + Fonts.choiceHeight;
      
      // draw hint about lighting
      TextLayout hint;
      // The selection is compared with the same literal added in the constructor, so the two
      // strings must match. Any other value shows the next-display hint.
      Object s1 = lightingChoice.getSelectedItem();
      if (s1.equals("Immer an"))
        hint = backlightHintGps;
      else
        hint = backlightHintNext;
      
      hint.paint(g, 6, last_y + 3 - scrollY);
      // The taller hint's height is reserved whichever hint shows, so contentHeight stays the same
      // when the selection changes.
      last_y = last_y + Math.max(backlightHintGps.getHeight(), backlightHintNext.getHeight()) + 3;
      
      contentHeight = last_y;
    }
    
    // The base class paints after the headings and hint are drawn.
    super.paintContent(g);
  }
  
}
