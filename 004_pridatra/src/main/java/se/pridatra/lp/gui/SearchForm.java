package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Form used to search for locations and phone numbers.
 */
public class SearchForm extends BaseScreen implements CommandListener2 {

    /**
     * Search type, e.g. private search or yellow pages.
     */
    private int searchType = -1;

    /**
     * Country choice.
     */
    private ChoiceField countryField = null;

    /**
     * Field associated with item name or phone number.
     */
    private ChoiceField nameField = null;

    /**
     * Field associated with item address or city.
     */
    private ChoiceField cityField = null;

    /**
     * Shows search form for specified search type.
     */
    public static void openSearch(int searchType) {
        // Reuses the shared screen 17. searchType is set before showScreen so onShow can read it.
        SearchForm form = (SearchForm) Lightpilot.getScreen(17);
        form.searchType = searchType;
        Lightpilot.showScreen(17);
    }

    /**
     * Creates a new search form for the midlet specified.
     */
    public SearchForm(MainCanvas window) {
        super(window, 6, 17);

        active = false;

        commands = new Command2[4];
        commands[1] = Command2.create("S\u00f6k", (short) 18, 2);
        commands[3] = Command2.create("Rensa", (short) 19, 3);
        commands[2] = Command2.create("Ange tfn-nummer", (short) 43, 4);

        // Setup content.
        countryField = new ChoiceField(this, "Land", true);
        addWidget(countryField);

        nameField = new ChoiceField(this, "Namn", true, 0);
        addWidget(nameField);

        // Both labels are replaced in paint according to country and search type.
        cityField = new ChoiceField(this, "Namn", true, 0);
        cityField.setItems(Settings.recentSearches, -1, (short) 1);
        addWidget(cityField);
    }

    public void layout() {
        // Fields start below the 15 px band that paint leaves unfilled. A font height of 14 puts
        // the first field at y = 35.
        int Y = 15 + Math.max(WidgetScreen.searchScreen.fontHeight, 17) + 3;
        final int X = 6;

        countryField.setBounds(X, Y, width - 2 * X, WidgetScreen.repaintCount);
        // Each following field moves down by the field height plus one font height plus 2 px.
        Y += (WidgetScreen.repaintCount + WidgetScreen.searchScreen.fontHeight + 2);

        nameField.setBounds(X, Y, width - 2 * X, WidgetScreen.repaintCount);
        Y += (WidgetScreen.repaintCount + WidgetScreen.searchScreen.fontHeight + 2);

        cityField.setBounds(X, Y, width - 2 * X, WidgetScreen.repaintCount);
    }

    /**
     * Sets up form to correct content for the search type. Only the list
     * of countries is replaced.
     */
    public void onShow() {
        // Setup content.
        Vector countries = Country.getByZoom(searchType == Constants.PRIVATE_SEARCH);

        // Picks the last country whose code equals Settings.voiceLanguage. With no match the first
        // country stays selected.
        int selected = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (((Country) countries.elementAt(i)).code.equals(Settings.voiceLanguage)) {
                selected = i;
            }
        }

        countryField.setItems(countries, selected, (short) 1);

        // Set form title.
        title = searchType == Constants.PRIVATE_SEARCH ?
            "Privatpersoner" : "Gula Sidorna";

