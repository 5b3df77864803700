package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.SwitchWidget;

public class GpsSettingsForm extends TitleBarScreen
{
   private ChoiceField startField;
   private ChoiceField endField;
   private ChoiceField modeChoice;
   private int contentY;
   public String statusText;
   private boolean gpsEnabled;
   private boolean scrollable2;
   private LabelItem statusLabel;
   private LabelItem detailLabel;

   public static void show(boolean gpsEnabled, boolean refresh)
   {
      GpsSettingsForm form = (GpsSettingsForm) Lightpilot.getScreen(21);
      // gpsEnabled decides which command detailLabel offers on the next onTick.
      form.gpsEnabled = gpsEnabled;
      Lightpilot.showScreen(21, refresh);
   }

   public GpsSettingsForm(Display context)
   {
      super(context, 6, 21);
      scrollable = true;
      setTitle(Strings.texts[417]);
      startField = ChoiceField.create(this, Strings.texts[420], true, ChoiceField.STYLE_WIDE);
      endField = ChoiceField.create(this, Strings.texts[421], true, ChoiceField.STYLE_NARROW);
      if (startField instanceof SwitchWidget)
         ((SwitchWidget) startField).animated = false;
      modeChoice = new ChoiceField(this, Strings.texts[423], true);
      Vector labels = new Vector();
      labels.addElement(Strings.texts[424]);
      labels.addElement(Strings.texts[425]);
      labels.addElement(Strings.texts[426]);
      labels.addElement(Strings.texts[427]);
      labels.addElement(Strings.texts[428]);
      labels.addElement(Strings.texts[429]);
      labels.addElement(Strings.texts[430]);
      // Seven mode labels; the stored index is preselected and each change fires event 39.
      modeChoice.setItems(labels, Settings.gpsModeIndex, (short) 39);
      startField.placeholder = Strings.texts[57];
      endField.placeholder = Strings.texts[57];
      addWidget(startField);
      addWidget(endField);
      addWidget(modeChoice);
      statusLabel = new LabelItem(this, "", (short) -1);
      addWidget(statusLabel);
      detailLabel = new LabelItem(this, "", (short) -1);
      addWidget(detailLabel);
      setFocus(0);
   }

   public void onTick(int command)
   {
      LabelItem toFocus = null;
      // When licensed, only statusLabel (command 87) is shown. Otherwise statusLabel (command 89)
      // appears only when a trial expiry is set, and detailLabel offers 0 or 86 depending on
      // gpsEnabled.
      scrollable2 = false;
      statusLabel.visible = false;
      detailLabel.visible = false;
      if (Settings.licensed)
      {
         statusLabel.text = Strings.texts[204];
         statusLabel.command = 87;
         statusLabel.visible = true;
         toFocus = statusLabel;
         // scrollable2 makes isDirty scroll the focused label into view.
         scrollable2 = true;
      }
      else
      {
         if (Settings.trialExpiry > 0L)
         {
            statusLabel.text = Strings.texts[144];
            statusLabel.command = 89;
            statusLabel.visible = true;
            toFocus = statusLabel;
            scrollable2 = true;
         }
         if (gpsEnabled)
         {
            detailLabel.text = Strings.texts[147];
            detailLabel.command = 0;
            detailLabel.visible = true;
         }
         else
         {
            detailLabel.text = Strings.texts[203];
            detailLabel.command = 86;
            detailLabel.visible = true;
         }
      }
      if (toFocus != null)
         focusWidget(toFocus);
      else
         focusFirstFocusable();
      isDirty();
   }

   public Vector collectMenuItems()
   {
      Vector buttons = new Vector();
      return buttons;
   }

   public boolean isDirty()
   {
      int width = getInnerHeight();
      int x = 8;
      int innerWidth = width - 16;
      int y = leftPad + 8;
      y += ListScreen.styleMetrics.lineHeight;
      // startField takes space only when unlicensed. Each text field moves y down by its height,
      // both line heights and 7 pixels.
      if (!Settings.licensed)
      {
         startField.setBounds(x, y, innerWidth, ListScreen.screenCount);
         startField.visible = true;
         y += ListScreen.screenCount + ListScreen.styleMetrics.lineHeight + ListScreen.bodyStyle.lineHeight + 4 + 3;
      }
      else
         startField.visible = false;
      endField.setBounds(x, y, innerWidth, ListScreen.screenCount);
      y += ListScreen.screenCount + ListScreen.styleMetrics.lineHeight + ListScreen.bodyStyle.lineHeight + 4 + 3;
      modeChoice.setBounds(x, y, innerWidth, ListScreen.screenCount);
      y += ListScreen.screenCount + 4 + 3;
      if (statusLabel.visible)
      {
         // The label is centred within the inner width at its preferred width.
         int compactWidth = statusLabel.getPreferredWidth(width / 3);
         statusLabel.setBounds((innerWidth - compactWidth) / 2, y, compactWidth, ListScreen.gapWidth);
         y += ListScreen.gapWidth + 4;
      }
      if (detailLabel.visible)
      {
         int compactWidth = detailLabel.getPreferredWidth(width / 3);
         detailLabel.setBounds((innerWidth - compactWidth) / 2, y, compactWidth, ListScreen.gapWidth);
         y += ListScreen.gapWidth + 4;
      }
      contentY = y + 4;
      // The content height includes the status text height plus 8.
      contentHeight = contentY + buildStatusText().getHeight() + 8;
      if (scrollable2)
         scrollOffset = Math.max(0, Math.min(contentHeight - height, getFocused().top - 4));
      return false;
   }

