package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.SelectBox;

/**
 * Form used to search for locations and phone numbers.
 */
public class SearchForm extends Page implements Listener {

    /**
     * Search type, e.g. private search or yellow pages.
     */
    private int searchType = -1;

    /**
     * Country choice.
     */
    private SelectBox countryField = null;

    /**
     * Field associated with item name or phone number.
     */
    private SelectBox nameField = null;

    /**
     * Field associated with item address or city.
     */
    private SelectBox cityField = null;

    /**
     * Shows search form for specified search type.
     */
    public static void openSearch(int searchType) {
        // Reuses the shared screen 17. searchType is set before showScreen so onShow can read it.
        SearchForm form = (SearchForm) Lightpilot.getScreen(17);
        form.searchType = searchType;
        Lightpilot.switchScreen(17, false);
    }

    /**
     * Creates a new search form for the midlet specified.
     */
    public SearchForm(MainCanvas window) {
        super(window, 6, 17);

        visible = false;

        menuItems = new ActionCommand[4];
        menuItems[1] = ActionCommand.create("S\u00f6k", (short) 18, 2);
        menuItems[3] = ActionCommand.create("Rensa", (short) 19, 3);
        menuItems[2] = ActionCommand.create("Ange tfn-nummer", (short) 43, 4);

        // Setup content.
        countryField = new SelectBox(this, "Land", true);
        addItem(countryField);

        nameField = SelectBox.create(this, "Namn", true, 0);
        addItem(nameField);

        // Both labels are replaced in paint according to country and search type.
        cityField = SelectBox.create(this, "Namn", true, 0);
        cityField.setItems(Settings.history, -1, (short) 1);
        addItem(cityField);
    }

    public void layout() {
        // Fields start below the 15 px band that paint leaves unfilled. A font height of 14 puts
        // the first field at y = 35.
        int Y = 15 + Math.max(ListScreen.selectedStyle.lineHeight, 17) + 3;
        final int X = 6;

        countryField.setBounds(X, Y, width - 2 * X, ListScreen.spacing);
        // Each following field moves down by the field height plus one font height plus 2 px.
        Y += (ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 2);

        nameField.setBounds(X, Y, width - 2 * X, ListScreen.spacing);
        Y += (ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 2);

        cityField.setBounds(X, Y, width - 2 * X, ListScreen.spacing);
    }

    /**
     * Sets up form to correct content for the search type. Only the list
     * of countries is replaced.
     */
    public void onShow() {
        // Setup content.
        Vector countries = Country.getByRank(searchType == PoiItem.TYPE_DEFAULT);

        // Picks the last country whose code equals Settings.locale. With no match the first
        // country stays selected.
        int selected = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (((Country) countries.elementAt(i)).code.equals(Settings.locale)) {
                selected = i;
            }
        }

        countryField.setItems(countries, selected, (short) 1);

        // Set form title.
        title = searchType == PoiItem.TYPE_DEFAULT ?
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

        Country country = (Country) countryField.getValue();
        // With no country selected the zoom 1 content is used.
        byte zoom = country == null ? 1 :
            searchType == PoiItem.TYPE_DEFAULT ? country.rankHigh : country.rankLow;

        int bg = 0;

        // Setup zoom-specific content.
        if (zoom == 1) {
            iconName = "/pic/eniro.png";
            nameLabel = "Namn/Telefonnummer";
            locationLabel = searchType == PoiItem.TYPE_DEFAULT ?
                "Gatuadress/Postort" : "Omr\u00e5de/Ort";
            bg = searchType == PoiItem.TYPE_DEFAULT ? 0xccffcc : 0xffffcc;
        } else {
            iconName = "/pic/thomson.png";
            nameLabel = "Namn";
            locationLabel = searchType == PoiItem.TYPE_DEFAULT ?
                "Gatuadress/Postort" : "Omr\u00e5de/Ort";
            bg = 0xffffff;
        }

        nameField.title = nameLabel;
        cityField.title = locationLabel;

        g.setColor(bg);
        g.fillRect(0, 15, width, height - 15);

        // Draw images.
        if (iconName != null) {
            // The image is loaded again on every paint.
            g.drawImage(NavigationUtils.loadImage(iconName),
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
    public void onCode(short command) {
        switch (command) {
            case 0:
                // Back first closes an open overlay and only otherwise leaves the form.
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                } else {
                    Lightpilot.navigateTo(0);
                }
                break;
            case 18: // Search.
                // While the country or city field is being edited, the search command does
                // nothing.
                if (countryField.commitSelection() || cityField.commitSelection()) {
                    return;
                }

                String name = nameField.getText().trim();
                String city = cityField.getText().trim();

                Country country = (Country) countryField.getValue();

                // If changed country, store the new country code.
                if (!Settings.locale.equals(country.code)) {
                    Settings.locale = country.code;
                    Lightpilot.saveSettings();
                }

                // Test phone number.
                if (name.startsWith("+4") && name.length() >= 3) {
                    // Replace the country prefix with a leading zero.
                    name = "0" + name.substring(3);
                }

                // The name is checked after the prefix rewrite. An empty city passes.
                if (name.length() == 0) {
                    // Empty.
                    se.pridatra.lp.Lightpilot.showMessage("Information", "Mata in ett giltigt s\u00f6knamn.", null);
                    break;
                } else if (!isValidCityName(city)) {
                    se.pridatra.lp.Lightpilot.showMessage("Information", "Mata in ett giltigt stadsnamn.", null);
                    break;
                }

                // Initiate search.
                se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data",
                    ServerRequest.createYwpRequest(country.code,
                    name, city, null,
                    searchType, searchType == PoiItem.TYPE_DEFAULT ? country.rankHigh : country.rankLow, this));

                break;
            case 19: // Clear.
                // Clearing leaves the selected country unchanged.
                nameField.setValue("");
                cityField.setValue("");
                updateDisplay(false);
                break;
            case 43: // Enter phone number.

                // Show popup to get number.
                Lightpilot.showPopup(nameField, (short) 43, "Ange tfn-nummer",
                    3, 20, "Ok", "");
                break;
        }
    }

    public void onEvent(int requestType, int errorCode, Object exception) {
        se.pridatra.lp.Lightpilot.dispatchCommand(errorCode, exception);
    }

    public void onData(int requestType, Object result) {
        PoiGroup resultList = (PoiGroup) result;

        // Proceed.
        int count = resultList.size();
        if (count == 0) {
            se.pridatra.lp.Lightpilot.showMessage("Information", searchType == PoiItem.TYPE_DEFAULT ?
                "Ingen person hittades." : "Inga f\u00f6retag hittades.", null);
        } else {
            // The form is closed before any result screen is shown.
            se.pridatra.lp.Lightpilot.clearDialog();

            // Show directly or as list
            PoiListScreen2 listScreen = (PoiListScreen2) Lightpilot.getScreen(13);
            // The list screen receives the results even when only one item is shown.
            listScreen.setResults(resultList);

            if (count == 1) {
                // Short-cut to result view.
                DestinationScreen.showDestination(resultList.getItem(0), true);
            } else {
                // Show list.
                Lightpilot.switchScreen(13, false);
            }
        }
    }
}
