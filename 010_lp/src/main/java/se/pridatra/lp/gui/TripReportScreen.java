package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.SpecialField;

public class TripReportScreen extends BottomBarScreen
  {
  private ChoiceBox odometerField;
  private ChoiceBox descriptionField;
  private ChoiceBox tripTypeField;
  private int contentY;
  public String routeName;
  private boolean isRunning, hasPrimaryAction;
  private Button primaryButton, secondaryButton;

  public static void setRunning(boolean active, boolean hasSelection)
    {
    TripReportScreen screen = (TripReportScreen)Lightpilot.getScreen(21);
    screen.isRunning = active;
    Lightpilot.showScreen(21, hasSelection);
    }

  public TripReportScreen(ScreenHost scrhost)
    {
    super(scrhost, 6, 21);
    scrollable = true;
    setTitle("Reisrapport", "tripReport_28x28");
    odometerField = ChoiceBox.create(this, "Huidige km-stand", true, ChoiceBox.TYPE_NUMBER);
    descriptionField = ChoiceBox.create(this, "Beschrijving van route", true, ChoiceBox.TYPE_DESCRIPTION);
    if (odometerField instanceof SpecialField)
      ((SpecialField)odometerField).predictiveText = false;
    tripTypeField = new ChoiceBox(this, "Type reis", true);
    Vector data = new Vector();
    data.addElement("Prive reis");
    data.addElement("Zakelijke reis");
    data.addElement("Lopend");
    data.addElement("Fietsend");
    data.addElement("Hardlopend");
    data.addElement("Anders 1");
    data.addElement("Anders 2");
    tripTypeField.setItems(data, Settings.tripType, (short)39);
    odometerField.hint = "(Optioneel)";
    descriptionField.hint = "(Optioneel)";
    addItem(odometerField);
    addItem(descriptionField);
    addItem(tripTypeField);
    primaryButton = new Button(this, "", (short)-1);
    addItem(primaryButton);
    secondaryButton = new Button(this, "", (short)-1);
    addItem(secondaryButton);
    setSelectedIndex(0);
    }

  public void prefillDescription(String description)
    {
    if (descriptionField.getText().length() == 0)
      descriptionField.setText(description);
    }

  public void onShow()
    {
    Button toSelect = null;
    hasPrimaryAction = false;
    primaryButton.visible = false;
    secondaryButton.visible = false;
    if (Settings.tripActive)
      {
      primaryButton.text = "Beëindig";
      primaryButton.command = 87;
      primaryButton.visible = true;
      toSelect = primaryButton;
      hasPrimaryAction = true;
      if (Settings.tripPaused)
        {
        secondaryButton.text = "Hervat";
        secondaryButton.command = 107;
        secondaryButton.visible = true;
        toSelect = secondaryButton;
        }
      else
        {
        secondaryButton.text = "Pauzeer";
        secondaryButton.command = 106;
        secondaryButton.visible = true;
        }
      }
    else
      {
      if (Settings.tripStartTime > 0)
        {
        primaryButton.text = "Opslaan";
        primaryButton.command = 89;
        primaryButton.visible = true;
        toSelect = primaryButton;
        hasPrimaryAction = true;
        }
      if (isRunning)
        {
        secondaryButton.text = "Annuleren";
        secondaryButton.command = 0;
        secondaryButton.visible = true;
        }
      else
        {
        secondaryButton.text = "Start";
        secondaryButton.command = 86;
        secondaryButton.visible = true;
        }
      }
    if (toSelect != null)
      focusItem(toSelect);
    else
      selectFirstFocusable();
    layoutContent();
    }

  public Vector getExtraCommands()
    {
    return new Vector();
    }

  public boolean layoutContent()
    {
    int w = getContentWidth();
    int boxWidth = w - 20;
    int y = topMargin + 10 + ListScreen.scrollUnits.height;
    if (!Settings.tripActive)
      {
      odometerField.setBounds(10, y, boxWidth, ListScreen.statusBarHeight);
      odometerField.visible = true;
      y += ListScreen.statusBarHeight + ListScreen.scrollUnits.height 
          + ListScreen.menuFont.height + 5 + 3;
      }
    else
      odometerField.visible = false;
    descriptionField.setBounds(10, y, boxWidth, ListScreen.statusBarHeight);
    y += ListScreen.statusBarHeight + ListScreen.scrollUnits.height 
        + ListScreen.menuFont.height + 5 + 3;
    tripTypeField.setBounds(10, y, boxWidth, ListScreen.statusBarHeight);
    y += ListScreen.statusBarHeight + 5 + 3;
    int buttonWidth;
    if (primaryButton.visible)
      {
      buttonWidth = primaryButton.getPreferredWidth(w / 3);
      primaryButton.setBounds((boxWidth - buttonWidth) / 2, y, buttonWidth, ListScreen.headerHeight);
      y += ListScreen.headerHeight + 5;
      }
    if (secondaryButton.visible)
      {
      buttonWidth = secondaryButton.getPreferredWidth(w / 3);
      secondaryButton.setBounds((boxWidth - buttonWidth) / 2, y, buttonWidth, ListScreen.headerHeight);
      y += ListScreen.headerHeight + 5;
      }
    contentY = y + 5;
    contentHeight = contentY + buildHeader().getTotalHeight() + 10;
    if (hasPrimaryAction)
      scrollY = Math.max(0, Math.min(contentHeight - viewHeight, getSelectedItem().top - 5));
    return false;
    }

  public void handleCommand(short command)
    {
    switch (command)
      {
      case 0:
        if (overlay != null)
          {
          overlay = null;
          setBacklight(false);
          }
        else if (!hasCustomMenu())
          Lightpilot.goBack();
        break;
      case 39:
        Settings.tripType = tripTypeField.getSelectedIndex();
        Lightpilot.saveSettings();
        break;
      case 86:
        if (overlay != null)
          {
          overlay = null;
          setBacklight(false);
          }
        else
          {
          if (Settings.tripStartTime != 0)
            {
            ConfirmPopup confirm = new ConfirmPopup("Start",
                    "U probeert een nieuwe route te starten, terwijl de vorige route nog niet is opgeslagen. "
                            + "Als u doorgaat wordt de laatste route niet opgeslagen.\n\nWilt u doorgaan?", "Ja", "Nee",
                    this, (short)112, (short)7, (short)7, null);
            Lightpilot.showPopup(confirm);
            }
          else
            handleCommand((short)112);
          }
        break;
      case 106:
        Gps.pauseTrip();
        onShow();
        setBacklight(false);
        break;
      case 107:
        Gps.resumeTrip();
        onShow();
        setBacklight(false);
        break;
      case 87:
        if (Settings.tripFixCount == 0)
          {
          ConfirmPopup confirm = new ConfirmPopup("Beëindig",
                  "Er is geen juist GPS signaal ontvangen sinds het begin van de route.\n\nDeze route zal worden beeindigd.",
                  "OK", "Annuleren", this, (short)111, (short)-1, (short)-1, null);
          Lightpilot.showPopup(confirm);
          }
        else
          {
          Gps.stopTrip();
          onShow();
          if (saveInputs())
            handleCommand((short)88);
          setBacklight(false);
          }
        break;
      case 112:
        if (saveInputs())
          {
          Gps.startTrip(false);
          onShow();
          setBacklight(false);
          }
        break;
      case 111:
        Gps.clearTrip();
        Lightpilot.goBack();
        break;
      case 88:
        if (saveInputs())
          {
          ConfirmPopup confirm = new ConfirmPopup("Opslaan",
                  "Wilt u deze route opslaan op uw persoonlijke TripNet "
                          + "pagina op internet?", "Ja", "Nee",
                  this, (short)89, (short)7, (short)7, null);
          Lightpilot.showPopup(confirm);
          }
        break;
      case 89:
        if (saveInputs())
          {
          RequestTask t = RequestTask.create(Settings.tripReport, this);
          Lightpilot.runRequest("Slaat reisrapport op", t);
          }
        break;
      default:
        super.handleCommand(command);
        break;
      }
    }

  private boolean saveInputs()
    {
    if (odometerField.visible)
      {
      String text = odometerField.getText().trim();
      if (text.length() == 0)
        Settings.odometer = -1;
      else
        try
          {
          Settings.odometer = Integer.parseInt(text);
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

  public void onEvent(RequestTask task, int event, Object data)
    {
    descriptionField.setText("");
    odometerField.setText("");
    Gps.clearTrip();
    Lightpilot.goBack();
    Lightpilot.showMessage("Opslaan",
            "Deze route is opgeslagen op uw persoonlijke TripNet "
                    + "pagina op internet.\n\nLog in op www.tripnet.example om uw "
                    + "opgeslagen routes te bekijken en te beheren.", null);
    }

  private TextLayout buildHeader()
    {
    TextLayout layout = new TextLayout(ListScreen.menuFont, getContentWidth() - 20);
    if (Settings.tripActive || Settings.tripStartTime != 0)
      {
      // Show current trip progress
      GpsInfoScreen.drawRouteReport(layout);
      }
    else
      {
      //Show trip start prompt
      layout.addText(Formatter.format(routeName == null ? "" : routeName, "Reisrapport starten"));
      }
    return layout;
    }

  public void paint(Graphics g)
    {
    g.setColor(Colors.palette[3]);
    TextLayout text = buildHeader();
    contentHeight = contentY + 5
    + text.draw(g, 10, contentY - scrollY);
    scrollStep = getSelectedItem().getHeight();
    super.paint(g);
    }
  }