   public void handleEvent(short id, Object source)
   {
      switch (id)
      {
      case 0:
         if (popup != null)
         {
            popup = null;
            refresh(false);
         }
         else if (!closeMenu())
            Lightpilot.goBack();
         break;
      case 22:
         // Event 22 acts as a press of key 8.
         handleKeyPress(8, false);
         break;
      case 39:
         int mode = modeChoice.getIndex();
         // The mode is saved as soon as it changes.
         Settings.gpsModeIndex = mode;
         Lightpilot.saveSettings();
         break;
      case 86:
         if (popup != null)
         {
            popup = null;
            refresh(false);
         }
         else if (Settings.trialExpiry != 0L)
            Lightpilot.showDialog(new AlertDialog(Strings.texts[203], Strings.texts[395], Strings.texts[139],
                  Strings.texts[140], this, (short) 112, (short) 7, (short) 7, null));
         else
            handleEvent((short) 112, source);
         break;
      case 87:
         // In GPS state 0 the dialog's command 111 stops GPS and leaves. Otherwise GPS starts, the
         // labels are rebuilt, and valid input leads on to the confirmation in 88.
         if (Settings.gpsState == 0)
            Lightpilot.showDialog(new AlertDialog(Strings.texts[204], Strings.texts[394], Strings.texts[141],
                  Strings.texts[147], this, (short) 111, (short) -1, (short) -1, null));
         else
         {
            Gps.start();
            onTick(1);
            if (validateInput())
               handleEvent((short) 88, source);
            refresh(false);
         }
         break;
      case 88:
         if (validateInput())
            Lightpilot.showDialog(new AlertDialog(Strings.texts[144], Strings.texts[386], Strings.texts[139],
                  Strings.texts[140], this, (short) 89, (short) 7, (short) 7, null));
         break;
      case 89:
         if (validateInput())
         {
            // The reply reaches onCallback whatever its status.
            Connection conn = Connection.create(Settings.gpsRequestData, this);
            Lightpilot.sendRequest(Strings.texts[256], conn);
         }
         break;
      case 111:
         Gps.stop();
         Lightpilot.goBack();
         break;
      case 112:
         if (validateInput())
         {
            // GPS is disabled only after the input validates.
            Gps.setEnabled(false);
            onTick(1);
            refresh(false);
         }
         break;
      default:
         super.handleEvent(id, source);
      }
   }

   /**
    * Reads only visible fields. A blank start field stores -1. A non-integer shows an error,
    * returns false and keeps the old gpsStartInterval. The end text is stored untrimmed.
    */
   private boolean validateInput()
   {
      String line;
      if (startField.visible)
      {
         line = startField.getText().trim();
         if (line.length() == 0)
            Settings.gpsStartInterval = -1;
         else
         {
            try
            {
               Settings.gpsStartInterval = Integer.parseInt(line);
            }
            catch (NumberFormatException e)
            {
               Lightpilot.showMessage(Strings.texts[3], Strings.texts[422], null);
               return false;
            }
         }
      }
      if (endField.visible)
      {
         line = endField.getText();
         Settings.gpsEndText = line;
      }
      return true;
   }

   public void onCallback(Connection conn, int status, Object result)
   {
      // Runs for any status: clears both fields, stops GPS, leaves and shows the confirmation.
      endField.setText("");
      startField.setText("");
      Gps.stop();
      Lightpilot.goBack();
      Lightpilot.showMessage(Strings.texts[144], Strings.texts[387], null);
   }

   private TextBlock buildStatusText()
   {
      TextBlock text = new TextBlock(ListScreen.bodyStyle, getInnerHeight() - 16);
      // Shows GPS status when licensed or on trial; otherwise statusText, or "" when null, is
      // merged into text 197.
      if (Settings.licensed || Settings.trialExpiry != 0L)
         GpsStatusScreen.drawGpsStatus(text);
      else
      {
         String msg = UiUtil.replaceToken1(statusText == null ? "" : statusText, Strings.texts[197]);
         text.setText(msg);
      }
      return text;
   }

   public void paint(Graphics context)
   {
      context.setColor(Colors.palette[3]);
      // Paint status text
      TextBlock text = buildStatusText();
      // The content height is recomputed from the height of the text actually drawn.
      contentHeight = contentY + 4 + text.draw(context, 8, contentY - scrollOffset);
      scrollStep = getFocused().getSpacing();
      // A scroll step of 2 changes only the left label; otherwise the commands are reset with no
      // right command.
      if (scrollStep == 2)
         setLeftLabel(Strings.texts[137]);
      else
         setCommands(Strings.texts[137], (short) 0, null, (short) -1);
      super.paint(context);
   }
}
