package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ContactInfo;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.DropDown;

/**
 * Screen that lets the user choose and accept a subscription upgrade.
 */
public class UpgradeScreen extends MessageScreen {
   private DropDown upgradeList=null; /// Drop-down that lets the user choose an upgrade
   private CheckBox acceptCheck=null;           /// Accept terms check box
   private Vector upgrades=null;              /// Upgrades among which the user can choose
   private int selectedIndex=-1;            /// Currently selected upgrade

   /**
    * Constructor.
    * @param introText intro text to be rendered at top of screen
    * @param newUpgrades available upgrades
    */
   public UpgradeScreen(String introText, Vector newUpgrades) {
      super(2, "Uppgradera");
      actions=new MenuCommand[1];
      actions[0]=null;
      upgrades=newUpgrades;
      int upgradeCount=newUpgrades.size();
      // The bottom margin+1+6 pixels are reserved for the list and its divider only when upgrades
      // exist. paintExtra places the divider inside this space.
      setText(introText, upgradeCount==0?0:(margin+1+6));
      if(upgradeCount > 0) {
         // add a prompt as the first entry of the list
         newUpgrades.insertElementAt("V\u00e4lj uppgradering", 0);
         upgradeList=new DropDown(this, null, false);
         upgradeList.setBounds(3, height-3-margin, width-6, margin);
         upgradeList.setOptions(newUpgrades, 0, (short)1);
         addWidget(upgradeList);
      }
   }

   private void showUpgrade(int index) {
      selectedIndex=index;
      if(upgradeList!=null) {
         // The list is disabled and dropped, so the text is replaced only on the first selection.
         upgradeList.selectable=false;
         upgradeList=null;
         setText(((ContactInfo)upgrades.elementAt(selectedIndex)).phone, margin+1+6);
      }
      title=((ContactInfo)upgrades.elementAt(selectedIndex)).name;
      acceptCheck=new CheckBox(this, "Acceptera villkor");
      acceptCheck.setBounds(3, height-reserved-3, reserved, reserved);
      setFocus(addWidget(acceptCheck));
      actions[0]=MenuCommand.create("Uppgradera", (short)22, 1);
      updateView(false);
   }

   public void handleCommand(final short command) {
      switch(command) {
      case 0:
         Lightpilot.clearOverlay();
         break;

      case 1:
         int selected=upgradeList.getSelectedIndex();
         // Index 0 is the prompt and is ignored.
         if(selected>0) {
            showUpgrade(selected);
            Lightpilot.getCanvas().updateCommands();
         }
         break;

      case 22:
         // perform the selected upgrade
         if(selectedIndex==-1)
            return;
         if(acceptCheck.isChecked()) {
            Lightpilot.showProgress("Uppgraderar",
                  ServerRequest.requestUpgrade(((ContactInfo)upgrades.elementAt((selectedIndex==-1)?0:selectedIndex)).version, this));
            break;
         }
         return;

      default:
         break;
      }
   }

   public void onNotify(final int message, final Object data) {
      // tell the user that the upgrade went okay
      Lightpilot.showDialog("Uppgradera", "Din prenumeration har blivit uppgraderad.", null);
   }

   public void paintExtra(Graphics g) {
      // draw divider above the upgrade list
      if(upgrades.size()!=0) {
         // Sits just above the area reserved for the list in the constructor.
         int sepY=this.originY+height-margin-6-1;
         g.setColor(Skin.colors[16]);
         g.drawLine(this.originX, sepY, this.originX+width, sepY);
      }
   }
}
