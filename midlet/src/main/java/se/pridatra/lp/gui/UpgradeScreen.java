/*
 * Lets the user pick a subscription upgrade, accept terms and send an upgrade request. The
 * constructor inserts a prompt at index 0 of the caller's Vector, so real Attribute entries start
 * at 1, and shows a select box only when upgrades exist. Code 1 replaces the box with the chosen
 * item's detail, a terms check box and upgrade command 22. Code 22 sends the request only once the
 * box is checked, and onData or onEvent report success or pass the error on.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Attribute;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.CheckBox;

public class UpgradeScreen extends DialogScreen implements Listener {
   private SelectBox upgradeList = null;
   private CheckBox acceptCheck = null;
   private Vector items = null;
   private int selected = -1;

   public UpgradeScreen(String message, Vector upgrades) {
      super(2, "Uppgradera");
      this.menuItems = new ActionCommand[1];
      this.menuItems[0] = null;
      this.items = upgrades;
      int count = upgrades.size();
      // When upgrades exist, room is reserved below the message for the select-box row.
      this.addMessage(message, count == 0 ? 0 : 6 + lineHeight + 1);
      if (count > 0) {
         // This alters the caller's vector. The prompt at index 0 is why onCode ignores index 0
         // and why elementAt(selected) yields an Attribute.
         upgrades.insertElementAt("Välj uppgradering", 0);
         this.upgradeList = new SelectBox(this, null, false);
         this.upgradeList.setBounds(3, this.height - 3 - lineHeight, this.width - 6, lineHeight);
         this.upgradeList.setItems(upgrades, 0, (short)1);
         this.addItem(this.upgradeList);
      }

   }

   private void selectUpgrade(int index) {
      this.selected = index;
      if (this.upgradeList != null) {
         // Hiding and dropping the box means the detail message is added only for the first
         // selection.
         this.upgradeList.visible = false;
         this.upgradeList = null;
         this.addMessage(((Attribute)this.items.elementAt(this.selected)).detail, 6 + lineHeight + 1);
      }

      this.title = ((Attribute)this.items.elementAt(this.selected)).label;
      this.acceptCheck = new CheckBox(this, "Acceptera villkor", false, this.width - 6);
      this.acceptCheck.setBounds(3, this.height - ListScreen.checkBoxHeight - 3, ListScreen.checkBoxHeight, ListScreen.checkBoxHeight);
      this.setFocus(this.addItem(this.acceptCheck));
      this.menuItems[0] = ActionCommand.create("Uppgradera", (short)22, 1);
      this.updateDisplay(false);
   }

   public void onCode(short command) {
      switch(command) {
      case 0:
         se.pridatra.lp.Lightpilot.clearDialog();
         break;
      case 1:
         int index = this.upgradeList.getSelectedIndex();
         if (index > 0) {
            this.selectUpgrade(index);
            Lightpilot.getCanvas().refreshCommands();
         }
         break;
      case 22:
         if (this.selected == -1) {
            return;
         }

         // An unchecked box leaves the screen as it is; the chosen item's code is sent as a
         // string.
         if (this.acceptCheck.isChecked()) {
            se.pridatra.lp.Lightpilot.showRequest("Uppgraderar", ServerRequest.createUpgradeRequest(String.valueOf(((Attribute)this.items.elementAt(this.selected == -1 ? 0 : this.selected)).code), this));
         } else {
            return;
         }
      }

   }

   public void onData(int requestId, Object data) {
      se.pridatra.lp.Lightpilot.showMessage("Uppgradera", "Din prenumeration har blivit uppgraderad.", null);
   }

   public void onEvent(int requestId, int errorCode, Object data) {
      // Errors are passed on as commands together with their data.
      se.pridatra.lp.Lightpilot.dispatchCommand(errorCode, data);
   }

   public void paintExtra(Graphics graphics) {
      if (this.items.size() != 0) {
         // The count is taken after the prompt was inserted, so only an empty input skips the
         // separator above the bottom row.
         int y = this.originY + this.height - lineHeight - 6 - 1;
         graphics.setColor(Skin.colors[16]);
         graphics.drawLine(this.originX, y, this.originX + this.width, y);
      }

   }
}
