/*
 * Loads the stored report interval and PIN into a five-option interval list and a numeric PIN
 * field in onShow, then lays them out under a scrolling info text. Going back checks isDirty
 * against the values loaded in onShow and, if anything changed, asks for confirmation, whose code
 * 105 pops the page. Saving converts the chosen option back to milliseconds, stores the trimmed
 * PIN, persists the settings and may send one report request, whose reply only closes the progress
 * dialog.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * Position report settings (view 24): report interval and PIN. Leaving with unsaved changes asks
 * for confirmation.
 */
public class ReportSettingsForm extends Page
{
  private SelectBox intervalField;
  private SelectBox pinField;
  private TextBlock infoLabel;

  /**
   * Option index chosen in onShow. It is the baseline isDirty compares the current selection with.
   */
  private int selectedInterval;
  /**
   * Read only by layout, so changes show after the next layout. Null is drawn as empty text.
   */
  public String infoText;

  public ReportSettingsForm(MainCanvas canvas)
  {
    super(canvas, 4, 24);
    selectedInterval = 0;
    infoText = null;

    scrolling = true;

    menuItems = new ActionCommand[4];
    menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
    menuItems[1] = ActionCommand.create("Spara", (short) 8, 2);

    intervalField = new SelectBox(this, "Rapportintervall", true);
    addItem(intervalField);

    pinField = SelectBox.create(this, "PIN-kod", true, SelectBox.NUMERIC);
    if (pinField instanceof TextInputWidget)
      ((TextInputWidget)pinField).modeSwitchable = false;

    addItem(pinField);

    title = "*";
    setFocus(0);
  }

  public void layout()
  {
    int x = 6;
    int y = 26 + ListScreen.scrollMetrics.lineHeight + 3 + 0;
    int width = this.width - 12;

    // Rebuilt on each layout. paint draws infoLabel, so layout must have run before paint, which
    // onShow ensures.
    infoLabel = new TextBlock(infoText == null ? "" : infoText, ListScreen.scrollMetrics, this.width - 6);

    // The info text's height pushes both fields down, so longer text moves them lower.
    y += infoLabel.getHeight() + 3;

    intervalField.setBounds(x, y, width, ListScreen.spacing);
    y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;

    pinField.setBounds(x, y, width, ListScreen.spacing);
    y += ListScreen.spacing + 3;

    // Set unconditionally, unlike the address form, since the constructor always enables scrolling
    // here.
    contentHeight = y;
  }

  public void onCode(short code)
  {
    switch (code)
    {
      case 0:
        if (overlay != null)
        {
          overlay = null;
          updateDisplay(false);
        }
        else if (!isClosable())
        {
          // Only when the state differs from what onShow loaded. Otherwise the page closes without
          // asking.
          if (isDirty())
            Lightpilot.showDialog(new ConfirmDialog("Information", "Du har ändringar som inte är sparade. \n\nVill du ändå gå tillbaka?", "Ja", "Nej", this, (short)105, (short)-1, (short)-1, null));
          else
            Lightpilot.popHistory();
        }
        break;

      case 105:
        Lightpilot.popHistory();
        break;
      
      case 8:
        // With an overlay open, Spara only closes the overlay and saves nothing.
        if (overlay != null)
        {
          overlay = null;
          updateDisplay(false);
        }
        else
        {
          saveSettings();
          Lightpilot.popHistory();
        }
        break;

      case 22:
        if (overlay == null && getFocusIndex() == 1 && intervalField.getItemCount() > 1)
          dispatchKey(5, false);
        else
          dispatchKey(8, false);
        break;
    }
  }

  public void onShow()
  {
    long ms = Settings.reportIntervalMs;
    Vector items = new Vector();

    items.addElement("Ingen rapportering");
    items.addElement("30 sek");
    items.addElement("1 min");
    items.addElement("5 min");
    items.addElement("15 min");

    selectedInterval = 0;

    // Maps the stored interval to the nearest option. Example: 90000 ms gives "1 min".
    // Long.MAX_VALUE, stored for no reporting, falls through to index 0.
    if (ms < 45000)
      selectedInterval = 1;
    else if (ms < 120000)
      selectedInterval = 2;
    else if (ms < 600000)
      selectedInterval = 3;
    else if (ms < 3600000)
      selectedInterval = 4;

    intervalField.setItems(items, selectedInterval, (short) 1);

    // "0000" is shown when no PIN is stored, and isDirty compares against what is shown.
    pinField.setValue(Settings.reportPin == null ? "0000" : Settings.reportPin);
    layout();
  }

  private boolean isDirty()
  {
    // Both the PIN text and the stored PIN go through the same null-to-"0000" rule used in onShow,
    // so an untouched form is never dirty.
    return selectedInterval != intervalField.getSelectedIndex() || !pinField.getText().trim().equals(Settings.reportPin == null ? "0000" : Settings.reportPin);
  }

  private void saveSettings()
  {
    boolean requestReport = false;
    String pin = pinField.getText().trim();    

    // The five cases match the five items onShow builds, in the same order. Example: index 3
    // stores 300000 ms.
    switch (intervalField.getSelectedIndex())
    {
      case 0:
        // Long.MAX_VALUE stands for no reporting. Only this option, combined with a changed PIN,
        // triggers one report request after saving.
        Settings.reportIntervalMs = Long.MAX_VALUE;
        
        if (!pin.equals(Settings.reportPin))
          requestReport = true;
        
        break;

      case 1:
        Settings.reportIntervalMs = 30000;
        break;

      case 2:
        Settings.reportIntervalMs = 60000;
        break;

      case 3:
        Settings.reportIntervalMs = 300000;
        break;

      case 4:
        Settings.reportIntervalMs = 900000;
        break;
    }

    // Stored for every interval, after the interval switch has already compared it with the old
    // PIN.
    Settings.reportPin = pin;
    Lightpilot.saveSettings();

    // Runs after saveSettings, so the request is built with the new settings already stored.
    if (requestReport)
      Lightpilot.showRequest("Hämtar data", ServerRequest.createReportPositionRequest((Vector) null, this));
  }

  public void paint(Graphics g)
  {
    g.setColor(Skin.palette[3]);

    // Starts 3 px below the 26 px title area and moves with the scroll offset, like the fields
    // that super.paint draws.
    int y = 29 - scrollOffset;

    infoLabel.paintItems(g, 3, y);
    super.paint(g);
  }

  public void onData(int requestId, Object object)
  {
    // The reply content is unused. It only closes the progress dialog.
    Lightpilot.clearDialog();
  }
}
