/*
 * A screen with one scrollable list and a single menu command (code 1), used to connect the
 * locator to the selected entry. On idle it sets the headline by whether the locator reports a
 * device, clears the list and shows a message dialog that answers with command 18. Commands 1 and
 * 22 show a progress screen, schedule command 30 for five seconds later and connect to the
 * selected entry. Command 30 closes any open form and leaves the screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ScrollableList;

public class RouteMenu extends BaseScreen {
   private ScrollableList widgets3 = null;

   public RouteMenu(GameView parent) {
      super(parent, 2, 16);
      this.widgets3 = ScrollableList.create(this);
      this.addWidget(this.widgets3);
      this.setTitle(TextTable.texts[31]);
   }

   public void onIdle(int elapsedTicks) {
      this.headline = Lightpilot.locator.getDevice() != null?TextTable.texts[215]:TextTable.texts[214];
      this.widgets3.clear();
      // The dialog is given this screen as its target and command 18, which is handled below only
      // when the locator is connected.
      Lightpilot.setScreen(new MessageDialog(this.headline, DrawUtil.formatMessage(413, TextTable.texts[4]), TextTable.texts[4], TextTable.texts[167], this, (short)18, (short)0, (short)0, null));
   }

   public boolean layoutContent() {
      int ypos = 1;
      // The list starts one pixel below the padding, and its height drops the bottom margin, the
      // padding and one pixel at both top and bottom.
      this.widgets3.setBounds(0, this.padding + ypos, this.getContentEnd(), this.viewHeight - this.bottomMargin - ypos - this.padding - ypos);
      return true;
   }

   public Vector collectMenuItems() {
      Vector items = new Vector();
      items.addElement(new MenuCommand(TextTable.texts[179], (short)1));
      return items;
   }

   public void handleCommand(short cmd, Object arg) {
      Object obj;
      switch(cmd) {
      case 0:
         Lightpilot.popHistory();
         break;
      case 1:
      case 22:
         Lightpilot.setScreen(new ProgressScreen(TextTable.texts[214], null, false, (short)-1, null));
         // Scheduled before connecting, so command 30 closes the progress form and leaves after
         // five seconds, whatever connect does.
         Lightpilot.controller.schedule(5000L, (short)30, this);
         obj = this.widgets3.getSelected();
         Lightpilot.locator.connect(obj);
         break;
      case 18:
         boolean offRoute = false;
         // Only when connected is the status shown, a click forwarded and the screen repainted;
         // otherwise command 18 does nothing.
         if(Lightpilot.locator.isConnected()) {
            Lightpilot.showStatus(TextTable.texts[282], (ServerRequest)null);
            Lightpilot.forwardClick(0, 1);
            this.repaint2(false);
         }
         break;
      case 30:
         // Closes the progress form only if a form is still shown, then leaves in either case.
         if(Lightpilot.isFormShown()) {
            Lightpilot.closeCurrentForm();
         }

         Lightpilot.popHistory();
      }

   }
}
