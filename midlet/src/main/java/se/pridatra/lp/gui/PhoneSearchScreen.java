/*
 * Phone directory search form with country, name and city dropdowns on shared screen 17.
 * setSearchMode sets the mode on that instance and switches to it, and onShow fills the country
 * list and title for that mode. paint picks a background colour, image and field labels from the
 * selected country's rank. The search command validates the input and sends a directory request,
 * and onData routes the reply to a result list, a single destination, or a no-hit dialog.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.widget.DropDown;

/**
 * Phone directory search screen. searchMode switches between persons (PoiItem.TYPE_DEFAULT) and
 * businesses, changing the country group, the title, the field labels and the empty-result text.
 */
public class PhoneSearchScreen extends Page {

    /**
     * Stays -1 until setSearchMode sets it, which happens before the screen is switched in.
     */
    private int searchMode = -1;

    private DropDown countryField = null;
    private DropDown nameField = null;
    private DropDown cityField = null;

    public static void setSearchMode(int searchMode) {
        PhoneSearchScreen screen = (PhoneSearchScreen)Lightpilot.getScreen(17);
        screen.searchMode = searchMode;
        Lightpilot.switchScreen(17, false);
    }

    public PhoneSearchScreen(MainCanvas map) {
        super(map, 6, 17);
        visible = false;
        menuItems = new ActionCommand[4];
        menuItems[1] = ActionCommand.create("Sök", (short) 18, 2);
        menuItems[3] = ActionCommand.create("Rensa", (short) 19, 3);
        menuItems[2] = ActionCommand.create("Ange tfn-nummer", (short) 43, 4);

        countryField = new DropDown(this, "Land", true);
        addItem(countryField);
        nameField = new DropDown(this, "Namn", true, 0);
        addItem(nameField);
        // The city field starts with the label "Namn"; paint relabels both fields on every frame.
        cityField = new DropDown(this, "Namn", true, 0);
        cityField.setOptions(Settings.history, -1, (short) 1);
        addItem(cityField);
    }

    public void layout() {
        int y = 13;
        // The header row is at least 17 pixels tall, whatever the line height.
        y += Math.max(selectedStyle.lineHeight, 17);
        y += 3;

        countryField.setBounds(6, y, width - 12, spacing);
        y += spacing + selectedStyle.lineHeight + 2;

        nameField.setBounds(6, y, width - 12, spacing);
        y += spacing + selectedStyle.lineHeight + 2;

        cityField.setBounds(6, y, width - 12, spacing);
        if (!Lightpilot.isP990) {
        }
    }

    public void onShow() {
        // Preselects the country whose code equals Settings.locale. If several match, the
        // last one wins; if none match, index 0 is used.
        Vector countries = Country.getByRank(searchMode == PoiItem.TYPE_DEFAULT);
        int selected = 0;

        for (int i = 0; i < countries.size(); i++) {
            Country country = (Country)countries.elementAt(i);

            if (country.code.equals(Settings.locale))
                selected = i;
        }

        countryField.setOptions(countries, selected, (short) 1);
        title = searchMode == PoiItem.TYPE_DEFAULT ? "Privatpersoner" : "Gula Sidorna";
        setFocus(1);
    }

