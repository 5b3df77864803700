/*
 * Shows Country.topCountries as a scrolling checklist over a fixed pool of ListEntry rows created
 * in layout. scrollTo copies the window of countries that starts at firstVisible into those rows,
 * indenting countries that have a parent. Command 40 writes the rows' check marks back to
 * Country.selected, and back (0) saves the selections and leaves the screen. Up and down on the
 * first or last row scroll the list by one instead of moving focus, and digit keys jump by first
 * letter.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.ListEntry;

public class CountryListScreen extends BaseScreen {

    public CountryListScreen(MainCanvas p) {
        super(p, 30, 16);

        this.title = "Välj länder";

        this.commands = new Command2[2];
    }


    public void layout() {
        // Number of rows visible on the screen (integer arithmetic):
        int nRows = ((this.height - 15 - (1 + 1) - WidgetScreen.rowHeight) /
                     (WidgetScreen.rowHeight + (1 + 1))) + 1;
        this.rows = new ListEntry[nRows];

        for (int i = 0; i < nRows; i++) {
            ListEntry w = new ListEntry(this, null);
            w.setBounds(3, 15 + 2 + (WidgetScreen.rowHeight + (1 + 1)) * i,
                    this.width - (1 + 2), WidgetScreen.rowHeight);
            this.addWidget(w);
            this.rows[i] = w;
        }
    }


    public void onShow() {
        // firstVisible is -1 only before the first show, so the list is loaded once and later
        // visits keep their scroll position. layout must already have created the rows.
        if (this.firstVisible == -1) {
            this.countries = Country.topCountries;
            this.scrollTo(0);
        }
    }


    public void paint(Graphics g) {
        g.setColor(Skin.colors[3]);

        // Scrollbar:
        int h = this.rows.length * (WidgetScreen.rowHeight + (1 + 1)) -
                    (1 + 1); // Total scroll-able height
        int boxHeight = h * this.rows.length / this.countries.length;
        int boxTop = (15 + 2) + h * this.firstVisible / this.countries.length + 1;
        int x = this.width - 2;

        g.setColor(Skin.colors[41]);
        g.drawLine(x, boxTop, x, boxTop + boxHeight);
        g.drawLine(x - 1, boxTop, x - 1, boxTop + boxHeight);

        super.paint(g);
    }


    /**
     * The position is clamped so the last page stays full; this assumes there are at least as many
     * countries as rows. For example, with 40 countries and 8 rows, pos 35 becomes 32.
     */
    private void scrollTo(int pos) {
        if (pos < this.countries.length - this.rows.length) {
            this.firstVisible = pos;
        } else {
            this.firstVisible = this.countries.length - this.rows.length;
        }

        for (int i = 0; i < this.rows.length; i++) {
            Country c = this.countries[this.firstVisible + i];
            this.rows[i].setText((c.parent != null ? "   " : "") +
                    c.name);
            // Check marks are reloaded from Country.selected here, so the state of the rows must
            // be copied back by command 40 before the rows scroll.
            this.rows[i].setChecked(c.selected);
        }

        this.refresh(false);
    }


    public void onCommand(short id) {
        switch (id) {
        case 0:
            Country.saveSelections();
            Lightpilot.goBack();
            break;
        case 40:
            for (int i = 0; i < this.rows.length; i++) {
                Country c = this.countries[this.firstVisible + i];
                c.selected = this.rows[i].isChecked();
            }
            break;
        }
    }


    public boolean onKey(int key, boolean cancel) {
        boolean processed = false;
        boolean passOn = true;

        // Key codes 48..57 are the digits '0'..'9'. They only trigger a jump, are not passed on,
        // and report false.
        if (key >= 48 && key <= 57) {
            this.jumpToLetter(key);
            return false;
        }

        switch (key) {
        case 1:
            processed = true;

            // Up on the first row, or down on the last row, scrolls instead of being passed on.
            // processed is true for both keys, whether they were passed on or not.
            if (this.getFocusIndex() == 0) {
                passOn = false;

                if (this.firstVisible > 0) {
                    this.scrollTo(this.firstVisible - 1);
                }
            }
            break;

        case 6:
            processed = true;

            if (this.getFocusIndex() == this.rows.length - 1) {
                passOn = false;

                if (this.firstVisible < this.countries.length - this.rows.length) {
                    this.scrollTo(this.firstVisible + 1);
                }
            }
            break;
        }

        if (passOn) {
            super.onKey(key, cancel);
        }

        return processed;
    }


    // Jump to the first top-level country at or after the first letter of the pressed key
    public void jumpToLetter(int key) {
        // Each digit maps to a starting letter, for example '5' to 'j'. The search takes the first
        // top-level country whose lowercased first character is at or after that letter.
        // Characters above 'z' in char order, such as å, ä and ö, therefore match '0', which maps
        // to 'z'. If nothing matches, the list does not move.
        char[] f = { 'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
        int i = key - '0';

        if (i < 0 || i > 9) {
            return;
        }

        char code = f[i];

        for (int l = 0; l < this.countries.length; l++) {
            Country c = this.countries[l];
            char t = Character.toLowerCase(c.name.charAt(0));

            if (c.parent == null && t >= code) {
                this.scrollTo(l);
                this.requestRepaint();
                break;
            }
        }
    }
    private ListEntry[] rows = null;
    private int firstVisible = -1;
    private Country[] countries = null;
}
