/*
 * Lets the user narrow a place chosen elsewhere down through area, postcode, street address and
 * house number, then sends the chosen values as an InfoRequest. showAddress fills the screen from
 * a PlaceResult; onCommand then walks the result tree level by level, filling each ChoiceField
 * from the selection above it. If every level offered only one choice the search starts at once;
 * otherwise the screen opens for the user to pick, and each later pick refills the fields below
 * it.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.InfoService;
import se.pridatra.lp.util.InfoRequest;
import se.pridatra.lp.util.PlaceResult;
import se.pridatra.lp.util.RouteEntry;
import se.pridatra.lp.util.SelectionEvent;
import se.pridatra.lp.widget.ChoiceField;

/**
 * The address search screen is used to search for addresses.
 */

public class AddressSearchScreen extends BaseScreen {
    private ChoiceField districtField;
    private ChoiceField areaField;
    private ChoiceField postcodeField;
    private ChoiceField addressField;
    private ChoiceField houseNumberField;

    private PlaceResult selectedItem = null;
    /**
     * The item given to showAddress when it was not of type 3; it becomes the only area choice.
     */
    private PlaceResult pendingItem = null;

    public AddressSearchScreen(MapCanvas mapCanvas) {
        // The 10 here matches the screen id used by showAddress and by openScreen in onCommand.
        super(mapCanvas, 7, 10);

        commands = new Command2[2];
        // commands[0] stays null; index 1 holds the search command, whose code 18 onCommand
        // handles.
        commands[1] = Command2.create("Hae", (short) 18, 2);

        districtField = new ChoiceField(this, "Kaupunginosa", false);
        addWidget(districtField);

        areaField = new ChoiceField(this, "Kaupunginosa", false);
        addWidget(areaField);

        postcodeField = new ChoiceField(this, "Postinro", false);
        addWidget(postcodeField);

        addressField = new ChoiceField(this, "Osoite", true);
        addWidget(addressField);

        houseNumberField = new ChoiceField(this, "Kadunnumero", false);
        addWidget(houseNumberField);

        if (!Lightpilot.releaseBuild) {
        }
        title = "Valitse osoite";
    }

    public void layout() {
        // The widest of the three painted labels sets the left edge shared by the upper three
        // fields.
        int labelWidth = Math.max(Math.max(FormBase.valueFont.stringWidth("Kaupunki:"), FormBase.valueFont.stringWidth("Alue:")), FormBase.valueFont.stringWidth("Postinro:"));
        int elementLeft = 6;
        int labelMargin = 3, labelRight = labelMargin + labelWidth + 1;
        int elementRight = width - elementLeft - 3;
        int elementWidth = width - labelRight - 3;
        // Rows start at y 18 and each adds rowHeight plus 3; after the postcode row an extra
        // valueFont height plus 9 leaves space before the address row.
        int pos = 18;

        int buttonWidth = FormBase.font.stringWidth("555") + 24; // Room for a three-digit number

        districtField.setBounds(labelRight, pos, elementWidth, FormBase.rowHeight);
        pos += FormBase.rowHeight + 3;
        areaField.setBounds(labelRight, pos, elementWidth, FormBase.rowHeight);
        pos += FormBase.rowHeight + 3;
        postcodeField.setBounds(labelRight, pos, elementWidth, FormBase.rowHeight);
        pos += FormBase.rowHeight + FormBase.valueFont.height + 9;
        // The address field fills the row up to the house number field, which sits flush right,
        // with 3 pixels between them.
        addressField.setBounds(elementLeft, pos, elementRight - buttonWidth - 3, FormBase.rowHeight);
        houseNumberField.setBounds(width - buttonWidth - 3, pos, buttonWidth, FormBase.rowHeight);

        if (!Lightpilot.releaseBuild) {
        }
    }

    /**
     * Shows the address search screen with the given place selected.
     * @param selectedItem The selected street or house number.
     */
    public static void showAddress(PlaceResult selectedItem) {
        AddressSearchScreen scr = (AddressSearchScreen)Lightpilot.getScreen(10);
        scr.selectAddress(selectedItem);
    }

    private void selectAddress(PlaceResult selectedItem) {
        // A type 3 item is the top of the chain; any other item is taken as a child of its parent,
        // which becomes the top, while the item itself is kept as the only area choice.
        if (selectedItem.getType() == 3) {
            this.selectedItem = selectedItem;
            this.pendingItem = null;
        } else {
            this.selectedItem = selectedItem.getParent();
            this.pendingItem = selectedItem;
        }
        // Runs the same cascade that field selections trigger, starting from the top.
        onCommand((short) 500);

        // When the cascade ends with an active address list, its popup opens so the user can pick
        // a street.
        if (addressField.active && addressField.hasItems()) {
            openPopup(3);
        } else {
            refresh();
        }
    }

    private RouteEntry selectedPlace() {
        // The lookup uses the label two levels above the selected item, so selectedItem must have
        // a parent and a grandparent.
        return RouteEntry.find(selectedItem.getParent().getParent().getLabel());
    }

