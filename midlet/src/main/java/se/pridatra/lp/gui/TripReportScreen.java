/*
 * Runs the trip-recording form: start, pause, resume, end and upload a trip, with optional
 * odometer and description and a trip type. onShow sets the two buttons' labels and action codes
 * from Settings.tripActive, tripPaused, tripStartTime and isRunning. Button codes come back to
 * onCode, which calls PositionTracker and re-runs onShow so the buttons follow the new state.
 * saveInputs copies the fields into Settings and must succeed before any step that records or
 * uploads. layout and paint share contentY, where the header with trip stats or a start prompt is
 * drawn below the buttons.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class TripReportScreen extends Page
  {
  private SelectBox odometerField;
  private SelectBox descriptionField;
  private SelectBox tripTypeField;
  /**
   * Top of the header block, set by layout and used by paint.
   */
  private int contentY;
  public String routeName;
  /**
   * isRunning picks the secondary button when no trip is active: cancel (code 0, leaves the
   * screen) or start. hasPrimaryAction makes layout scroll to the focused button.
   */
  private boolean isRunning, hasPrimaryAction;
  private Button primaryButton, secondaryButton;

  public static void show(boolean active, boolean closeDialog)
    {
    TripReportScreen screen = (TripReportScreen)Lightpilot.getView(21);
    screen.isRunning = active;
    Lightpilot.navigateTo(21, closeDialog);
    }

  public TripReportScreen(MainCanvas scrhost)
    {
    super(scrhost, 6, 21);
    scrolling = true;
    title = "Reisrapport";
    menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short)0, 1) };
    odometerField = SelectBox.create(this, "Huidige km-stand", true, SelectBox.NUMERIC);
    descriptionField = SelectBox.create(this, "Beschrijving van route", true, SelectBox.CAPS_SENTENCE);
    if (odometerField instanceof TextInputWidget)
      ((TextInputWidget)odometerField).modeSwitchable = false;
    tripTypeField = new SelectBox(this, "Type reis", true);
    Vector data = new Vector();
    data.addElement("Prive reis");
    data.addElement("Zakelijke reis");
    data.addElement("Lopend");
    data.addElement("Fietsend");
    data.addElement("Hardlopend");
    data.addElement("Anders 1");
    data.addElement("Anders 2");
    // The list position is the stored trip type; command 39 writes the new index back to
    // Settings.tripType.
    tripTypeField.setItems(data, Settings.tripType, (short)39);
    odometerField.hint = "(Optioneel)";
    descriptionField.hint = "(Optioneel)";
    addItem(odometerField);
    addItem(descriptionField);
    addItem(tripTypeField);
    // Both buttons start with no label and code -1 and are filled in by onShow.
    primaryButton = new Button(this, "", (short)-1);
    addItem(primaryButton);
    secondaryButton = new Button(this, "", (short)-1);
    addItem(secondaryButton);
    setFocus(0);
    }

  public void prefillDescription(String description)
    {
    // Fills the description only when it is empty, so typed text is never overwritten.
    if (descriptionField.getText().length() == 0)
      descriptionField.setValue(description);
    }

  /**
   * Active and paused shows end plus resume, with focus on resume; active only, end plus pause.
   * Inactive with a recorded start time shows save plus cancel or start; otherwise only cancel or
   * start, with focus on the first item.
   */
  public void onShow()
    {
    Button toSelect = null;
    hasPrimaryAction = false;
    primaryButton.visible = false;
    secondaryButton.visible = false;
    if (Settings.tripActive)
      {
      primaryButton.label = "Beëindig";
      primaryButton.actionCode = 87;
      primaryButton.visible = true;
      toSelect = primaryButton;
      hasPrimaryAction = true;
      if (Settings.tripPaused)
        {
        secondaryButton.label = "Hervat";
        secondaryButton.actionCode = 107;
        secondaryButton.visible = true;
        toSelect = secondaryButton;
        }
      else
        {
        secondaryButton.label = "Pauzeer";
        secondaryButton.actionCode = 106;
        secondaryButton.visible = true;
        }
      }
    else
      {
      if (Settings.tripStartTime > 0)
        {
        primaryButton.label = "Opslaan";
        primaryButton.actionCode = 89;
        primaryButton.visible = true;
        toSelect = primaryButton;
        hasPrimaryAction = true;
        }
      if (isRunning)
        {
        secondaryButton.label = "Annuleren";
        secondaryButton.actionCode = 0;
        secondaryButton.visible = true;
        }
      else
        {
        secondaryButton.label = "Start";
        secondaryButton.actionCode = 86;
        secondaryButton.visible = true;
        }
      }
    if (toSelect != null)
      setFocus(toSelect == primaryButton ? 3 : 4);
    else
      focusFirst();
    layout();
    }

  public void layout()
    {
    int w = width;
    int boxWidth = w - 20;
    int y = 26 + 10 + ListScreen.scrollMetrics.lineHeight;
    // The odometer is asked for only while no trip is active; when hidden it takes no space.
    if (!Settings.tripActive)
      {
      odometerField.setBounds(10, y, boxWidth, ListScreen.spacing);
      odometerField.visible = true;
      y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight 
          + ListScreen.selectedStyle.lineHeight + 5 + 3;
      }
    else
      odometerField.visible = false;
    descriptionField.setBounds(10, y, boxWidth, ListScreen.spacing);
    y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight 
        + ListScreen.selectedStyle.lineHeight + 5 + 3;
    tripTypeField.setBounds(10, y, boxWidth, ListScreen.spacing);
    y += ListScreen.spacing + 5 + 3;
    int buttonWidth;
    if (primaryButton.visible)
      {
      buttonWidth = Math.max(ListScreen.scrollMetrics.measureWidth(primaryButton.label) + 6, w / 3);
      primaryButton.setBounds((boxWidth - buttonWidth) / 2, y, buttonWidth, ListScreen.lineHeight);
      y += ListScreen.lineHeight + 5;
      }
    if (secondaryButton.visible)
      {
      buttonWidth = Math.max(ListScreen.scrollMetrics.measureWidth(secondaryButton.label) + 6, w / 3);
      secondaryButton.setBounds((boxWidth - buttonWidth) / 2, y, buttonWidth, ListScreen.lineHeight);
      y += ListScreen.lineHeight + 5;
      }
    contentY = y + 5;
    // Builds the header once only to measure it; paint recomputes contentHeight from what it
    // actually draws.
    contentHeight = contentY + buildHeader().getHeight() + 10;
    if (hasPrimaryAction)
      scrollOffset = Math.max(0, Math.min(contentHeight - height, getFocusedItem().posY - 5));
    }

  public void onCode(short command)
    {
    switch (command)
      {
      case 0:
        if (overlay != null)
          {
          overlay = null;
          updateDisplay(false);
          }
        else if (!isClosable())
          Lightpilot.popHistory();
        break;
      case 39:
        Settings.tripType = tripTypeField.getSelectedIndex();
        Lightpilot.saveSettings();
        break;
      case 86:
        if (overlay != null)
          {
          overlay = null;
          updateDisplay(false);
          }
        else
          {
          // A non-zero start time means an earlier trip was not saved, so the user must confirm;
          // OK sends 112.
          if (Settings.tripStartTime != 0)
            {
            ConfirmPopup confirm = new ConfirmPopup("Start",
                    "U probeert een nieuwe route te starten, terwijl de vorige route nog niet is opgeslagen. "
                            + "Als u doorgaat wordt de laatste route niet opgeslagen.\n\nWilt u doorgaan?", "Ja", "Nee",
                    this, (short)112, (short)7, (short)7, null);
            Lightpilot.showDialog(confirm);
            }
          else
            onCode((short)112);
          }
        break;
      case 106:
        PositionTracker.pause();
        onShow();
        updateDisplay(false);
        break;
      case 107:
        PositionTracker.resume();
        onShow();
        updateDisplay(false);
        break;
      case 87:
        // A start latitude of 0 is taken as no fix since the trip began; OK sends 111, which
        // resets the tracker and leaves the screen.
        if (Settings.tripStartLatitude == 0)
          {
          ConfirmPopup confirm = new ConfirmPopup("Beëindig",
                  "Er is geen juist GPS signaal ontvangen sinds het begin van de route.\n\nDeze route zal worden beeindigd.",
                  "OK", "Annuleren", this, (short)111, (short)-1, (short)-1, null);
          Lightpilot.showDialog(confirm);
          }
        else
          {
          PositionTracker.startTrip();
          onShow();
          // Only when the inputs parse does 88 follow, asking whether to upload; its OK sends 89.
          if (saveInputs())
            onCode((short)88);
          updateDisplay(false);
          }
        break;
      case 112:
        // Recording starts only after the odometer value parses.
        if (saveInputs())
          {
          PositionTracker.startRecording(false);
          onShow();
          updateDisplay(false);
          }
        break;
      case 111:
        PositionTracker.reset();
        Lightpilot.popHistory();
        break;
      case 88:
        if (saveInputs())
          {
          ConfirmPopup confirm = new ConfirmPopup("Opslaan",
                  "Wilt u deze route opslaan op uw persoonlijke TripNet "
                          + "pagina op internet?", "Ja", "Nee",
                  this, (short)89, (short)7, (short)7, null);
          Lightpilot.showDialog(confirm);
          }
        break;
      case 89:
        if (saveInputs())
          {
          ServerRequest t = ServerRequest.createTripReportRequest(Settings.tripDestination, this);
          Lightpilot.showRequest("Slaat reisrapport op", t);
          }
        break;
      default:
        break;
      }
    }

  /**
   * An empty odometer is stored as -1; text that is not a number shows a message and returns
   * false, so the caller stops.
   */
  private boolean saveInputs()
    {
    if (odometerField.visible)
      {
      String text = odometerField.getText().trim();
      if (text.length() == 0)
        Settings.startOdometer = -1;
      else
        try
          {
          Settings.startOdometer = Integer.parseInt(text);
          }
        catch (NumberFormatException e)
          {
          Lightpilot.showMessage("Informatie", "Voer aub de juiste kilometerstand in", null);
          return false;
          }
      }
    if (descriptionField.visible)
      Settings.tripDescription = descriptionField.getText();
    return true;
    }

  /**
   * Called when the upload completes: clears both fields, resets the tracker, leaves the screen
   * and confirms the save.
   */
  public void onData(int event, Object data)
    {
    descriptionField.setValue("");
    odometerField.setValue("");
    PositionTracker.reset();
    Lightpilot.popHistory();
    Lightpilot.showMessage("Opslaan",
            "Deze route is opgeslagen op uw persoonlijke TripNet "
                    + "pagina op internet.\n\nLog in op www.tripnet.example om uw "
                    + "opgeslagen routes te bekijken en te beheren.", null);
    }

  private TextBlock buildHeader()
    {
    TextBlock layout = new TextBlock(ListScreen.selectedStyle, width - 20);
    // Stats are shown while a trip is active or still unsaved; otherwise a start prompt built with
    // routeName.
    if (Settings.tripActive || Settings.tripStartTime != 0)
      {
      // Show current trip progress
      GpsInfoScreen.drawReportStats(layout);
      }
    else
      {
      //Show trip start prompt
      layout.layoutText(NavigationUtils.fillFirstArg(routeName == null ? "" : routeName, "Reisrapport starten"));
      }
    return layout;
    }

  public void paint(Graphics g)
    {
    g.setColor(Skin.palette[3]);
    TextBlock text = buildHeader();
    // contentHeight becomes contentY plus 5 plus the value paintItems returns for the header it
    // draws.
    contentHeight = contentY + 5
    + text.paintItems(g, 10, contentY - scrollOffset);
    super.paint(g);
    }
  }
