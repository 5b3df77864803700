/*
 * Shows a track as a titled panel: its text, with "#distance" replaced by the track's distance
 * text, above a stack of full-width buttons (action, cancel and an optional extra one). canScroll
 * rebuilds this layout from scratch and is called once the buttons exist. handleCommand first
 * returns to the screen that opened the dialog and then acts on the command against the current
 * navigation route. Depending on the command, it stores the track's end time, shows the track on
 * the waypoint screen, or restarts navigation over all route nodes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.Track;
import se.pridatra.lp.widget.ChoiceRow;

public class RouteInfoDialog extends TitledPanel {
   private Track routeInfo = null;
   private ChoiceRow actionButton = null;
   private ChoiceRow cancelButton = null;
   private ChoiceRow extraButton = null;

   public RouteInfoDialog(Track track) {
      super(4, track.name);
      // Captured at construction so that handleCommand can return to the opening screen; when it
      // is null, the current form is closed instead.
      this.parentPanel = Lightpilot.currentDisplayable;
      this.routeInfo = track;
      this.actionButton = new ChoiceRow(this, "action_40x40", TextTable.texts[258], null, (short)6, 3);
      this.actionButton.highlighted = true;
      this.cancelButton = new ChoiceRow(this, "action_40x40", TextTable.texts[147], null, (short)3, 3);
      // Must run after both buttons are created, because the layout calls setBounds on them.
      this.canScroll();
   }

   public boolean canScroll() {
      // The button width comes from contentHeight minus 2, which leaves one pixel on each side
      // given the x position of 1.
      int width = this.contentHeight - 2;
      int itemHeight = ChoiceRow.getColumnWidth(3);
      // Reserves one row of itemHeight + 1 per button: with itemHeight 40 that is 82 pixels, or
      // 123 with the extra button.
      int bottomAreaHeight = (itemHeight + 1) * (this.extraButton == null?2:3);
      this.clearWidgets();
      String dist = this.routeInfo.getDistanceText();
      this.setText(DrawUtil.replaceFirst(this.routeInfo.code, "#distance", dist), bottomAreaHeight - 3);
      // Pulls viewHeight back by the reserved area so that the first button starts where the text
      // ends. Each later button reads its y from viewHeight after the previous growHeight.
      this.viewHeight -= bottomAreaHeight;
      this.actionButton.setBounds(1, this.viewHeight, width, itemHeight);
      this.addWidget(this.actionButton);
      this.growHeight(itemHeight + 1);
      this.cancelButton.setBounds(1, this.viewHeight, width, itemHeight);
      this.addWidget(this.cancelButton);
      this.growHeight(itemHeight + 1);
      if(this.extraButton != null) {
         this.extraButton.setBounds(1, this.viewHeight, width, itemHeight);
         this.addWidget(this.extraButton);
         this.growHeight(itemHeight + 1);
      }

      --this.viewHeight;
      return true;
   }

   public void paintExtra(Graphics g) {
      if(this.isBusy()) {
         this.setCaption(TextTable.texts[253]);
      } else {
         this.setMessage(TextTable.texts[253], (short)0, (String)null, (short)-1);
      }

      if(Lightpilot.navigation.getCurrentIndex() > this.routeInfo.lastIndex - 2) {
      }

      super.paintExtra(g);
   }

   public void handleCommand(short command, Object arg) {
      // The route is read before the screen changes and is used by cases 0, 7, 189 and 6.
      Route route = Lightpilot.navigation.getRoute();
      // The screen switch happens before the command acts, so a screen opened by the command is
      // shown on top of the restored parent.
      if(this.parentPanel != null) {
         Lightpilot.setScreen(this.parentPanel);
      } else {
         Lightpilot.closeCurrentForm();
      }

      switch(command) {
      case 0:
      case 7:
      case 189:
         // Commands 0, 7 and 189 all record the track's end time as the route's last position.
         route.lastPosition = this.routeInfo.endTime;
         break;
      case 3:
         Waypoint screen = (Waypoint)Lightpilot.getScreen(3);
         screen.showTrack(this.routeInfo);
         break;
      case 6:
         // Restarts navigation over every node of the current route with the saved route options,
         // keeping the route's label and loop flag.
         Lightpilot.navigation.startNavigation(route.getAllNodes(), Settings.routeOptions, true, route.label, true, route.isLoop);
      }

   }
}