    public void onCommand(short command) {
        boolean selectingInitial = false, doRefresh = false;
        boolean forcedChoice = false;

        Vector items;
        switch (command) {
            case 0:
                // Back first closes an open dialog and only leaves the screen when there is none.
                if (dialog != null) {
                    dialog = null;
                    refresh(false);
                } else {
                    Lightpilot.goBack();
                }
                break;

            case 18:
                // No request is sent while any field is still busy.
                if (districtField.isBusy() || areaField.isBusy() || postcodeField.isBusy() ||
                    addressField.isBusy() || houseNumberField.isBusy()) return;

                InfoRequest request = new InfoRequest();

                request.setId(selectedPlace().id);

                String tmpStr = selectedItem.getParent().getLabel();
                // A "-" city means no city and is sent as empty.
                request.setCity(tmpStr.equals("-") ? "" : tmpStr);

                request.setName(selectedItem.getLabel());

                // An inactive field, a value starting with "<", or "-" all send an empty area; the
                // postcode line below follows the same rule.
                request.setArea(areaField.active ? (areaField.getValue().startsWith("<") || areaField.getValue().equals("-") ? "" : areaField.getValue()) : "");
                request.setPostcode(postcodeField.active ? (postcodeField.getValue().startsWith("<") || postcodeField.getValue().equals("-") ? "" : postcodeField.getValue()) : "");
                request.setAddress(addressField.active ? addressField.getValue() : "");
                request.setHouseNumber(houseNumberField.active ? houseNumberField.getValue() : "");

                Lightpilot.showProgress("Tietoja haetaan", InfoService.start(request, true, this));
                break;

            case 500:
                // Street selected, fill in the fields below it
                selectingInitial = true;
                // The district field only shows the top item's label; its children fill the area
                // field.
                districtField.setValue(selectedItem.getLabel());
                if (pendingItem != null) {
                    items = new Vector();
                    items.addElement(pendingItem);
                } else {
                    items = selectedItem.getChildren();
                }
                if (items != null) {
                    areaField.setItems(items, 0, (short) 504);
                    // forcedChoice records whether any level so far offered more than one item.
                    forcedChoice = items.size() > 1;
                    areaField.active = true;
                } else {
                    areaField.active = false;
                    postcodeField.active = false;
                    addressField.active = false;
                    houseNumberField.active = false;
                    // With no children there is nothing to choose, and the break still reaches the
                    // selectingInitial check below, which runs the search at once.
                    break;
                }

            // Case 500 falls through into 504, 505 and 506 on purpose, so one call fills the whole
            // chain; a user pick arrives here with the code passed to setItems and refills only
            // the fields below that field.
            case 504:
                items = ((PlaceResult)areaField.getSelected()).getChildren();
                doRefresh = true;
                // A selection without children ends the chain here and deactivates every field
                // below it.
                if (items == null) {
                    postcodeField.active = false;
                    addressField.active = false;
                    houseNumberField.active = false;
                    break;
                }
                postcodeField.setItems(items, 0, (short) 505);
                forcedChoice = forcedChoice || items.size() > 1;
                postcodeField.active = true;

            case 505:
                items = ((PlaceResult)postcodeField.getSelected()).getChildren();
                doRefresh = true;
                if (items == null) {
                    addressField.active = false;
                    houseNumberField.active = false;
                    break;
                }
                addressField.setItems(items, 0, (short) 506);
                forcedChoice = forcedChoice || items.size() > 1;
                addressField.active = true;

            case 506:
                // The last level uses getAddresses rather than getChildren to list house numbers.
                items = ((PlaceResult)addressField.getSelected()).getAddresses();
                doRefresh = true;
                if (items != null) {
                    houseNumberField.setItems(items, 0, (short) 507);
                    forcedChoice = forcedChoice || items.size() > 1;
                    houseNumberField.active = true;
                    // The address field stops 9 pixels short of the house number field's x, and
                    // spans the row less 9 pixels when there are no numbers.
                    addressField.width = houseNumberField.x - 9;
                } else {
                    houseNumberField.active = false;
                    addressField.width = width - 9;
                }
                break;

            default:
                // Unknown codes return before any refresh.
                return;
        }

        // Only the initial fill decides this. Example: one area, one postcode and three addresses
        // make forcedChoice true, so the screen opens; one option at every level runs the search
        // directly.
        if (selectingInitial) {
            if (forcedChoice) {
                Lightpilot.openScreen(10, false);
            } else {
                onCommand((short) 18);
            }
        } else if (doRefresh) refresh(false);
    }

    public void onSelect(int id, Object context) {
        // The context is cast to SelectionEvent, and its item is passed on to the result list.
        resultList.showResult(((SelectionEvent)context).getItem(), true);
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[3]);
        // Labels are drawn before super.paint so the widgets paint over them; the 4 pixel offset
        // lines the text up within each field's row.
        FormBase.valueFont.draw(g, "Kaupunki:", 3, districtField.y + 4);
        FormBase.valueFont.draw(g, "Alue:", 3, areaField.y + 4);
        FormBase.valueFont.draw(g, "Postinro:", 3, postcodeField.y + 4);
        super.paint(g);
    }
}
