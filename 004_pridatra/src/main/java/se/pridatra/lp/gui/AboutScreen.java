/*
 * Shows version text built once in the constructor, then finishes it asynchronously: the
 * constructor starts a subscription-info request with itself as listener, and onResult or onError
 * later rebuild the message from the saved text2 prefix. Command 45 opens a license form and any
 * other command closes the screen.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Utils;

public class AboutScreen extends TitledForm implements CommandListener2 {
   private ServerRequest service = null;
   /**
    * This prefix is kept so both callbacks can rebuild the message, adding the request result or
    * nothing after it.
    */
   private String text2 = null;

   public AboutScreen() {
      super(1, Utils.format("Om %1", "Roadmate"));
      this.text2 = "";
      this.text2 = this.text2 + "Wayfarer by Nordvik Software Ltd\n" + "Roadmate" + " version\n" + "Software version " + "1.7.0" + " build " + "4846";
      this.text2 = this.text2 + ", id " + ServerRequest.getUserNumber() + ".";
      // This loading notice stays until a callback replaces everything after the prefix.
      this.setMessage(this.text2 + "\n\n" + "Hämtar data" + "...", 0);
      this.commands = new Command2[2];
      this.commands[1] = Command2.create("Förläng", (short)45, 1);
      this.service = ServerRequest.subscriptionInfoRequest(this);
   }

   /**
    * Key 8 is sent as command 0, which onCommand treats as close. Every path returns false.
    */
   public boolean onKey(int key, boolean repeated) {
      switch(key) {
      case 8:
         this.onCommand((short)0);
         break;
      default:
         super.onKey(key, repeated);
      }

      return false;
   }

   public void onCommand(short command) {
      if (command == 45) {
         Lightpilot.show(new LicenseForm(1, null, null));
      } else {
         Lightpilot.dismiss();
      }

   }

   public void onError(int requestId, int errorCode, Object data) {
      Lightpilot.reportError(errorCode, data, this);
      // The finished request is dropped and the message falls back to the version text alone.
      this.service = null;
      this.setMessage(this.text2 + "\n\n", 0);
      this.setFullscreen(false);
   }

   public void onResult(int requestId, Object data) {
      String info = (String)data;
      this.setMessage(this.text2 + "\n\n" + info, 0);
      this.setFullscreen(false);
   }
}
