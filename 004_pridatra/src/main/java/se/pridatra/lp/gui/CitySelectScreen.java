/*
 * Lets the user pick one address when a search matched several places, and passes the choice to
 * AddressSearchScreen.showSelection. The static open method is the entry point. It skips the list
 * when exactly one node came back; otherwise it fills the shared screen 9 through populate and
 * then opens it. Each node is wrapped in an AddressItem, which builds the row text and subtitle
 * from the node's depth and the names of its parents.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.AddressNode;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.ListWidget;

public class CitySelectScreen extends BaseScreen {

    private ListWidget list = null;

    public CitySelectScreen(MainCanvas parent) {
        super(parent, 2, 9);

        title = "Välj stad";

        commands = new Command2[] {
                Command2.create("Välj", (short) 1, 1)
        };

        list = new ListWidget(this, true);
        addWidget(list);
        setFocus(0);
    }

    public void layout() {
        final int margin = 16;
        // The list starts 16 pixels down, below the title, and leaves one pixel free at the
        // bottom.
        list.setBounds(0, margin, width, height - margin - 1);
    }

    public static void open(SearchResult result) {
        Vector v = result.getResults();
        // A single match is shown at once; any other count, zero included, goes through the list.
        if (v.size() == 1) {
            AddressSearchScreen.showSelection((AddressNode) v.elementAt(0));
        } else {
            CitySelectScreen screen = (CitySelectScreen) Lightpilot.getScreen(9);
            // The list is filled before the screen is opened, so the new rows are already in place
            // when it appears.
            screen.populate(result);
            Lightpilot.openScreen(9);
        }
    }

    private void populate(SearchResult result) {
        list.clear();

        Vector nodes = result.getResults();
        Vector items = new Vector(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            AddressNode node = (AddressNode) nodes.elementAt(i);
            items.addElement(new AddressItem(node));
        }

        list.setItems(items);
        // The list opens on the row the search result itself marked as selected.
        list.select(result.getSelectedIndex());
    }

    private class AddressItem implements ListItem {

        AddressNode item;

        AddressItem(AddressNode node) {
            item = node;
        }

        public Image getIcon() {
            return Skin.getImage(2);
        }

        public boolean isSelectable() {
            return false;
        }

        public String toString() {
            String s = item.toString();

            // At depth 3 the node's own name is used alone
            if (item.getDepth() == 3) {
                return s;
            }

            String ps = item.getParent().toString();

            // Empty, dash or duplicate names fall back to the parent's name
            if (s.equals("") || s.equals("-") || s.equals(ps)) {
                return ps;
            }

            // Otherwise combine node and parent names
            return s + ", " + ps;
        }

        /**
         * A depth 3 node shows its parent as subtitle; other depths show the grandparent. Example:
         * a node "Centrum" at depth 4 with parent "Lund" gets the row "Centrum, Lund" and the
         * grandparent's name below it.
         */
        public String getSubtitle() {
            if (item.getDepth() == 3) {
                return item.getParent().toString();
            } else {
                return item.getParent().getParent().toString();
            }
        }

        public boolean isHighlighted() {
            return false;
        }
    }

    public void onCommand(short action) {
        switch (action) {
            case 0: {
                Lightpilot.showMainMenu();
                break;
            }
            case 1: {
                // The row is cast back to AddressItem to reach its node; populate adds only
                // AddressItem rows.
                AddressSearchScreen.showSelection(((AddressItem) list.getSelected()).item);
                break;
            }
        }
    }
}