    public void paint(Graphics g) {
        Country country = (Country)countryField.getValue();

        // source is 1 when no country is selected, otherwise the country's rankHigh for person
        // searches and rankLow for business searches.
        int source = country == null ? 1 : searchMode == PoiItem.TYPE_DEFAULT ? country.rankHigh : country.rankLow;
        String imagePath = null;
        int brandColor = 0xffffff;
        String nameTitle = "Namn";
        String cityTitle = searchMode == PoiItem.TYPE_DEFAULT ? "Gatuadress/Postort" : "Område/Ort";

        // Source 1 gets its own image, the name/phone label and a green or yellow tint by mode;
        // source 3 and every other value each get a different image on white.
        if (source == 1) {
            imagePath = "/eniro.png";
            nameTitle = "Namn/Telefonnummer";

            if (searchMode == PoiItem.TYPE_DEFAULT)
                brandColor = 0xccffcc;
            else
                brandColor = 0xffffcc;
        } else if (source == 3) {
            imagePath = "/fonecta.png";
            brandColor = 0xffffff;
        } else {
            imagePath = "/thomson.png";
            brandColor = 0xffffff;
        }

        nameField.setLabel(nameTitle);
        cityField.setLabel(cityTitle);

        g.setColor(brandColor);
        // The body is filled before super.paint so the widgets are drawn over the background
        // colour.
        g.fillRect(0, 13, width, height - 13);

        if (imagePath != null)
            g.drawImage(NavigationUtils.loadImage(imagePath), width - 3, 16, Graphics.TOP | Graphics.RIGHT);

        super.paint(g);
    }

    /**
     * Accepts only letters, digits, '+', space and '-'; an empty string passes, so the city may be
     * left blank, while "Stockholm, 1" fails on the comma.
     */
    private boolean isValidQuery(String query) {
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);

            if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '+' || c == ' ' || c == '-')
                continue;

            return false;
        }

        return true;
    }

    public void onCode(short cmd) {
        switch (cmd) {
            case 0:
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                } else
                    Lightpilot.goBack();

                break;

            case 18: {
                // An open dropdown is committed first, and the search waits for the next press.
                if (countryField.commitIfOpen() || cityField.commitIfOpen())
                    return;

                String name = nameField.getText().trim();
                String city = cityField.getText().trim();
                Country country = (Country)countryField.getValue();

                // The chosen country becomes the stored locale and settings are saved only when it
                // differs.
                if (!Settings.locale.equals(country.code)) {
                    Settings.locale = country.code;
                    Lightpilot.saveSettings();
                }

                // An international prefix becomes a leading zero: "+46701234567" turns into
                // "0701234567" by dropping three characters.
                if (name.startsWith("+4") && name.length() >= 3)
                    name = "0" + name.substring(3);

                if (name.length() == 0) {
                    Lightpilot.showDialog("Information", "Mata in ett giltigt söknamn.", null);
                    return;
                }

                if (!isValidQuery(city)) {
                    Lightpilot.showDialog("Information", "Mata in ett giltigt stadsnamn.", null);
                    return;
                }

                // The request gets the same rank value that paint uses to choose its image.
                Lightpilot.showDevicePrompt("Hämtar data", ServerRequest.createYwpRequest(country.code, name, city, null, searchMode, searchMode == PoiItem.TYPE_DEFAULT ? country.rankHigh : country.rankLow, this));
            } break;

            case 19:
                nameField.setValue("");
                cityField.setValue("");
                updateDisplay(false);
                break;

            case 43:
                // The phone popup writes its result into the name field.
                Lightpilot.showPopup(nameField, (short) 43, "Ange tfn-nummer", TextField.PHONENUMBER, 20, "Ok", "");
                break;
        }
    }

    public void onData(int rc, Object data) {
        RouteLocation info = (RouteLocation)data;
        int numHits = info.size();

        // Entries present means grouped results for screen 18; otherwise the hit count decides
        // between a dialog, a single destination shown zoomed, and the list on screen 13.
        if (info.entries != null) {
            PoiListScreen2 screen2 = (PoiListScreen2)Lightpilot.getScreen(18);
            screen2.setResultsFrom(info);
            Lightpilot.switchScreen(18, true);
        } else if (numHits == 0) {
            String message = searchMode == PoiItem.TYPE_DEFAULT ? "Ingen person hittades." : "Inga företag hittades.";
            Lightpilot.showDialog("Information", message, null);
        } else {
            PoiListScreen2 poiList = (PoiListScreen2)Lightpilot.getScreen(13);
            poiList.setResults((PoiGroup)info);

            if (numHits == 1)
                DestinationScreen.showDestination(info.getItem(0), true);
            else
                Lightpilot.switchScreen(13, true);
        }
    }
}