        // Focus the name field.
        setFocus(1);
    }

    /**
     * Draws the search form.
     */
    public void paint(Graphics g) {
        String iconName = null;
        String nameLabel = null;
        String locationLabel = null;

        Country country = (Country) countryField.getSelectedItem();
        // With no country selected the zoom 1 content is used.
        byte zoom = country == null ? 1 :
            searchType == Constants.PRIVATE_SEARCH ? country.maxZoom : country.minZoom;

        int bg = 0;

        // Setup zoom-specific content.
        if (zoom == 1) {
            iconName = "/pic/eniro.png";
            nameLabel = "Namn/Telefonnummer";
            locationLabel = searchType == Constants.PRIVATE_SEARCH ?
                "Gatuadress/Postort" : "Omr\u00e5de/Ort";
            bg = searchType == Constants.PRIVATE_SEARCH ? 0xccffcc : 0xffffcc;
        } else {
            iconName = "/pic/thomson.png";
            nameLabel = "Namn";
            locationLabel = searchType == Constants.PRIVATE_SEARCH ?
                "Gatuadress/Postort" : "Omr\u00e5de/Ort";
            bg = 0xffffff;
        }

        nameField.setLabel(nameLabel);
        cityField.setLabel(locationLabel);

        g.setColor(bg);
        g.fillRect(0, 15, width, height - 15);

        // Draw images.
        if (iconName != null) {
            // The image is loaded again on every paint.
            g.drawImage(Utils.loadImage(iconName),
                width - 3, 18, Graphics.RIGHT | Graphics.TOP);
        }

        super.paint(g);
    }

    /**
     * Returns true if this character sequence is valid as a city name.
     */
    private boolean isValidCityName(String city) {
        // Accepts digits, letters, '+', ' ' and '-'. An empty string is valid.
        for (int i = 0; i < city.length(); i++) {
            char c = city.charAt(i);
            if (!Character.isDigit(c) && !Character.isLowerCase(c) &&
                !Character.isUpperCase(c)) {
                if (c == '+' || c == ' ' || c == '-') {
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Updates form for current objects.
     */
    public void onCommand(short command) {
        switch (command) {
            case 0:
                // Back first closes an open overlay and only otherwise leaves the form.
                if (overlay != null) {
                    overlay = null;
                    setFullscreen(false);
                } else {
                    Lightpilot.showMainScreen();
                }
                break;
            case 18: // Search.
                // While the country or city field is being edited, the search command does
                // nothing.
                if (countryField.isEditing() || cityField.isEditing()) {
                    return;
                }

                String name = nameField.getText().trim();
                String city = cityField.getText().trim();

                Country country = (Country) countryField.getSelectedItem();

                // If changed country, store the new country code.
                if (!Settings.voiceLanguage.equals(country.code)) {
                    Settings.voiceLanguage = country.code;
                    Lightpilot.saveSettings();
                }

                // Test phone number.
                if (name.startsWith("+4")) {
                    // Replace the country prefix with a leading zero.
                    name = "0" + name.substring(3);
                }

                // The name is checked after the prefix rewrite. An empty city passes.
                if (name.length() == 0) {
                    // Empty.
                    Lightpilot.showMessage("Information", "Mata in ett giltigt s\u00f6knamn.", null);
                    break;
                } else if (!isValidCityName(city)) {
                    Lightpilot.showMessage("Information", "Mata in ett giltigt stadsnamn.", null);
                    break;
                }

                // Initiate search.
                Lightpilot.showRequest("H\u00e4mtar data",
                    ServerRequest.ywpRequest(country.code,
                    name, city,
                    searchType, this));

                break;
            case 19: // Clear.
                // Clearing leaves the selected country unchanged.
                nameField.setText("");
                cityField.setText("");
                setFullscreen(false);
                break;
            case 43: // Enter phone number.

                // Show popup to get number.
                Lightpilot.showInputPopup(nameField, (short) 43, "Ange tfn-nummer",
                    3, 20, "Ok", "");
                break;
        }
    }

    public void onSearchError(int requestType, int errorCode, Object exception) {
        Lightpilot.showError(errorCode, exception);
    }

    public void onSearchResult(int requestType, Object result) {
        PoiList resultList = (PoiList) result;

        // Proceed.
        int count = resultList.itemCount();
        if (count == 0) {
            Lightpilot.showMessage("Information", searchType == Constants.PRIVATE_SEARCH ?
                "Ingen person hittades." : "Inga f\u00f6retag hittades.", null);
        } else {
            // The form is closed before any result screen is shown.
            Lightpilot.closeForm();

            // Show directly or as list
            PoiListScreen listScreen = (PoiListScreen) Lightpilot.getScreen(13);
            // The list screen receives the results even when only one item is shown.
            listScreen.setPoiList(resultList);

            if (count == 1) {
                // Short-cut to result view.
                ResultView.show(resultList.itemAt(0));
            } else {
                // Show list.
                Lightpilot.showScreen(13);
            }
        }
    }
}
