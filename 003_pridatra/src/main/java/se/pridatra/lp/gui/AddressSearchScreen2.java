/*
 * Address search form with a city/postcode field and a street field. The search command builds an
 * Address from the language code and both fields and sends it as an address request behind a
 * device prompt. onNotify receives the SearchResult, warns when too many results or only nearby
 * matches came back, then shows one destination or opens a city list. onShow picks the label of
 * the fourth menu action from the current country, and paintWidgets draws that country's flag and
 * name above the fields.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.DropDown;

public class AddressSearchScreen2 extends BaseScreen {

    private DropDown streetField;
    private DropDown cityField;

    public AddressSearchScreen2(MapCanvas map) {
        super(map, 7, 1);
        // Slot 0 stays null, and slot 3 is rebuilt by onShow each time the screen appears so its
        // label follows the current country.
        actions = new MenuCommand[4];
        actions[1] = MenuCommand.create("Sök", (short) 18, 2);
        actions[2] = MenuCommand.create("Rensa", (short) 19, 3);
        actions[3] = null;

        cityField = new DropDown(this, "Stad / Postnummer", true, 0);
        // The city field offers the recently used names kept in Settings as dropdown options.
        cityField.setOptions(Settings.recentNames, -1, (short) 1);
        addWidget(cityField);

        streetField = new DropDown(this, "Gatuadress", true, 0);
        addWidget(streetField);

        if (!Lightpilot.isP990) {
        }

        title = "Sök adress";
        setFocus(0);
    }

    public void layout() {
        int x = 6;
        int y = 13;
        // Leaves room below the title for the country row drawn by paintWidgets and for the field
        // label; with ascents 10 and 12 the city field starts at y = 13 + 10 + 12 + 5 = 40.
        y += bodyFont.ascent + boldFont.ascent + 5;

        int w = width - 2 * x;
        cityField.setBounds(x, y, w, margin);
        // The next row starts after the field height plus one label height and a 3 pixel gap.
        y += margin + boldFont.ascent + 3;

        streetField.setBounds(x, y, w, margin);

        if (!Lightpilot.isP990) {
        }
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0:
                // Back first closes an open widget; only a press with nothing open leaves the
                // screen.
                if (activeWidget != null) {
                    activeWidget = null;
                    updateView(false);
                } else
                    Lightpilot.goBack();

                break;

            case 18:
                // When the city dropdown was open, this press only commits it and the search waits
                // for the next press.
                if (cityField.commitIfOpen())
                    return;

                Address address = new Address();
                address.setStreet(Settings.langCode);
                address.setDistrict(cityField.getText());
                address.setCounty(streetField.getText());

                // An invalid address gets an information dialog and no request is sent.
                if (address.isValid())
                    Lightpilot.showDevicePrompt("Hämtar adress", ServerRequest.createAddressRequest(address, false, this));
                else
                    Lightpilot.showDialog("Information", "Mata in en giltig adress.", null);

                break;

            case 19:
                cityField.setValue("");
                streetField.setValue("");
                updateView(false);
                break;

            // Command 26 is the country/state action that onShow places in slot 3.
            case 26:
                Lightpilot.switchScreen(2, false);
                break;
        }
    }

    public void onNotify(int rc, Object data) {
        boolean zoomToDest = false;
        SearchResult result = (SearchResult)data;

        // A nonzero getMaxResults means the result was capped; with getMaxResults 20 the dialog
        // reads "Fick tillbaka 100 av 120 ...".
        if (result.getMaxResults() != 0) {
            String numResults = Integer.toString(100 + result.getMaxResults());
            String message = NavUtils.fillTwoArgs("Fick tillbaka %1 av %2 destinationer. Var god förfina din sökning.", "100", numResults);
            Lightpilot.showDialog("Information", message, null);
        } else if (result.getFlags() == 1) {
            String message = "Adressen kunde inte hittas på den angivna platsen. Följande adresser hittades på närliggande platser.";
            Lightpilot.showDialog("Information", message, null);
        } else
            zoomToDest = true;

        // Version 1 carries a single entry that is shown directly; any other version opens the
        // list, and the overlay is cleared first only when no warning dialog was raised.
        if (result.getVersion() == 1)
            DestinationScreen.showDestination(result.getEntry(), zoomToDest);
        else {
            if (zoomToDest)
                Lightpilot.clearOverlay();

            CityListScreen.openResults(result);
        }
    }

    public void onShow() {
        Country country = Country.findByCode(Settings.langCode);
        // A country marked hidden makes the action read as a state change instead of a country
        // change.
        boolean singleCountry = country != null && country.hidden;

        actions[3] = MenuCommand.create(singleCountry ? "Ändra delstat" : "Ändra land", (short) 26, 3);
    }

    public void paintWidgets(Graphics g) {
        Country country = Country.findByCode(Settings.langCode);

        if (country != null) {
            country.drawFlag(g, 6, 20, 0);
            g.setColor(Skin.colors[3]);
            bodyFont.drawText(g, country.name, 27, 19);
        } else
            Settings.langCode = "swe";

        super.paintWidgets(g);
    }
}
