/*
 * Shows a two-choice dialog whose buttons issue commands 6 and 7, then dismisses itself and
 * forwards an action code to the owning ItemListScreen. Dismissal returns to the parent dialog or
 * closes the current one. Command 6 runs primaryAction, and three of its codes are handled here:
 * 25 opens url, 24 places a call to phoneNumber, and 91 shows PoiDetails for payload instead of
 * notifying the owner. Command 7 forwards secondaryAction and other commands forward
 * fallbackAction, where -1 forwards nothing. handleKeyPress maps key presses onto these commands.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.NavUtils;

public class ConfirmDialog extends DialogScreen {
   
   private ItemListScreen owner;
   
   /**
    * Forwarded to the owner on command 6. After a url is opened or a call is placed it is
    * overwritten with secondaryAction, and the owner receives that value instead.
    */
   private short primaryAction;
   private short secondaryAction;
   private short fallbackAction;
   
   /**
    * When true, key 8 or any key that NavUtils.keyToText maps to text confirms the dialog as
    * command 6.
    */
   public boolean closeOnKey = true;
   /**
    * Gates only the command 0 sent by key 268435205; that key is consumed either way.
    */
   public boolean allowExit  = true;
   
   /**
    * phoneNumber is read only when primaryAction is 24. url is read for command 25 and for
    * primaryAction 25. payload is read only for primaryAction 91 and must be an Address.
    */
   public String phoneNumber = null;
   public String url = null;
   public Object payload = null;
   
   
   public ConfirmDialog(String title, String message, 
                        String label1, String label2, 
                        ItemListScreen owner, 
                        short primaryAction, 
                        short secondaryAction, 
                        short fallbackAction,
                        DialogScreen parentScreen) {
      
      super(2, title);

      setText(message, 0);

      this.owner = owner;
      
      this.primaryAction = primaryAction;
      this.secondaryAction = secondaryAction; 
      this.fallbackAction = fallbackAction;
      
      // Kept as nextDialog so that dismissal shows the parent again instead of closing the dialog
      // stack.
      nextDialog = parentScreen;
      isRoot = false;
      
      // Both branches bind label1 to command 6 and label2 to command 7, so onCommand behaves the
      // same with either presentation.
      if(Lightpilot.useActionButtons()) {
         setActionButtons(label1, (short) 6, label2, (short) 7);
      } else {      
         menuItems = new Command2[2];
         menuItems[0] = Command2.createShortcut(label1, (short) 6, 1, true, 4);
         menuItems[1] = Command2.createShortcut(label2, (short) 7, 2, true, 2);
      }
      updateMenu();
   }

   public void paintContent(Graphics g) {
   }
   
   
   public void onCommand(short cmd) {
      if(cmd == 22) {
         // Command 22 is re-sent as a key 8 press and returns before the dialog is dismissed.
         dispatchKey(8, false);
         return;
      }
      
      // A 901 that arrives after another dialog has become current is dropped, so it cannot close
      // that other dialog.
      if(cmd == 901 && Lightpilot.currentDialog != this) {
         return;
      }
      
      // Dismissal happens before the action, so anything the owner shows in response appears above
      // the parent rather than being closed here.
      if(nextDialog != null) {
         Lightpilot.showDialog(nextDialog);
      } else {
         Lightpilot.closeDialog();
      }
      
      switch(cmd) {
          case 25:
            if(url != null) {
               NavUtils.openUrl(url);
            }
            break;
  
          case 6:
              if(primaryAction == 25 && url != null) {
                 NavUtils.openUrl(url);
                 primaryAction = secondaryAction;
              }
              else if(primaryAction == 24 && phoneNumber != null) {
                 // The call goes through MIDlet.platformRequest with a tel: URI. Any Throwable is
                 // logged and the owner is still notified.
                 try {
                    ((MIDlet) Lightpilot.midlet).platformRequest("tel:" + phoneNumber);
                 } catch (Throwable e) {
                    Lightpilot.logError("Call", e);
                 }
                 primaryAction = secondaryAction;
              }
              else if(primaryAction == 91 && payload != null) {
                 // Returns without notifying the owner, so primaryAction 91 ends in the details
                 // screen only.
                 PoiDetails.show((Address) payload, true);
                 return;
              }
              // Reached for every other primaryAction as well, including -1, which is passed on
              // unchanged.
              owner.onCommand(primaryAction);
              break;

          case 7: {                
             if(secondaryAction != -1) {
                owner.onCommand(secondaryAction);
             }
             break;
          }
          default: { 
             if(fallbackAction != -1) {
                owner.onCommand(fallbackAction);
             }
             
          }
      }
   }
   
   public boolean handleKeyPress(int key, boolean repeat) {
       // Each branch that issues a command returns false; only unmatched keys reach the
       // superclass, whose result is returned.
       if(closeOnKey && (key == 8 || NavUtils.keyToText(key) != null)) {
          onCommand((short) 6);
          return false;
          
       } else if(key == 48 && "Navigatie beëindigen".equals(title)) {
             // Key 48 confirms only when the title is exactly this text.
             onCommand((short) 6);
             return false;
             
       } else if(key == 268435203) {
          onCommand((short) 6);
          return false;
          
       } else if(key == 268435204) {
          onCommand((short) 7);
          return false;
          
       } else if(key == 268435205) {
          if(allowExit) {
             onCommand((short) 0);
          }
          return false;
          
       } else {
          return super.handleKeyPress(key, repeat);
       }
    }
}
