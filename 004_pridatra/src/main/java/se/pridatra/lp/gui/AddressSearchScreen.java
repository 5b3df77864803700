/*
 * Lets the user narrow an address through five cascading choice fields built from an AddressNode
 * tree. The district field shows the selected node's name, the area field lists its children, the
 * post code field lists the children of the chosen area, the address field lists streets, and the
 * house-number field lists street numbers. Command 500 fills these levels top-down by falling
 * through the cases for 504, 505 and 506; each of those cases is also the change command of one
 * field, so it refills only the levels below. Once any level offers more than one choice, the
 * screen waits for the user to press search (18); otherwise it searches at once. The search sends
 * a ServerRequest, and onResponse shows the result.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.AddressNode;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.SearchCriteria;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.ChoiceField;

public class AddressSearchScreen extends BaseScreen implements CommandListener2 {

    /**
     * Only slot 1 of the command array is set, to the search command with id 18. The fields are
     * added top to bottom.
     */
    public AddressSearchScreen(MainCanvas parent) {
        super(parent, 7, 10);
        this.commands = new Command2[2];
        this.commands[1] = Command2.create("Sök", (short) 18, 2);
        this.districtField = new ChoiceField(this, "Stadsdel", false);
        this.addWidget(this.districtField);

        this.areaField = new ChoiceField(this, "Stadsdel", false);
        this.addWidget(this.areaField);

        this.postCodeField = new ChoiceField(this, "Post nr.", false);
        this.addWidget(this.postCodeField);

        this.addressField = new ChoiceField(this, "Adress", true);
        this.addWidget(this.addressField);

        this.houseNumberField = new ChoiceField(this, "Gatunummer", false);
        this.addWidget(this.houseNumberField);

        this.title = "Välj adress";
    }


    /**
     * The label column is as wide as the widest of the three labels. The first three fields stack
     * from x1 with 3px gaps. Address and house number share one lower row, with the house number a
     * fixed 40px at the right. For a width of 176 the address spans 6..130 (width 124), then a 3px
     * gap, then the house number at x=133.
     */
    public void layout() {
        int w = Math.max(Math.max(WidgetScreen.labelStyle.measureWidth("Stad:"),
                                  WidgetScreen.labelStyle.measureWidth("Område:")),
                         WidgetScreen.labelStyle.measureWidth("Post nr.:"));
        int rightPadding = 6;
        int y = 18;
        int x1 = 3 + w + 1;
        int houseNumberWidth = 40;
        int postCodeWidth = this.width - rightPadding - (1 + 2);
        int fieldWidth = this.width - x1 - (1 + 2);
        this.districtField.setBounds(x1, y, fieldWidth, WidgetScreen.fieldHeight);
        y += WidgetScreen.fieldHeight + 3;
        this.areaField.setBounds(x1, y, fieldWidth, WidgetScreen.fieldHeight);
        y += WidgetScreen.fieldHeight + 3;
        this.postCodeField.setBounds(x1, y, fieldWidth, WidgetScreen.fieldHeight);
        // The extra gap before the street row is one label line plus 9px.
        y += WidgetScreen.fieldHeight + WidgetScreen.labelStyle.lineHeight +
             3 + 6;
        this.addressField.setBounds(rightPadding, y,
                postCodeWidth - houseNumberWidth - 3, WidgetScreen.fieldHeight);
        this.houseNumberField.setBounds(this.width - houseNumberWidth - (1 + 2), y,
                houseNumberWidth, WidgetScreen.fieldHeight);
    }


    public static void showSelection(AddressNode an) {
        ((AddressSearchScreen) Lightpilot.getScreen(10)).select(an);
    }


    /**
     * After choosing which node to show, this runs the full cascade. The cascade may start the
     * search immediately, before the focus or repaint step below.
     */
    private void select(AddressNode an) {
        // A node at depth 3 is used as it is, otherwise its parent is used with the node preselected
        if (an.getDepth() == 3) {
            this.selected = an;
            this.parentSelected = null;
        } else {
            this.selected = an.getParent();
            this.parentSelected = an;
        }

        // Populate empty levels:
        this.onCommand((short) 500);

        // The focus moves to the street field only if the cascade enabled it and it holds a valid
        // choice.
        if (this.addressField.enabled && this.addressField.isValid()) {
            this.setFocus(3);
        } else {
            this.requestRepaint();
        }
    }


    /**
     * The country is taken from the node two levels above selected, by name.
     */
    private Country selectedCountry() {
        return Country.findByName(this.selected.getParent().getParent().getName());
    }


    public void onCommand(short cmdId) {
        boolean refresh = false;
        boolean searchStreets = false;
        boolean urlTooLong = false;

        switch (cmdId) {
        case 0:

            // Back first closes an open overlay; only without one does it leave the screen.
            if (this.overlay != null) {
                this.overlay = null;
                this.refresh(false);
            } else {
                Lightpilot.goBack();
            }
            break;

        case 18: // Do search
            SearchCriteria criteria = new SearchCriteria();
            criteria.setCountry(this.selectedCountry().code);

            // The name "-" marks a missing parent level and is sent as an empty county.
            String cmp = this.selected.getParent().getName();

            if (cmp.equals("-")) {
                cmp = ""; // No district
            }

            criteria.setCounty(cmp);
            criteria.setStreet(this.selected.getName());
            // Field texts that start with "<" or equal "-" are sent as empty. The same applies to
            // a disabled field.
            cmp = (this.areaField.enabled) ?
                    ((!this.areaField.getText().startsWith("<") &&
                      !this.areaField.getText().equals("-")) ?
                     this.areaField.getText() : "") : "";
            criteria.setCity(cmp);
            cmp = (this.postCodeField.enabled) ?
                    ((!this.postCodeField.getText().startsWith("<") &&
                      !this.postCodeField.getText().equals("-")) ?
                     this.postCodeField.getText() : "") : "";
            criteria.setDistrict(cmp);
            criteria.setSurname((this.addressField.enabled) ?
                                this.addressField.getText() : "");
            criteria.setFirstName((this.houseNumberField.enabled) ?
                                  this.houseNumberField.getText() : "");
            Lightpilot.showProgress("Hämtar adress",
                    ServerRequest.addressRequest(criteria, true, this));
            break;

        // The cases from here fall through in turn, each filling the next level from the current
        // choice. urlTooLong becomes true as soon as any level has more than one entry. For
        // example, with 1 area, 1 post code and 3 streets, urlTooLong is true and the screen
        // waits; if every level has a single entry, the search starts.
        case 500: // Disable field if no items and enable the next one

            searchStreets = true;
            this.districtField.setText(this.selected.getName());

            Vector children = null;

            // With a preselected child, the area list holds only that node, so it is chosen
            // without asking.
            if (this.parentSelected != null) {
                children = new Vector();
                children.addElement(this.parentSelected); // select directly
            } else {
                children = this.selected.getChildren();
            }

            if (children != null) {
                this.areaField.setItems(children, 0, (short) 504);
                urlTooLong = children.size() > 1;
                this.areaField.enabled = true;
            } else {
                this.areaField.enabled = false;
                this.postCodeField.enabled = false;
                this.addressField.enabled = false;
                this.houseNumberField.enabled = false;
                // A level with no children disables itself and every level below it, and the break
                // stops the cascade.
                break;
            }
        // This case is reached by falling through from 500, or directly when the area choice
        // changes. A direct change only refreshes the screen, because searchStreets stays false.
        case 504: // Area (changed)
            AddressNode node = (AddressNode) this.areaField.getSelected();

            children = node.getChildren();
            refresh = true;

            if (children != null) {
                this.postCodeField.setItems(children, 0, (short) 505);
                urlTooLong = urlTooLong || (children.size() > 1);
                this.postCodeField.enabled = true;
            } else {
                this.postCodeField.enabled = false;
                this.addressField.enabled = false;
                this.houseNumberField.enabled = false;
                break;
            }

        case 505: // Post nr. (changed)
            node = (AddressNode) this.postCodeField.getSelected();

            children = node.getChildren();
            refresh = true;

            if (children != null) {
                this.addressField.setItems(children, 0, (short) 506);
                urlTooLong = urlTooLong || (children.size() > 1);
                this.addressField.enabled = true;
            } else {
                this.addressField.enabled = false;
                this.houseNumberField.enabled = false;
                break;
            }

        case 506: // Street (changed)
            node = (AddressNode) this.addressField.getSelected();

            Vector numbers = node.getStreetNumbers();
            refresh = true;

            if (numbers != null) {
                this.houseNumberField.setItems(numbers, 0, (short) 507);
                urlTooLong = urlTooLong || (numbers.size() > 1);
                this.houseNumberField.enabled = true;
                // The street popup's y position follows the house-number field when numbers exist.
                this.addressField.popupY = this.houseNumberField.bottom - 9;
            } else {
                this.houseNumberField.enabled = false;
                this.addressField.popupY = this.width - 9;
            }
            break;
        }

        // Only command 500 sets searchStreets, so only the cascade from select can start a search
        // automatically.
        if (searchStreets) {
            if (urlTooLong) { // Don't do the search, wait for more fields to be entered
                Lightpilot.showScreen(10);
            } else { // Do the search immediately
                this.onCommand((short) 18);
            }
        } else if (refresh) {
            this.refresh(false);
        }
    }


    public void onResponse(int url, Object obj) {
        // Closes the progress dialog opened by the search command before showing the result.
        Lightpilot.closeDialog();

        SearchResult sr = (SearchResult) obj;
        SearchResultScreen.show(sr.getEntry());
    }


    public void openDialog(int err, int retry, Object args) {
        // Passes retry and args on to the shared error dialog.
        Lightpilot.showErrorDialog(retry, args);
    }


    public void paint(Graphics g) {
        g.setColor(Skin.colors[3]);
        TextStyle s = WidgetScreen.labelStyle;

        // Vertical align at text baseline
        s.drawText(g, "Stad:", 3, this.districtField.top + 4);
        s.drawText(g, "Område:", 3, this.areaField.top + 4);
        s.drawText(g, "Post nr.:", 3, this.postCodeField.top + 4);

        super.paint(g); // draw widgets
    }
    private ChoiceField districtField;
    private ChoiceField areaField;
    private ChoiceField postCodeField;
    private ChoiceField addressField;
    private ChoiceField houseNumberField;

    /**
     * selected is the node named in the district field. parentSelected is the child to preselect,
     * or null when all children are listed.
     */
    private AddressNode selected = null;
    private AddressNode parentSelected = null;
}
