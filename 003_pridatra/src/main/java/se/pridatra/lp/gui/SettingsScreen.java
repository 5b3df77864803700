/*
 * Builds a settings form of check boxes that mirror static Settings fields. onShow loads each box
 * from its field, and command 0 writes the boxes back, saves them and returns to the previous
 * screen. The constructor stacks the boxes in one column. paintWidgets draws section headings
 * above the boxes before the widgets themselves.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.Spinner;
import se.pridatra.lp.widget.Widget;

/**
 * Screen for user settings.
 */
public class SettingsScreen extends BaseScreen {
   private CheckBox speedCameraCheck;    /// Speed camera warning toggle
   private CheckBox overviewCheck;
   private CheckBox secondaryCheck;
   private CheckBox tcpPortCheck;       /// Alternative TCP port toggle
   private CheckBox autoRerouteCheck;   /// Auto-reroute toggle
   private Spinner volumeSlider;      /// Sound volume setting

   public SettingsScreen(MapCanvas canvas) {
      super(canvas, 8, 15);
      title="Inst\u00e4llningar";
      int i, x=6, w=WidgetScreen.reserved;
      // Rows start one text line below the top margin, leaving room for the first heading. Each
      // check box is a w-by-w square, so the next row sits w+3 pixels lower.
      i=16+bodyFont.height;
      speedCameraCheck=new CheckBox(this, "Fartkameravarn.");
      speedCameraCheck.setBounds(x, i, w, w);
      addWidget(speedCameraCheck);
      i+=w+3;

      tcpPortCheck=new CheckBox(this, "Alternativ TCP-port");
      tcpPortCheck.setBounds(x, i, w, w);
      addWidget(tcpPortCheck);
      // This larger step leaves a bodyFont.height gap for the "Navigation:" heading that
      // paintWidgets draws above the next box.
      i+=w+6+bodyFont.height;

      autoRerouteCheck=new CheckBox(this, "Aut. omruttning");
      autoRerouteCheck.setBounds(x, i, w, w);
      addWidget(autoRerouteCheck);
      i+=w+3;
   }

   public void layout() {}

   /**
    * This must run before the screen is used, because command 0 copies every box back into
    * Settings whether or not the user changed it.
    */
   public void onShow() {
      // initialize state from settings
      if(overviewCheck!=null) {
         overviewCheck.setChecked(Settings.showHints);
         secondaryCheck.setChecked(Settings.showTraffic);
      }
      tcpPortCheck.setChecked(Settings.gpsOn);
      autoRerouteCheck.setChecked(Settings.soundOn);
      speedCameraCheck.setChecked(Settings.newFeature);
      if(volumeSlider!=null)
         volumeSlider.setValue(Settings.zoomStep/10);
   }
   
   public void handleCommand(final short command) {
      switch(command) {
      case 0:
         if(overviewCheck!=null) {
            Settings.showHints=overviewCheck.isChecked();
            Settings.showTraffic=secondaryCheck.isChecked();
         }
         Settings.gpsOn=tcpPortCheck.isChecked();
         Settings.soundOn=autoRerouteCheck.isChecked();
         Settings.newFeature=speedCameraCheck.isChecked();
         if(volumeSlider!=null)
            Settings.zoomStep=(byte)(volumeSlider.getValue()*10);
         // Saves the new values, then leaves the screen. Any other command is ignored.
         Lightpilot.saveSettings();
         Lightpilot.goBack();
         break;
      default:
         break;
      }
   }

   public void paintWidgets(Graphics g) {
      g.setColor(Skin.colors[3]);
      Widget w=null;
      if(speedCameraCheck!=null)
         w=speedCameraCheck;
      else if(secondaryCheck!=null)
         w=secondaryCheck;
      else
         w=tcpPortCheck;
      // Each heading sits one text line above its first widget and 3 pixels to the left of it.
      bodyFont.drawText(g, "\u00d6vergripande:", w.x-3, w.y-bodyFont.height);
      bodyFont.drawText(g, "Navigation:", autoRerouteCheck.x-3, autoRerouteCheck.y-bodyFont.height);
      if(volumeSlider!=null)
         boldFont.drawText(g, "Ljudvolym:", autoRerouteCheck.x, volumeSlider.y+3);

      // The base class paints the widgets after the headings.
      super.paintWidgets(g);
   }
}
