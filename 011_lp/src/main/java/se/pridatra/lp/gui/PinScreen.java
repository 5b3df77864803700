package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.com.ConnectionListener;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.SwitchWidget;

/**
 * Edits the PIN and the refresh interval; changes are stored only through the save button.
 */
public class PinScreen extends TitleBarScreen {
   
   private ChoiceField intervalSelector;
   private ChoiceField pinField;
   private TextBlock textLayout;
   private int intervalIndex = 0 ;
   public String message = null;
   
   private LabelItem saveButton;
   
   public PinScreen(Display display) {
      super(display, 4, 20);
      scrollable = true;
      
      intervalSelector = new ChoiceField(this, Strings.texts[583], true);
      addWidget(intervalSelector);
      pinField = ChoiceField.create(this, Strings.texts[582], true, ChoiceField.valueStyle);
      if (pinField instanceof SwitchWidget) {
         ((SwitchWidget)pinField).animated = false;
      }
      addWidget(pinField);
      saveButton = new LabelItem(this, Strings.texts[144], (short) 8);
      addWidget(saveButton);
      setTitle(Strings.texts[581]);
      setFocus(0);
   }

   /**
    * Rebuilds the message block on every layout; paint draws it, so this must run before the first
    * paint, as onTick does.
    */
   public boolean isDirty() {
      final int cw = this.getInnerHeight();
      final int fw = cw - 16;
      int y = topPad + 8 + UiUtil.labelStyle.lineHeight;
      
         textLayout = new TextBlock(message == null ? "" : message,
               UiUtil.labelStyle, cw-8);
         y += textLayout.getHeight() + 4;
       
      intervalSelector.setBounds(8, y, fw, UiUtil.fieldHeight);
      y += UiUtil.fieldHeight + UiUtil.labelStyle.lineHeight + 4 + 3;
      pinField.setBounds(8, y, fw, UiUtil.fieldHeight);
      y += UiUtil.fieldHeight + 4;
      
      final int w = saveButton.getPreferredWidth(cw / 3);
      final int min = y;
      // The button sits 40 px above the bottom but never overlaps the fields.
      final int max = Math.max(height - UiUtil.buttonHeight - 40, min);
      y = max;
      saveButton.setBounds((cw - w) / 2, y, w, UiUtil.buttonHeight);
      y += UiUtil.buttonHeight + 8;
      contentHeight = y;
      return true;
   }

   public void handleEvent(short event, Object command) {
      switch (event) {
         case 0: // back
            if (popup != null) {
               popup = null;
               refresh(false);
            } else {
               if (!tryClose()) {
                  // With unsaved edits, confirming the dialog posts 105, which leaves without
                  // saving.
                  if (hasChanges()) {
                     Lightpilot.showDialog(new AlertDialog(Strings.texts[3],
                           Strings.texts[388],
                           Strings.texts[139], Strings.texts[140], this, (short) 105,
                           (short) -1, (short) -1, null));
                  }
                  else {
                     Lightpilot.goBack();
                  }
               }
            }
            break;
         case 8: // save
            if (popup != null) {
               popup = null;
               refresh(false);
            } else {
               saveSettings();
               Lightpilot.goBack();
            }
            break;
         case 105: // discard changes
            Lightpilot.goBack();
            break;
      }
   }


   /**
    * Maps the stored interval to a choice: 30000 gives 1, 60000 gives 2, 900000 gives 4, and
    * 3600000 or more, including Long.MAX_VALUE, gives 0.
    */
   public void onTick(int timestamp) {
      final long interval = Settings.refreshInterval;
      Vector v = new Vector();
      v.addElement(Strings.texts[584]);
         v.addElement("30 "+Strings.texts[20]);
         v.addElement("1 "+Strings.texts[19]);
         v.addElement("5 "+Strings.texts[19]);
         v.addElement("15 "+Strings.texts[19]);
      // pick the closest interval choice; index 0 means updates are off
      intervalIndex = 0;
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
      // An unset PIN is shown as "0000".
      pinField.setText(Settings.pin == null ? "0000" : Settings.pin);
      isDirty();
   }
   
   /**
    * Compares against the index chosen at the last tick; with no stored PIN any field text counts
    * as a change.
    */
   private boolean hasChanges() {
      return this.intervalIndex != intervalSelector.getSelectedIndex() ||
            !pinField.getText().trim().equals(Settings.pin);
   }
   
   private void saveSettings() {
      boolean updateUser = false;
      final String pin = pinField.getText().trim();
      switch (intervalSelector.getSelectedIndex()) {
         // Index 0 stores Long.MAX_VALUE; only this case requests a server update, and only when
         // the PIN differs.
         case 0:
            Settings.refreshInterval = Long.MAX_VALUE ;
            if (!pin.equals(Settings.pin)) {
               updateUser = true;
            }
         break;
         case 1:
            Settings.refreshInterval = 30000L ;
         break;
         case 2:
            Settings.refreshInterval = 60000L ;
         break;
         case 3:
            Settings.refreshInterval = 300000L ;
         break;
         case 4:
            Settings.refreshInterval = 900000L ;
         break;
      }
      // Must follow the comparison above, otherwise updateUser could never become true.
      Settings.pin = pin;
      Lightpilot.saveSettings();
      if (updateUser) {
         // Progress ends in onCallback, which finishes the task.
         Connection cb = Connection.createList((Vector) null, (ConnectionListener) this);
         Lightpilot.startTask(Strings.texts[244], cb);
      }
         
   }

   /**
    * The message is drawn before the widgets so they paint over it, and it moves with
    * scrollOffset.
    */
   public void paint(Graphics g) {
      g.setColor(Palette.colors[3]);
      textLayout.draw(g, 4, topPad + 4 - scrollOffset);
      super.paint(g);
      
   }
   
   public void onCallback(Connection sender, int type, Object data) {
      Lightpilot.finishTask();
   }

}
