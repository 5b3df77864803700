package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Attribute;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ListEntry;

/**
 * Lets the user pick an upgrade, accept the terms and send the upgrade request.
 */
public class UpgradeScreen extends TitledForm implements CommandListener2 {
   private ChoiceField upgradeList = null;
   private ListEntry acceptCheck = null;
   private Vector items = null;
   private int selected = -1;

   public UpgradeScreen(String message, Vector upgrades) {
      super(2, "Uppgradera");
      this.commands = new Command2[1];
      // No action command exists until an upgrade is chosen.
      this.commands[0] = null;
      this.items = upgrades;
      int count = upgrades.size();
      // Room for the choice row is reserved only when upgrades exist.
      this.setMessage(message, count == 0 ? 0 : 6 + rowHeight + 1);
      if (count > 0) {
         // Inserts a prompt at index 0 of the caller's vector, so real upgrades start at 1 and
         // must be Attribute objects.
         upgrades.insertElementAt("Välj uppgradering", 0);
         this.upgradeList = new ChoiceField(this, null, false);
         this.upgradeList.setBounds(3, this.height - 3 - rowHeight, this.width - 6, rowHeight);
         this.upgradeList.setItems(upgrades, 0, (short)1);
         this.addWidget(this.upgradeList);
      }

   }

   /**
    * Replaces the list with the chosen upgrade's detail, title and a terms checkbox, then enables
    * the Upgrade command (22).
    */
   private void selectUpgrade(int index) {
      this.selected = index;
      if (this.upgradeList != null) {
         this.upgradeList.visible = false;
         this.upgradeList = null;
         this.setMessage(((Attribute)this.items.elementAt(this.selected)).detail, 6 + rowHeight + 1);
      }

      this.title = ((Attribute)this.items.elementAt(this.selected)).label;
      this.acceptCheck = new ListEntry(this, "Acceptera villkor");
      this.acceptCheck.setBounds(3, this.height - checkboxSize - 3, checkboxSize, checkboxSize);
      this.setFocus(this.addWidget(this.acceptCheck));
      this.commands[0] = Command2.create("Uppgradera", (short)22, 1);
      this.setFullscreen(false);
   }

   public void onCommand(short command) {
      switch(command) {
      case 0:
         Lightpilot.dismiss();
         break;
      case 1:
         int index = this.upgradeList.getSelectedIndex();
         // Index 0 is the prompt and selects nothing.
         if (index > 0) {
            this.selectUpgrade(index);
            Lightpilot.getDisplay().updateCommands();
         }
         break;
      case 22:
         // Upgrade is ignored until an entry is chosen and the terms box is checked.
         if (this.selected == -1) {
            return;
         }

         if (this.acceptCheck.isChecked()) {
            Lightpilot.showProgress("Uppgraderar", ServerRequest.upgradeRequest(((Attribute)this.items.elementAt(this.selected == -1 ? 0 : this.selected)).code, this));
         } else {
            return;
         }
      }

   }

   public void onResult(int requestId, Object data) {
      Lightpilot.showMessage("Uppgradera", "Din prenumeration har blivit uppgraderad.", null);
   }

   public void onError(int requestId, int errorCode, Object data) {
      Lightpilot.showError(errorCode, data);
   }

   public void paintExtra(Graphics graphics) {
      // Draws a separator above the choice row, only when upgrades were given.
      if (this.items.size() != 0) {
         int y = this.top + this.height - rowHeight - 6 - 1;
         graphics.setColor(Skin.colors[16]);
         graphics.drawLine(this.left, y, this.left + this.width, y);
      }

   }
}
