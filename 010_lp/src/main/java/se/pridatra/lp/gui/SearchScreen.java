/*
 * Runs person and company searches: the user picks a country, enters a name and optionally a
 * place, and the request runs as a RequestTask whose result arrives in onEvent. setSearchType
 * stores the kind on screen 11 before showing it. onShow then fills the country choice and runs
 * command 75, which applies the country's ResultStyle, hints, title and layout. Command 18 checks
 * for open choice lists and a GPS fix, then 162 validates the input and starts the task. onEvent
 * sends the results to a category page, a list page or a single item's details, depending on how
 * many came back.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Contact;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.ResultStyle;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ContentWidget;
import se.pridatra.lp.widget.SpecialField;

public class SearchScreen extends BottomBarScreen
  implements Runnable
{
  /**
   * 0 selects a person search; any other value is treated as a company search throughout.
   */
  private int searchType = -1;
  /**
   * The selected country's style for the current kind. It drives the title bar, the logo, the
   * field hints, whether phone entry is offered and the request's search source.
   */
  private ResultStyle selectedStyle = null;

  private ChoiceBox countryField = null;
  private ChoiceBox nameField = null;
  private ChoiceBox placeField = null;

  private ContentWidget infoBox = null;

  private boolean busy = false;
  private Button searchButton;

  /**
   * The kind is set before the screen is shown because onShow reads it. Countries are loaded only
   * while Contact.countries is still null.
   */
  public static void setSearchType(int searchCmd)
  {
    ((SearchScreen)Lightpilot.getScreen(11)).searchType = searchCmd;
    Lightpilot.showScreen(11, false);

    if (Contact.countries == null) Dispatcher.loadCountries();
  }

  public static boolean canSearchPerson()
  {
    return Contact.personSearchEnabled;
  }

  public static boolean canSearchCompany()
  {
    return Contact.companySearchEnabled;
  }

  public SearchScreen(ScreenHost host)
  {
    super(host, 7, 11);

    this.countryField = new ChoiceBox(this, "Land", true);

    // Stays hidden until onShow finds more than one country.
    this.countryField.visible = false;

    addWidget(this.countryField);

    int modifier = ChoiceBox.textMode;

    this.nameField = ChoiceBox.create(this, "Naam", true, modifier);
    this.placeField = ChoiceBox.create(this, "Plaats", true, modifier);

    if ((this.nameField instanceof SpecialField)) {
      ((SpecialField)this.nameField).compactMode = true;
    }

    addWidget(this.nameField);
    addWidget(this.placeField);

    this.infoBox = new ContentWidget(this);

    this.infoBox.visible = false;

    addWidget(this.infoBox);

    this.searchButton = new Button(this, "Zoeken", (short)18);

    addWidget(this.searchButton);
  }

  /**
   * Stacks widgets downward from contentTop, leaving a label line above each field and an extra
   * hint line under a field that has a subLabel. The content scrolls only when the area below the
   * button passes the view minus the bottom margin.
   */
  public boolean layoutContent()
  {
    int width = getContentWidth() - 20;
    int top = this.contentTop + 10 + ListScreen.labelFont.lineHeight;

    if (this.countryField.visible) {
      this.countryField.setBounds(10, top, width, ListScreen.choiceFieldHeight);

      top += ListScreen.choiceFieldHeight + ListScreen.labelFont.lineHeight + 5 + 3;
    }

    this.nameField.setBounds(10, top, width, ListScreen.textFieldHeight);

    top += ListScreen.textFieldHeight + ListScreen.labelFont.lineHeight + 5 + 3;

    if (this.nameField.subLabel != null) {
      top += ListScreen.hintFont.lineHeight;
    }

    this.placeField.setBounds(10, top, width, ListScreen.textFieldHeight);

    top += ListScreen.textFieldHeight + 5;

    if (this.placeField.subLabel != null) {
      top += ListScreen.hintFont.lineHeight;
    }

    int buttonWidth = this.searchButton.measureWidth(getContentWidth() / 3);
    // The button sits 50 pixels plus its height above the bottom margin, but never closer than 10
    // pixels below the place field. For example, view 300, button 30 and margin 20 give 200,
    // unless the place field ends below 190.
    int buttonTopY = Math.max(this.viewHeight - ListScreen.buttonHeight - 50 - this.bottomMargin, this.placeField.y + this.placeField.height + (this.placeField.subLabel == null ? 0 : ListScreen.hintFont.lineHeight) + 10);

    int actionTopY = buttonTopY + ListScreen.buttonHeight + 10;

    this.searchButton.setBounds((getContentWidth() - buttonWidth) / 2, buttonTopY, buttonWidth, ListScreen.buttonHeight);

    this.contentHeight = actionTopY;
    this.scrollable = (actionTopY > this.viewHeight - this.bottomMargin);

    // The info box fills the space between the image under the country field and the button, minus
    // 5 pixels.
    if (this.infoBox.visible) {
      int boxTopY = this.countryField.y + this.countryField.height + Formatter.loadImage("/telegate.png").getHeight() + 10;

      TextLayout line = new TextLayout("Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors d\u00e9groupage total. Plus d'informations sur notre site web www.118000.fr", ListScreen.labelFont, getContentWidth() - 5 - ListScreen.scrollbarWidth - 2);

      this.infoBox.setText(line, false);
      this.infoBox.setBounds(0, boxTopY, getContentWidth(), buttonTopY - boxTopY - 5);
    }

    return true;
  }

  /**
   * The places are filled from the country selected before the list is reset, and fillPlaces runs
   * again in command 75. The saved country code picks the selection, falling back to index 0; if
   * several match, the last one wins.
   */
  public void onShow()
  {
    fillPlaces();

    Vector contacts = Contact.getCountries(this.searchType == 0);

    if (contacts != null) {
      int selected = 0;

      for (int i = 0; i < contacts.size(); i++) {
        if (((Contact)contacts.elementAt(i)).code.equals(Settings.countryCode)) {
          selected = i;
        }
      }

      // The country chooser appears only when there is a real choice.
      this.countryField.visible = (contacts.size() > 1);
      this.countryField.setItems(contacts, selected, (short)26);
    }

    // Takes the same path as a country change, but without the refresh.
    handleCommand((short)75);

    // Focus goes to the name field when it is visible, otherwise to the country chooser.
    setFocus((this.nameField.visible) ? this.nameField : this.countryField);
  }

  /**
   * The place choices begin with an empty entry and the current-location entry, followed by the
   * country's own places. When the selection is not a Contact, the list is left unchanged.
   */
  private void fillPlaces() {
    Object item = this.countryField.getSelectedItem();

    if ((item != null) && ((item instanceof Contact))) {
      Contact country = (Contact)item;

      Enumeration placeEnum = country.places.elements();

      Vector places = new Vector();

      places.addElement("");
      places.addElement("Mijn huidige locatie");

      while (placeEnum.hasMoreElements()) {
        places.addElement(placeEnum.nextElement());
      }

      this.placeField.setItems(places, -1, (short)1);
    }
  }

  /**
   * A style's titlePosition replaces both x and y, and its colour and icon replace the defaults
   * when set. Its logo is drawn at the left, just above the content.
   */
  public void drawTitleBar(Graphics g, int x, int y, int color, Image icon)
  {
    if (this.selectedStyle != null) {
      if (this.selectedStyle.titlePosition != -1) {
        x = this.selectedStyle.titlePosition;
        y = this.selectedStyle.titlePosition;
      }

      if (this.selectedStyle.titleColor != -1) {
        color = this.selectedStyle.titleColor;
      }

      super.drawTitleBar(g, x, y, color, (this.selectedStyle.titleIcon != null) ? this.selectedStyle.titleIcon : icon);

      if (this.selectedStyle.logo != null)
        g.drawImage(this.selectedStyle.logo, 10, this.contentTop - 5, 36);
    }
    else
    {
      super.drawTitleBar(g, x, y, color, icon);
    }
  }

  public void paint(Graphics g)
  {
    int w = getContentWidth();

    // The image under the country field is drawn only while the place field is hidden.
    if (!this.placeField.visible)
    {
      int y = this.countryField.y + this.countryField.height + 5 - scrollOffset;

      Image img = Formatter.loadImage("/telegate.png");

      g.drawImage(img, w / 2, y, 17);
    }

    // inputMode follows the focused widget on each paint.
    inputMode = getFocused().getInputMode();

    super.paint(g);
  }

  /**
   * Null counts as having no wildcards, so an empty place passes.
   */
  private boolean hasNoWildcards(String testString)
  {
    if (testString != null)
    {
      return (testString.indexOf("*") == -1) && (testString.indexOf("?") == -1);
    }

    return true;
  }

  public void handleCommand(short cmd)
  {
    Object temp = null;

    switch (cmd) {
    case 134:
      onShow();
      refresh(false);

      break;
    case 135:
      Lightpilot.goBack();

      break;
    case 24:
      try {
        MIDlet midlet = (MIDlet)Lightpilot.application;
        midlet.platformRequest("tel:118000"); } catch (Exception ex) {
        Lightpilot.logError("call", ex);
      }
      break;
    case 19:
      this.nameField.setText("");
      this.placeField.setText("");

      refresh(false);

      break;
    // Applies the selected country: its code goes into Settings and is saved only when it changed,
    // the person or company style is chosen, the place resets to the empty entry and the button
    // and hints follow the style. The title is set either way, and contentTop moves down by the
    // logo height plus 5. Only 26 refreshes, because 75 is run from onShow.
    case 75:
    case 26:
      boolean onlyPersons = this.searchType == 0;
      Object item = this.countryField.getSelectedItem();

      if ((item != null) && ((item instanceof Contact))) {
        Contact country = (Contact)this.countryField.getSelectedItem();
        this.selectedStyle = ((country == null) ? null : onlyPersons ? country.personStyle : country.companyStyle);

        if (country != null) {
          if (!Settings.countryCode.equals(country.code)) {
            Settings.countryCode = country.code;

            Lightpilot.saveSettings();
          }

        }

        this.nameField.subLabel = (onlyPersons ? "x" : "x");
        this.nameField.subLabel = (this.nameField.subLabel.length() > 1 ? this.nameField.subLabel : null);
        this.placeField.subLabel = (onlyPersons ? "x" : "x");
        this.placeField.subLabel = (this.placeField.subLabel.length() > 1 ? this.placeField.subLabel : null);

        this.nameField.visible = (country == null ? false : true);
        this.placeField.visible = (country == null ? false : true);

        fillPlaces();

        this.placeField.setSelectedIndex(0);

        if (this.nameField.visible) {
          this.searchButton.setLabel("Zoeken");
          this.searchButton.setCommand((short)18);
        } else {
          this.searchButton.setLabel("Opbellen");
          this.searchButton.setCommand((short)24);
        }

        this.nameField.hint = this.selectedStyle.nameHint;
        this.placeField.hint = this.selectedStyle.placeHint;

        if (!this.nameField.visible)
          this.infoBox.visible = true;
        else {
          this.infoBox.visible = false;
        }
      }

      if (this.searchType == 0)
        setTitle("Persoon zoeken", "findPerson_28x28");
      else {
        setTitle("Bedrijf zoeken", "findCompany_28x28");
      }

      if ((this.selectedStyle != null) && (this.selectedStyle.logo != null))
      {
        this.contentTop += this.selectedStyle.logo.getHeight() + 5;
      }

      layoutContent();

      if (cmd == 26)
        refresh(false);
      break;
    // The current-location choice becomes a marker string carrying the session latitude and
    // longitude, and it skips the wildcard check. The name must not be empty, and the place may
    // not contain * or ?.
    case 162:
      String countryCode = ((Contact)this.countryField.getSelectedItem()).code;
      String name = this.nameField.getText().trim();
      String place = this.placeField.getText().trim();

      boolean noWildcards = hasNoWildcards(place);

      if (this.placeField.getText().equals("Mijn huidige locatie"))
      {
        noWildcards = true;
        place = "__myCurrentLocation," + Lightpilot.session.position.getLatitude() + "," + Lightpilot.session.position.getLongitude();
      }

      // Replace an international prefix by a leading zero
      if (name.startsWith("+4") && name.length() >= 3) {
        // For example, "+4112345" becomes "012345": the first three characters are dropped.
        name = "0" + name.substring(3);
      }

      Contact contact = (Contact)this.countryField.getSelectedItem();

      if (name.length() == 0)
        Lightpilot.showMessage("Informatie", "Geef een geldige naam op.", null);
      else if (!noWildcards)
        Lightpilot.showMessage("Informatie", "Geef een geldige plaatsnaam op.", null);
      else {
        SearchRequest request = new SearchRequest(countryCode, name, place, this.searchType, this.selectedStyle.searchSource);

        // This screen is the task's listener, so the result arrives in onEvent.
        RequestTask searchTask = RequestTask.create(request, 0, this);

        Lightpilot.runTask(this.searchType == 0 ? "Zoekt persoon" : "Zoekt bedrijf", searchTask);
      }

      break;
    case 18:
      // Nothing happens while a choice list is open, so the select key is left to close that list.
      if ((this.countryField.isOpen()) || (this.placeField.isOpen()))
      {
        return;
      }

      String placeName = this.placeField.getText();

      // Without a GPS fix a current-location search asks for confirmation first, and OK sends 162.
      if ((placeName.equals("Mijn huidige locatie")) && (!Formatter.hasGpsFix()))
      {
        Lightpilot.show(new ConfirmPopup("Informatie", "Geen GPS-positie beschikbaar.\n\nEr zal nabij uw laatst bekende positie worden gezocht.", "OK", "Annuleren", this, (short)162, (short)7, (short)7, null));

        return;
      }

      handleCommand((short)162);

      break;
    case 43:
      Lightpilot.showTextInput(this.nameField, (short)43, "Telefoonnummer opgeven", ChoiceBox.phoneMode, 20, "OK", null, "");

      break;
    case 0:
      // Back first closes an overlay, then lets handleBack take it, and only after that leaves the
      // screen.
      if (this.overlay != null) {
        this.overlay = null;

        refresh(false);

        return;
      }

      if (!handleBack()) Lightpilot.goBack();

      break;
    default:
      super.handleCommand(cmd);

      break;
    }
  }

  /**
   * The entries follow the form state: search and clear while the name field shows, plus phone
   * entry when the style allows it; otherwise only the call entry.
   */
  public Vector getExtraCommands() {
    Vector commands = new Vector();

    if (this.nameField.visible) {
      commands.addElement(new MenuCommand("Zoeken", (short)18));
      commands.addElement(new MenuCommand("Wissen", (short)19));

      if (this.selectedStyle.phoneEntryAllowed) {
        commands.addElement(new MenuCommand("Telefoonnummer opgeven", (short)43));
      }

    }
    else
    {
      commands.addElement(new MenuCommand("Opbellen", (short)24));
    }

    return commands;
  }

  public void run() {
  }

  /**
   * The result's type follows its first item when the two differ. Results with categories go to
   * screen 12, no results give a message that depends on the type, a single result opens its
   * details directly, and several go to screen 9. When the server sent a message, it is shown
   * before the screen change, which then gets false as its second argument.
   */
  public void onEvent(RequestTask source, int eventType, Object data) {
    SearchRequest results = (SearchRequest)data;

    int count = results.getCount();

    if ((count > 0) && (results.getItem(0).type != results.resultType))
    {
      results.resultType = results.getItem(0).type;
    }

    if (results.categories != null)
    {
      ((ListPage)Lightpilot.getScreen(12)).setSearchResult(results);

      if (results.message != null) {
        Lightpilot.showMessage("Informatie", results.message, null);

        Lightpilot.showScreen(12, false);
      }
      else
      {
        Lightpilot.showScreen(12, true);
      }
    }
    else if (count == 0)
    {
      Lightpilot.showMessage("Informatie", results.resultType == 0 ? "Geen persoon gevonden." : "Geen bedrijven gevonden.", null);
    }
    else
    {
      ((ListPage)Lightpilot.getScreen(9)).setItems((ItemList)results);

      if (count == 1)
      {
        ItemDetailScreen.showSingleItem(results.getItem(0), true, 0);

        if (results.message != null)
        {
          Lightpilot.showMessage("Informatie", results.message, null);
        }
      }
      else if (results.message != null) {
        Lightpilot.showMessage("Informatie", results.message, null);

        Lightpilot.showScreen(9, false);
      }
      else
      {
        Lightpilot.showScreen(9, true);
      }
    }
  }

  public void setSelection(Destination destination)
  {
    // The destination's phone numbers go into the name field as search text.
    this.nameField.setText(destination.phoneNumbers);
  }

  /**
   * Returns the selected country's code as the subtitle, or null when nothing is selected.
   */
  public String getSubtitle()
  {
    Object item = this.countryField.getSelectedItem();

    if (item == null) {
      return null;
    }

    Contact country = (Contact)item;

    return country.code;
  }
}
