/*
 * Collects the odometer reading, description and trip type for a trip report and drives its start,
 * stop and sending. show records whether GPS is on and navigates to view 21; onShow then picks the
 * visible buttons from Settings.tripActive and Settings.tripStartTime, and layout stacks the
 * fields, buttons and status text. Button and dialog commands reach onCode, where starting (86,
 * 112), stopping (87) and sending (88, 89) pass through validateInput, which copies the visible
 * fields into Settings. onData handles the server's reply to the report request and resets the
 * tracker.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class GpsSettingsForm extends Page
{
   private SelectBox odometerField;
   private SelectBox descriptionField;
   private SelectBox modeChoice;
   /**
    * Top of the status text, set by layout and used by paint.
    */
   private int contentY;
   /**
    * Text merged into message 197 when no report runs or is kept; null counts as empty.
    */
   public String statusText;
   private boolean gpsEnabled;
   private boolean scrollable2;
   /**
    * Stop (87) while a report runs, otherwise send (89) for a kept report.
    */
   private Button primaryButton;
   /**
    * Back (0) or start (86), shown only when no report runs.
    */
   private Button secondaryButton;

   public static void show(boolean gpsEnabled, boolean closeDialog)
   {
      GpsSettingsForm form = (GpsSettingsForm) Lightpilot.getView(21);
      // gpsEnabled decides which command secondaryButton offers on the next onShow.
      form.gpsEnabled = gpsEnabled;
      Lightpilot.navigateTo(21, closeDialog);
   }

   public GpsSettingsForm(MainCanvas context)
   {
      super(context, 6, 21);
      scrolling = true;
      title = StringTable.strings[417];
      // The menu has one entry, command 0 (back).
      menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 2) };
      odometerField = SelectBox.create(this, StringTable.strings[420], true, SelectBox.NUMERIC);
      descriptionField = SelectBox.create(this, StringTable.strings[421], true, SelectBox.CAPS_SENTENCE);
      // Numeric odometer input, with mode switching turned off when the widget is a text input.
      if (odometerField instanceof TextInputWidget)
         ((TextInputWidget) odometerField).modeSwitchable = false;
      modeChoice = new SelectBox(this, StringTable.strings[423], true);
      Vector labels = new Vector();
      labels.addElement(StringTable.strings[424]);
      labels.addElement(StringTable.strings[425]);
      labels.addElement(StringTable.strings[426]);
      labels.addElement(StringTable.strings[427]);
      labels.addElement(StringTable.strings[428]);
      labels.addElement(StringTable.strings[429]);
      labels.addElement(StringTable.strings[430]);
      // Starts at the saved trip type; changing it raises command 39, which stores and saves it.
      modeChoice.setItems(labels, Settings.tripType, (short) 39);
      odometerField.hint = StringTable.strings[57];
      descriptionField.hint = StringTable.strings[57];
      addItem(odometerField);
      addItem(descriptionField);
      addItem(modeChoice);
      primaryButton = new Button(this, "", (short) -1);
      addItem(primaryButton);
      secondaryButton = new Button(this, "", (short) -1);
      addItem(secondaryButton);
      // Focus starts on the odometer field, the first item.
      setFocus(0);
   }

   public void onShow()
   {
      Button toFocus = null;
      // While a trip report runs, only primaryButton (command 87) is shown. Otherwise primaryButton (command 89)
      // appears only when an unsaved report is kept, and secondaryButton offers 0 or 86 depending on
      // gpsEnabled.
      scrollable2 = false;
      primaryButton.visible = false;
      secondaryButton.visible = false;
      if (Settings.tripActive)
      {
         primaryButton.label = StringTable.strings[204];
         primaryButton.actionCode = 87;
         primaryButton.visible = true;
         toFocus = primaryButton;
         // scrollable2 makes layout scroll the focused label into view.
         scrollable2 = true;
      }
      else
      {
         if (Settings.tripStartTime > 0L)
         {
            primaryButton.label = StringTable.strings[144];
            primaryButton.actionCode = 89;
            primaryButton.visible = true;
            toFocus = primaryButton;
            scrollable2 = true;
         }
         if (gpsEnabled)
         {
            secondaryButton.label = StringTable.strings[147];
            secondaryButton.actionCode = 0;
            secondaryButton.visible = true;
         }
         else
         {
            secondaryButton.label = StringTable.strings[203];
            secondaryButton.actionCode = 86;
            secondaryButton.visible = true;
         }
      }
      // Only primaryButton, the fourth item, is ever focused this way.
      if (toFocus != null)
         setFocus(3);
      else
         focusFirst();
      // Layout comes last because it depends on the visibility just set.
      layout();
   }

   public Vector collectMenuItems()
   {
      // Contributes no extra menu items.
      Vector buttons = new Vector();
      return buttons;
   }

   public void layout()
   {
      int width = this.width;
      int x = 8;
      int innerWidth = width - 16;
      // Content starts 34 pixels down, plus one label line.
      int y = 26 + 8;
      y += ListScreen.scrollMetrics.lineHeight;
      // odometerField takes space only when no report runs. Each text field moves y down by its height,
      // both line heights and 7 pixels.
      if (!Settings.tripActive)
      {
         odometerField.setBounds(x, y, innerWidth, ListScreen.lineHeight);
         odometerField.visible = true;
         y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;
      }
      else
         odometerField.visible = false;
      descriptionField.setBounds(x, y, innerWidth, ListScreen.lineHeight);
      y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;
      modeChoice.setBounds(x, y, innerWidth, ListScreen.lineHeight);
      // The choice box advances only by its height and 7 pixels, with no label lines.
      y += ListScreen.lineHeight + 4 + 3;
      if (primaryButton.visible)
      {
         // The button is centred within the inner width at its preferred width.
         int compactWidth = Math.max(width / 3, ListScreen.titleStyle.measureWidth(primaryButton.label) + 6);
         // With width 240 and a label 50 pixels wide, compactWidth = max(80, 56) = 80 and x = (224
         // - 80) / 2 = 72.
         primaryButton.setBounds((innerWidth - compactWidth) / 2, y, compactWidth, ListScreen.spacing);
         y += ListScreen.spacing + 4;
      }
      if (secondaryButton.visible)
      {
         int compactWidth = Math.max(width / 3, ListScreen.titleStyle.measureWidth(secondaryButton.label) + 6);
         secondaryButton.setBounds((innerWidth - compactWidth) / 2, y, compactWidth, ListScreen.spacing);
         y += ListScreen.spacing + 4;
      }
      contentY = y + 4;
      contentHeight = contentY + buildStatusText().getHeight() + 8;
      // The offset aims 4 pixels above the focused item, clamped to 0..contentHeight - height;
      // with contentHeight 400, height 300 and posY 350 it becomes min(100, 346) = 100.
      if (scrollable2)
         scrollOffset = Math.max(0, Math.min(contentHeight - height, getFocusedItem().posY - 4));
   }

   public void onCode(short id)
   {
      switch (id)
      {
      // Back: dismisses an overlay first, otherwise leaves unless isClosable returns true.
      case 0:
         if (overlay != null)
         {
            overlay = null;
            updateDisplay(false);
         }
         else if (!isClosable())
            Lightpilot.popHistory();
         break;
      case 22:
         // Command 22 is forwarded as key 8.
         dispatchKey(8, false);
         break;
      case 39:
         int mode = modeChoice.getSelectedIndex();
         // The trip type is saved immediately.
         Settings.tripType = mode;
         Lightpilot.saveSettings();
         break;
      // Start: an open overlay is dismissed first; with a kept unsaved report the user confirms
      // first and the dialog's command 112 starts recording; otherwise 112 runs at once.
      case 86:
         if (overlay != null)
         {
            overlay = null;
            updateDisplay(false);
         }
         else if (Settings.tripStartTime != 0L)
            Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[203], StringTable.strings[395], StringTable.strings[149],
                  StringTable.strings[150], this, (short) 112, (short) 7, (short) 7, null));
         else
            onCode((short) 112);
         break;
      case 87:
         // With no valid position reported, the dialog's command 111 drops the report and leaves. Otherwise the report ends, the
         // labels are rebuilt, and valid input leads on to the confirmation in 88.
         if (Settings.tripStartLatitude == 0)
            Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[204], StringTable.strings[394], StringTable.strings[151],
                  StringTable.strings[157], this, (short) 111, (short) -1, (short) -1, null));
         else
         {
            PositionTracker.startTrip();
            onShow();
            if (validateInput())
               onCode((short) 88);
            updateDisplay(false);
         }
         break;
      case 88:
         // A confirmation dialog whose command 89 sends the report.
         if (validateInput())
            Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[144], StringTable.strings[386], StringTable.strings[149],
                  StringTable.strings[150], this, (short) 89, (short) 7, (short) 7, null));
         break;
      case 89:
         if (validateInput())
         {
            // A successful reply reaches onData.
            ServerRequest conn = ServerRequest.createTripReportRequest(Settings.tripDestination, this);
            Lightpilot.showRequest(StringTable.strings[260], conn);
         }
         break;
      // Drops the recorded report and leaves.
      case 111:
         PositionTracker.reset();
         Lightpilot.popHistory();
         break;
      case 112:
         if (validateInput())
         {
            // The report starts only after the input validates.
            PositionTracker.startRecording(false);
            onShow();
            updateDisplay(false);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Reads only visible fields. A blank odometer field stores -1. A non-integer shows an error,
    * returns false and keeps the old gpsStartInterval. The description text is stored untrimmed.
    */
   private boolean validateInput()
   {
      String line;
      if (odometerField.visible)
      {
         line = odometerField.getText().trim();
         if (line.length() == 0)
            Settings.startOdometer = -1;
         else
         {
            try
            {
               // "42" stores 42; surrounding spaces were trimmed above.
               Settings.startOdometer = Integer.parseInt(line);
            }
            catch (NumberFormatException e)
            {
               Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[422], null);
               return false;
            }
         }
      }
      if (descriptionField.visible)
      {
         line = descriptionField.getText();
         Settings.tripDescription = line;
      }
      return true;
   }

   public void onData(int status, Object result)
   {
      // Clears both fields, drops the report, leaves and shows the confirmation.
      descriptionField.setValue("");
      odometerField.setValue("");
      PositionTracker.reset();
      Lightpilot.popHistory();
      Lightpilot.showMessage(StringTable.strings[144], StringTable.strings[387], null);
   }

   private TextBlock buildStatusText()
   {
      TextBlock text = new TextBlock(ListScreen.selectedStyle, width - 16);
      // Shows the report figures while a report runs or is kept unsaved; otherwise statusText, or "" when null, is
      // merged into text 197.
      if (Settings.tripActive || Settings.tripStartTime != 0L)
         GpsInfoScreen.drawReportStats(text);
      else
      {
         String msg = NavigationUtils.fillFirstArg(statusText == null ? "" : statusText, StringTable.strings[197]);
         text.layoutText(msg);
      }
      return text;
   }

   public void paint(Graphics context)
   {
      context.setColor(Skin.palette[3]);
      // Paint status text
      TextBlock text = buildStatusText();
      // contentHeight is recomputed from the height actually painted, replacing layout's estimate.
      contentHeight = contentY + 4 + text.paintItems(context, 8, contentY - scrollOffset);
      super.paint(context);
   }
}
