package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavUtils;

/**
 * Displays an about screen with version information and data fetched from the server.
 */
public class AboutScreen extends MessageScreen {
   private ServerRequest downloader=null;  /// Pending server request
   private String aboutText=null;            /// About blurb
   private Object[] resultArgs=null;      /// Data received from the server

   /**
    * Creates an about screen.
    */
   public AboutScreen() {
      super(1, NavUtils.fillOneArg("Om %1", "RouteMate"));
      aboutText="";
      aboutText+="Waymaker by Northbyte Labs\nRouteMate version\nSoftware version 1.8.0 build 5631";
      aboutText+=", id " + ServerRequest.getUserId() + ".";
      // Placeholder text shown until the server answers.
      setText(aboutText+"\n\n"+"H\u00e4mtar data"+"...", 0);
      actions=new MenuCommand[2];
      actions[1]=MenuCommand.create("F\u00f6rl\u00e4ng", (short)45, 1);
      // start fetching data from the server
      downloader=ServerRequest.createRequest(this);
   }

   public boolean handleKey(int keyCode, boolean longPress) {
      switch(keyCode) {
      // Key 8 closes the screen.
      case 8:
         handleCommand((short)0);
         break;
      default:
         super.handleKey(keyCode, longPress);
         break;
      }
      return false;
   }

   public void handleCommand(final short command) {
      // resultArgs stays null until onNotify has run.
      if(command==45)
         LicenseScreen.open(resultArgs);
      else
         Lightpilot.clearOverlay();
   }

   public void onEvent(final int id, final int event, final Object data) {
      // Other events are handed on, the pending request is dropped and the placeholder line is
      // removed.
      Lightpilot.dispatchEvent(event, data, this);
      downloader=null;
      setText(aboutText+"\n\n", 0);
      updateView(false);
   }

   public void onNotify(final int id, final Object answer) {
      // server data received
      resultArgs=(Object[])answer;
      // The first element of the answer is shown as text below the version lines.
      setText(aboutText+"\n\n"+(String)resultArgs[0], 0);
      updateView(false);
   }
}
