/*
 * Edits how often the position is reported and the PIN sent with reports, and stores both in
 * Settings. onShow maps the stored interval in milliseconds to a choice index, keeps that index in
 * intervalIndex and lays the screen out; hasChanges compares the widgets with that index and with
 * the stored PIN. Back asks for confirmation when something changed, while the save command writes
 * the settings and leaves the screen. Switching reports off with a new PIN also sends a
 * position-report request, whose answer reaches onData, which only clears the dialog.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class PinScreen extends Page {
   
   private SelectBox intervalSelector;
   private SelectBox pinField;
   private TextBlock textLayout;
   /**
    * Index shown when the screen opened, which hasChanges uses to detect an edited interval.
    */
   private int intervalIndex = 0 ;
   /**
    * Text drawn above the fields; layout reads it on every run, so a new value shows after the
    * next layout.
    */
   public String message = null;
   
   private Button saveButton;
   
   public PinScreen(MainCanvas display) {
      super(display, 4, 20);
      scrolling = true;
      
      intervalSelector = new SelectBox(this, StringTable.strings[620], true);
      addItem(intervalSelector);
      pinField = SelectBox.create(this, StringTable.strings[619], true, SelectBox.NUMERIC);
      // Mode switching is turned off so the PIN stays in numeric entry.
      if (pinField instanceof TextInputWidget) {
         ((TextInputWidget)pinField).modeSwitchable = false;
      }
      addItem(pinField);
      saveButton = new Button(this, StringTable.strings[154], (short) 8);
      addItem(saveButton);
      title = StringTable.strings[618];
      setFocus(0);
   }

   /**
    * Rebuilds the message block on every layout; paint draws it, so this must run before the first
    * paint, as onShow does.
    */
   public void layout() {
      final int cw = this.width;
      final int fw = cw - 16;
      int y = 26 + 8 + ListScreen.scrollMetrics.lineHeight;
      
         textLayout = new TextBlock(message == null ? "" : message,
               ListScreen.scrollMetrics, cw-8);
         y += textLayout.getHeight() + 4;
       
      intervalSelector.setBounds(8, y, fw, ListScreen.lineHeight);
      y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + 4 + 3;
      pinField.setBounds(8, y, fw, ListScreen.lineHeight);
      y += ListScreen.lineHeight + 4;
      
      // The button is at least a third of the width and never narrower than its label plus 6 px.
      final int w = Math.max(cw / 3, ListScreen.titleStyle.measureWidth(saveButton.label) + 6);
      final int min = y;
      // The button is kept 40 px above the bottom unless the fields already reach further: height
      // 320 with spacing 30 puts it at y 250, but content ending at 270 puts it at 270.
      final int max = Math.max(height - ListScreen.spacing - 40, min);
      y = max;
      saveButton.setBounds((cw - w) / 2, y, w, ListScreen.spacing);
      y += ListScreen.spacing + 8;
      contentHeight = y;
   }

   public void onCode(short event) {
      switch (event) {
         case 0: // back
            // An open overlay is closed first; leaving is handled only when there is none.
            if (overlay != null) {
               overlay = null;
               updateDisplay(false);
            } else {
               if (!isClosable()) {
                  // With pending edits, the confirm dialog raises event 105 to leave without
                  // saving; without edits the screen leaves at once.
                  if (hasChanges()) {
                     Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[5],
                           StringTable.strings[407],
                           StringTable.strings[149], StringTable.strings[150], this, (short) 105,
                           (short) -1, (short) -1, null));
                  }
                  else {
                     Lightpilot.popHistory();
                  }
               }
            }
            break;
         case 8: // save
            // Save also only closes an open overlay, so a second press is needed to save.
            if (overlay != null) {
               overlay = null;
               updateDisplay(false);
            } else {
               saveSettings();
               Lightpilot.popHistory();
            }
            break;
         case 105: // discard changes
            Lightpilot.popHistory();
            break;
      }
   }


   public void onShow() {
      final long interval = Settings.reportIntervalMs;
      Vector v = new Vector();
      v.addElement(StringTable.strings[621]);
         v.addElement("30 "+StringTable.strings[22]);
         v.addElement("1 "+StringTable.strings[21]);
         v.addElement("5 "+StringTable.strings[21]);
         v.addElement("15 "+StringTable.strings[21]);
      // pick the closest interval choice; index 0 means updates are off
      intervalIndex = 0;
      // Example: 300000 ms is below 600000, so index 3 is shown, the choice that saveSettings
      // stores as 300000; Long.MAX_VALUE, written when reports are off, passes every test and
      // stays at index 0.
      if (interval < 45000L) {
         intervalIndex = 1;
      } else if (interval < 120000L) {
         intervalIndex = 2;
      } else if (interval < 600000L) {
         intervalIndex = 3;
      } else if (interval < 3600000L) {
         intervalIndex = 4;
      } 
      
      intervalSelector.setItems(v, intervalIndex, (short) 1);
      // With no stored PIN the field shows "0000", which hasChanges treats as unchanged.
      pinField.setValue(Settings.reportPin == null ? "0000" : Settings.reportPin);
      layout();
   }
   
   /**
    * Compares against the index chosen at the last tick; with no stored PIN the "0000" shown counts
    * as unchanged.
    */
   private boolean hasChanges() {
      return this.intervalIndex != intervalSelector.getSelectedIndex() ||
            !pinField.getText().trim().equals(Settings.reportPin == null ? "0000" : Settings.reportPin);
   }
   
   private void saveSettings() {
      boolean updateUser = false;
      final String pin = pinField.getText().trim();
      // The choices map to 30000, 60000, 300000 and 900000 ms, and index 0 stores Long.MAX_VALUE.
      switch (intervalSelector.getSelectedIndex()) {
         case 0:
            Settings.reportIntervalMs = Long.MAX_VALUE ;
            // Only the off choice compares the PIN with the stored one; a changed PIN there
            // triggers the server request below.
            if (!pin.equals(Settings.reportPin)) {
               updateUser = true;
            }
         break;
         case 1:
            Settings.reportIntervalMs = 30000L ;
         break;
         case 2:
            Settings.reportIntervalMs = 60000L ;
         break;
         case 3:
            Settings.reportIntervalMs = 300000L ;
         break;
         case 4:
            Settings.reportIntervalMs = 900000L ;
         break;
      }
      // The PIN is stored for every choice, even when it is unchanged.
      Settings.reportPin = pin;
      Lightpilot.saveSettings();
      if (updateUser) {
         // Progress ends in onData, which finishes the task.
         ServerRequest cb = ServerRequest.createReportPositionRequest((Vector) null, this);
         Lightpilot.showRequest(StringTable.strings[260], cb);
      }
         
   }

   public void paint(Graphics g) {
      g.setColor(Skin.palette[3]);
      // The message is drawn first, at a y that follows scrollOffset, so it scrolls with the
      // content and the widgets are painted over it.
      textLayout.paintItems(g, 4, 26 + 4 - scrollOffset);
      super.paint(g);
      
   }
   
   public void onData(int type, Object data) {
      Lightpilot.clearDialog();
   }

}
