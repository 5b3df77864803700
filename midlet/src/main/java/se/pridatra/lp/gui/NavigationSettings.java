/*
 * Settings page for routing and map options: the constructor builds select boxes and check boxes,
 * onShow loads them from Settings, layout stacks them vertically with a heading before the map
 * group, and onCode writes them back. Saving is command 0 or 8, which one key code also reaches.
 * It first compares the boxes with Settings through hasChanges, then stores every value, persists
 * it and reports the result. The route type is matched by its display name in both directions. POI
 * visibility is kept as a category number that the page reduces to two display modes, 5100 and
 * 5200. A changed route type may lead to a recalculation prompt, which command 600 carries out.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.SelectBox;

public class NavigationSettings extends Page {
   private SelectBox routeTypeChoice;
   private SelectBox turnInstructionsChoice;
   private CheckBox autoRecalcCheck;
   private CheckBox autoNightCheck;
   private CheckBox autoTripReportCheck;
   /**
    * Top of the map heading in content coordinates; -1 means no heading is drawn.
    */
   private int mapSettingsY = -1;
   private CheckBox trafficInfoCheck;
   private CheckBox poiCheck;
   private CheckBox routeOptionCheck;
   private CheckBox currentSpeedCheck;
   private CheckBox threeDMapCheck;
   private CheckBox streetNamesCheck;

   public NavigationSettings(MainCanvas host) {
      super(host, 12, 31);
      super.scrolling = true;
      // Each check box spans the page width minus 20 pixels.
      int boxWidth = this.width - 20;
      this.routeTypeChoice = new SelectBox(this, "Routetype", true);
      Vector routeTypes = new Vector();
      // Six route types, 0 to 5, are listed by name in index order; the selection made here is
      // replaced in onShow.
      routeTypes.addElement(Route.getOptionName(0));
      routeTypes.addElement(Route.getOptionName(1));
      routeTypes.addElement(Route.getOptionName(2));
      routeTypes.addElement(Route.getOptionName(3));
      routeTypes.addElement(Route.getOptionName(4));
      routeTypes.addElement(Route.getOptionName(5));
      this.routeTypeChoice.setItems(routeTypes, 0, (short)1);
      this.addItem(this.routeTypeChoice);
      this.turnInstructionsChoice = new SelectBox(this, "Afslaginstructies", true);
      Vector instructionTypes = new Vector();
      instructionTypes.addElement("Stem");
      instructionTypes.addElement("Pieptoon");
      // Index 1 means beep and 0 means voice; saving uses the same mapping.
      this.turnInstructionsChoice.setItems(instructionTypes, Settings.beepInstructions?1:0, (short)1);
      this.addItem(this.turnInstructionsChoice);
      this.autoRecalcCheck = new CheckBox(this, "Automatische herberekening", true, boxWidth);
      this.addItem(this.autoRecalcCheck);
      this.autoNightCheck = new CheckBox(this, "Automatische nachtweergave", true, boxWidth);
      this.addItem(this.autoNightCheck);
      this.autoTripReportCheck = new CheckBox(this, "Automatisch reisrapport", true, boxWidth);
      this.addItem(this.autoTripReportCheck);
      this.trafficInfoCheck = new CheckBox(this, "Verkeersinfo langs route", true, boxWidth);
      this.addItem(this.trafficInfoCheck);
      this.poiCheck = new CheckBox(this, "POI\'s langs route weergeven", true, boxWidth);
      this.addItem(this.poiCheck);
      this.currentSpeedCheck = new CheckBox(this, "Huidige snelheid weergeven", true, boxWidth);
      this.addItem(this.currentSpeedCheck);
      this.threeDMapCheck = new CheckBox(this, "3D kaart", true, boxWidth);
      this.addItem(this.threeDMapCheck);
      this.streetNamesCheck = new CheckBox(this, "Straatnamen", true, boxWidth);
      this.addItem(this.streetNamesCheck);
      this.menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short)0, 1) };
      this.title = "Navigatie-instellingen";
   }

   public void onShow() {
      this.autoRecalcCheck.setChecked(Settings.autoReroute);
      if(this.trafficInfoCheck != null) {
         this.trafficInfoCheck.setChecked(Settings.trafficInfo);
      }

      if(this.routeOptionCheck != null) {
         this.routeOptionCheck.setChecked(Settings.routeOption);
      }

      if(this.autoNightCheck != null) {
         this.autoNightCheck.setChecked(Settings.autoNightMode);
      }

      if(this.autoTripReportCheck != null) {
         this.autoTripReportCheck.setChecked(Settings.autoTripReport);
      }

      this.currentSpeedCheck.setChecked(Settings.showCurrentSpeed);
      if(this.threeDMapCheck != null) {
         this.threeDMapCheck.setChecked(Settings.map3d);
      }

      if(this.streetNamesCheck != null) {
         this.streetNamesCheck.setChecked(Settings.showRoadName);
      }

      // The POI box is checked only for display mode 5200, that is when a POI category is shown along the route.
      this.poiCheck.setChecked(poiDisplayMode() == 5200);
      // The saved type is found by its name; if that name is not among the listed entries, for
      // example a type outside 0 to 5, the first entry is selected.
      String routeName = Route.getOptionName(Settings.routeType);
      int selected = 0;

      for(int i = 0; i < this.routeTypeChoice.list.getCount(); ++i) {
         if(this.routeTypeChoice.list.getItem(i).equals(routeName)) {
            selected = i;
            break;
         }
      }

      this.routeTypeChoice.selectItem(selected);
      this.turnInstructionsChoice.selectItem(Settings.beepInstructions?1:0);
   }

   public void layout() {
      int width = this.width;
      // Layout starts 36 pixels down (26 + 10) and leaves 10-pixel margins on both sides.
      int top = 26 + 10;
      int itemWidth = width - 10 - 10;
      this.mapSettingsY = -1;
      // On wide screens the speed box is hidden and not laid out, but its checked state is still
      // saved.
      // A wide screen is more than twice as wide as it is high.
      this.currentSpeedCheck.visible = !(this.width > this.height * 2);
      // Example with lineHeight 14 and spacing 20: the route box sits at y 50, the turn box at 50
      // + 20 + 14 + 3 + 5 = 92, and the first check box at 92 + 20 + 10 = 122.
      int y = top + ListScreen.scrollMetrics.lineHeight;
      this.routeTypeChoice.setBounds(10, y, itemWidth, ListScreen.spacing);
      y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 5;
      this.turnInstructionsChoice.setBounds(10, y, itemWidth, ListScreen.spacing);
      y += ListScreen.spacing + 10;
      this.autoRecalcCheck.setBounds(10, y, itemWidth, this.autoRecalcCheck.height);
      y += this.autoRecalcCheck.height + 5;
      if(this.autoNightCheck != null) {
         this.autoNightCheck.setBounds(10, y, itemWidth, this.autoNightCheck.height);
         y += this.autoNightCheck.height + 5;
      }

      if(this.autoTripReportCheck != null) {
         this.autoTripReportCheck.setBounds(10, y, itemWidth, this.autoTripReportCheck.height);
         y += this.autoTripReportCheck.height + 5;
      }

      // room for the "Instellingen kaart:" heading above the map options
      if(this.trafficInfoCheck != null || this.poiCheck != null || this.routeOptionCheck != null || this.currentSpeedCheck.visible || this.threeDMapCheck != null || this.streetNamesCheck != null) {
         y += 5;
         // paint draws the heading at this y, shifted by scrollOffset; the value stays -1 when no
         // map option is laid out.
         this.mapSettingsY = y;
         y += ListScreen.titleStyle.lineHeight;
      }

      if(this.trafficInfoCheck != null) {
         this.trafficInfoCheck.setBounds(10, y, itemWidth, this.trafficInfoCheck.height);
         y += this.trafficInfoCheck.height + 5;
      }

      if(this.poiCheck != null) {
         this.poiCheck.setBounds(10, y, itemWidth, this.poiCheck.height);
         y += this.poiCheck.height + 5;
      }

      if(this.routeOptionCheck != null) {
         this.routeOptionCheck.setBounds(10, y, itemWidth, this.routeOptionCheck.height);
         y += this.routeOptionCheck.height + 5;
      }

      // Uses the visibility flag set above rather than a null check, so a hidden speed box takes
      // no vertical space.
      if(this.currentSpeedCheck.visible) {
         this.currentSpeedCheck.setBounds(10, y, itemWidth, this.currentSpeedCheck.height);
         y += this.currentSpeedCheck.height + 5;
      }

      if(this.threeDMapCheck != null) {
         this.threeDMapCheck.setBounds(10, y, itemWidth, this.threeDMapCheck.height);
         y += this.threeDMapCheck.height + 5;
      }

      if(this.streetNamesCheck != null) {
         this.streetNamesCheck.setBounds(10, y, itemWidth, this.streetNamesCheck.height);
         y += this.streetNamesCheck.height + 5;
      }

      // Removes the last 5-pixel gap and adds a 10-pixel bottom margin.
      super.contentHeight = y - 5 + 10;
   }

   private int currentRouteIndex() {
      String selected = (String)this.routeTypeChoice.getValue();

      // Scans -1 through 9 and returns the first id whose name equals the selected text, or 0 if
      // none matches; this reverses the name lookup in onShow.
      for(int i = -1; i < 10; ++i) {
         if(Route.getOptionName(i).equals(selected)) {
            return i;
         }
      }

      return 0;
   }

   private int currentMapMode() {
      // Maps the POI box to the same two codes as poiDisplayMode, so the two can be compared
      // directly.
      return this.poiCheck.isChecked()?5200:5100;
   }

   private int poiDisplayMode() {
      // Settings.routePoiCategory is the POI category shown along the route, -1 for none.
      return Settings.routePoiCategory == -1?5100:5200;
   }

   public boolean handleKey(int key, boolean repeated) {
      switch(key) {
      // This key code is handled as command 8, the save-and-back command.
      case 268435203:
         this.onCode((short)8);
         return false;
      default:
         return super.handleKey(key, repeated);
      }
   }

   public void paint(Graphics g) {
      if(this.mapSettingsY != -1) {
         g.setColor(Colors.palette[4]);
         // The heading is drawn in palette colour 4 at x 5 and moved up by the scroll offset, so
         // it scrolls with the items.
         ListScreen.titleStyle.drawText(g, "Instellingen kaart:", 5, this.mapSettingsY - super.scrollOffset);
      }

      super.paint(g);
   }

   private boolean hasChanges() {
      boolean changed = false;
      // Uses non-short-circuit |= so every comparison runs; any single difference makes the result
      // true.
      changed |= Settings.routeType != this.currentRouteIndex();
      changed |= Settings.autoReroute != this.autoRecalcCheck.isChecked();
      changed |= this.poiDisplayMode() != this.currentMapMode();
      changed |= Settings.showCurrentSpeed != this.currentSpeedCheck.isChecked();
      // The turn box counts as beep only at index 1.
      changed |= Settings.beepInstructions != (this.turnInstructionsChoice.getSelectedIndex() == 1);
      if(this.trafficInfoCheck != null) {
         changed |= Settings.trafficInfo != this.trafficInfoCheck.isChecked();
      }

      if(this.autoTripReportCheck != null) {
         changed |= Settings.autoTripReport != this.autoTripReportCheck.isChecked();
      }

      if(this.routeOptionCheck != null) {
         changed |= Settings.routeOption != this.routeOptionCheck.isChecked();
      }

      if(this.autoNightCheck != null) {
         changed |= Settings.autoNightMode != this.autoNightCheck.isChecked();
      }

      if(this.threeDMapCheck != null) {
         changed |= Settings.map3d != this.threeDMapCheck.isChecked();
      }

      if(this.streetNamesCheck != null) {
         changed |= Settings.showRoadName != this.streetNamesCheck.isChecked();
      }

      return changed;
   }

   public void onCode(short command) {
      switch(command) {
      case 0:
      case 8:
         // An open overlay is closed first and nothing is saved; saving happens on the next back.
         if(super.overlay != null) {
            super.overlay = null;
            this.updateDisplay(false);
            return;
         }

         // changed and routeTypeChanged are read before any Settings field is written, because
         // afterwards every field would compare equal.
         boolean changed = this.hasChanges();
         int routeType = this.currentRouteIndex();
         boolean routeTypeChanged = Settings.routeType != routeType;
         // the shortest route type is explained once before it is saved
         if(routeType == 2 && !Settings.shortestRouteWarned) {
            // The flag is set and saved before the popup, so the warning appears only once. The
            // popup's OK sends 8 again, which then passes this check and saves; nothing else is
            // stored on this pass.
            Settings.shortestRouteWarned = true;
            Lightpilot.saveSettings();
            Lightpilot.showDialog(new ConfirmPopup("Informatie", "N.B. Het routetype \"kortst\" geeft de kortst mogelijke route om uw bestemming te bereiken.\n\nEr wordt geen rekening gehouden met verkeersomstandigheden of snelheidsbeperkingen.", "OK", "Annuleren", this, (short)8, (short)7, (short)7, (DialogScreen)null));
            return;
         }

         Settings.routeType = routeType;
         Settings.autoReroute = this.autoRecalcCheck.isChecked();
         Settings.beepInstructions = this.turnInstructionsChoice.getSelectedIndex() == 1;
         if(this.trafficInfoCheck != null) {
            Settings.trafficInfo = this.trafficInfoCheck.isChecked();
         }

         if(this.routeOptionCheck != null) {
            Settings.routeOption = this.routeOptionCheck.isChecked();
         }

         if(this.autoNightCheck != null) {
            boolean autoNight = this.autoNightCheck.isChecked();
            if(Settings.autoNightMode != autoNight) {
               Settings.autoNightMode = autoNight;
            }
         }

         if(this.autoTripReportCheck != null) {
            Settings.autoTripReport = this.autoTripReportCheck.isChecked();
         }

         // The guidance view is disposed only when the 3D flag actually changes.
         if(this.threeDMapCheck != null && Settings.map3d != this.threeDMapCheck.isChecked()) {
            Settings.map3d = this.threeDMapCheck.isChecked();
            ((GuidanceScreen)Lightpilot.getView(5)).dispose();
         }

         if(this.streetNamesCheck != null) {
            Settings.showRoadName = this.streetNamesCheck.isChecked();
         }

         Settings.showCurrentSpeed = this.currentSpeedCheck.isChecked();
         // The category is rewritten only when the mode changes, so a specific category other than
         // 0 survives while the box stays checked. For example, category 3 with the box on gives
         // 5200 on both sides and stays 3.
         if(this.poiDisplayMode() != this.currentMapMode()) {
            // Turning the POIs on shows all categories (0).
            Settings.routePoiCategory = this.currentMapMode() == 5200?0:-1;
         }
         Lightpilot.saveSettings();
         this.updateDisplay(false);
         String text;
         // Recalculation is offered only when the type changed, a route exists, the new type is
         // not -1 and the navigation state is not 1; Ja sends 600. Otherwise a saved message
         // appears only if something changed.
         if(routeTypeChanged && Lightpilot.navigation.getRoute() != null && Settings.routeType != -1 && Lightpilot.navigation.getState() != 1) {
            text = "Het routetype is gewijzigd.\n\nWilt u uw huidige route opnieuw berekenen?";
            Lightpilot.showDialog(new ConfirmPopup("Route herberekenen", text, "Ja", "Nee", this, (short)600, (short)-1, (short)-1, Lightpilot.currentDialog));
         } else if(changed) {
            text = "Uw wijzigingen zijn opgeslagen.";
            Lightpilot.showMessage("Informatie", text, (DialogScreen)null);
         }
         break;
      case 1:
         this.updateDisplay(false);
         break;
      case 22:
         this.dispatchKey(8, false);
         break;
      case 600:
         if(Lightpilot.navigation.getRoute() != null) {
            // Requests a route to the current destination with the saved type, then polls getState
            // in a loop until it is 0, 3 or 4, so this call does not return before then.
            Lightpilot.navigation.requestRoute(Lightpilot.navigation.getRoute().destination, Settings.routeType, true);

            int state;
            do {
               state = Lightpilot.navigation.getState();
            } while(state != 0 && state != 4 && state != 3);
         }
         break;
      default:
         break;
      }

   }
}
