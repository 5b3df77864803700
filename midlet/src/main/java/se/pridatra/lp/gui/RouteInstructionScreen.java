/*
 * Builds a scrollable list of text instructions from a route and keeps the entry for the current
 * route link highlighted and scrolled into view. buildEntries turns the first turn, each later
 * turn, each new road name and the arrival into InstructionEntry blocks, then records their pixel
 * tops; the entries wrap to the clip width stored by layout. On each repaint, paint checks the
 * navigator's current link index and reselects only when it changed, then draws a proportional
 * scrollbar and the visible entries. Up and down keys move the selection, while left, right and
 * fire return with guidance screen 6's map hidden or shown.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Tokenizer;

public class RouteInstructionScreen extends Page {

    private Vector entries = null;  // of InstructionEntry
    private int spare = 0;          // currently unused

    private int topY = 1;           // y coordinate where list starts
    private int viewHeight = 0;     // height of view, excluding top skin panel
    private int clipWidth = 0;      // width of clipping rect when drawing entries

    private int scrollOffset = 0;   // y offset of the visible part of the list
    private int selectedIndex = 0;  // index of selected entry

    private int totalHeight = 0;    // total pixel height of entries

    /**
     * Link index that paint last acted on. The value -1 makes the next paint in navigator state 3
     * or 5 reselect.
     */
    private int lastIndex = -1;     // segment index of current position

    public RouteInstructionScreen(MainCanvas display) {
        super(display, 1, 7);

        title = "Textinstruktioner";
        topY = 14;

        visible = false;
    }

    public void layout() {
        viewHeight = height - topY - 1;
        // The 4 columns right of clipWidth hold the scrollbar, drawn at width - 3 and width - 2.
        clipWidth = width - 4; // leave room for scrollbar
    }

    public void onCode(short id) {
        switch (id) {
            case 0:
                Lightpilot.goBack();
                break;
        }
    }

    //------------------------------------------------------------------

    public void buildEntries(Route route) {
        entries = new Vector();
        Turn t;

        // first turn

        t = route.getTurn(0);
        // The first entry depends on turn 0's type. Type 28 uses its description with the turn
        // icon, types 40 and 48 get a compass-direction sentence without an icon, and any other
        // type gets the capitalised description plus street names.
        if (t.getType() == 28) {
            entries.addElement(new InstructionEntry(this, null, t.getDescription(),
                      null, t, null, 0));

        } else if (t.getType() == 40 ||
                   t.getType() == 48) {

            StringBuffer sb = new StringBuffer();

            String start = route.getTurn(0).name;
            if (start == null || start.equals(""))
                start = "v\u00e4gen";
            sb.append(NavigationUtils.fillPlaceholders("K\u00f6r %1 p\u00e5 %2",
                        NavigationUtils.getCompassDirection(route.getTurnDirection(0)), start));
            sb.append(".");

            String footer = null;
            int routeLength = route.getTurnCount();

            // The footer with the distance to turn 1 is added only when the route has more than 2
            // turns. The distance is the difference of the two cumulative distances.
            if (routeLength > 2) {
                int len = route.getTurn(1).cumulativeDistance -
                    t.cumulativeDistance;
                footer = NavigationUtils.fillFirstArg("K\u00f6r %1", NavigationUtils.formatDistance(len)) + ".";
            }
            entries.addElement(new InstructionEntry(this, null, sb.toString(),
                    footer, null, null, 0));

        } else {
            StringBuffer sb = new StringBuffer();
            String instruction;

            // The description's first character is upper-cased; substring(0, 1) needs a non-empty
            // description.
            instruction = t.getDescription();

            // startas med st\u00f6rsta
            sb.append(instruction.substring(0, 1).toUpperCase());
            sb.append(instruction.substring(1));

            // lägg till "i vägnamn"
            String streetName = route.getTurn(0).name;


            if (streetName != null && !streetName.equals("")) {
                sb.append(" ");
                sb.append("in p\u00e5");
                sb.append(" ");
                sb.append(streetName);

                // The road reference is appended as a second name only when it is present and
                // differs from the street name.
                String roadName = route.getTurn(0).roadRef;
                if (roadName != null && !roadName.equals("") &&
                    !roadName.equals(streetName)) {
                    sb.append(" ");
                    sb.append("in p\u00e5");
                    sb.append(" ");
                    sb.append(roadName);
                }
            }


            sb.append(".");

            String footer = null;
            int routeLength = route.getTurnCount();

            if (routeLength > 2) {
                int len = route.getTurn(1).cumulativeDistance -
                    t.cumulativeDistance;
                footer = NavigationUtils.fillFirstArg("K\u00f6r %1", NavigationUtils.formatDistance(len)) + ".";
            }
            entries.addElement(new InstructionEntry(this, null, sb.toString(),
                    footer, t, null, 0));


        }

        // intermediary turns and misc road name changes

        Vector prevNames = new Vector();

        // Walks only the links between the first and the last. Those two are covered by the
        // entries built before and after this loop.
        for (int i = 1; i < route.getLinkCount() - 1; i++) {
            RoadLink seg = route.getLink(i);

            // is turn?
            if (seg instanceof Turn) {
                t = (Turn) seg;

                StringBuffer sb = new StringBuffer();

                if (t.getType() != 44) {

                    String instruction;

                    instruction = t.getDescription();

                    // början med stor
                    sb.append(instruction.substring(0, 1).toUpperCase());
                    sb.append(instruction.substring(1));

                    // lägg till "i vägnamn"
                    String streetName = t.name;
                    if (streetName != null && !streetName.equals("")) {
                        sb.append(" ");
                        sb.append("in p\u00e5");
                        sb.append(" ");
                        sb.append(streetName);

                        String roadName = t.roadRef;
                        if (roadName != null && !roadName.equals("") &&
                            !roadName.equals(streetName)) {
                            sb.append(" ");
                            sb.append("in p\u00e5");
                            sb.append(" ");
                            sb.append(roadName);
                        }
                    }
                }

                sb.append(".");

                String header = NavigationUtils.formatDistance(t.cumulativeDistance) + ":";
                String footer = null;

                // The footer distance runs to the turn that getLinkTurnIndex gives for link i + 1,
                // measured as a difference of cumulative distances.
                int next = route.getLinkTurnIndex(i + 1);
                int len = route.getTurn(next).cumulativeDistance -
                        t.cumulativeDistance;

                footer = NavigationUtils.fillFirstArg("K\u00f6r %1", NavigationUtils.formatDistance(len)) + ".";

                // Each turn entry carries its link index i and passes the turn's signs as lane
                // text.
                entries.addElement(new InstructionEntry(this, header, sb.toString(),
                        footer, t, t.signs, i));

                // keep list of street names
                Tokenizer st = new Tokenizer(t.name, '/');
                // After every turn, the known names are replaced by the slash-separated parts of
                // the turn's name, each trimmed.
                prevNames = new Vector();
                while (st.hasMoreTokens())
                    prevNames.addElement(st.nextToken().trim());


            } else if (seg.name != null && !seg.name.equals("") &&
                    !seg.name.toLowerCase().equals("ramp")) {
                // detect name change: only when none of the names was known before

                Tokenizer st = new Tokenizer(seg.name, '/');
                Vector currNames = new Vector();

                boolean isNew = true;

                while (st.hasMoreTokens()) {
                    String token = st.nextToken().trim();

                    // A name change is reported only if no part was known before. With known names
                    // A and B, a link named "B / C" yields B and C; B is known, so no entry is
                    // made and the known names stay A and B.
                    isNew = isNew && !prevNames.contains(token);
                    currNames.addElement(token);
                }

                if (isNew) {
                    // A reported change makes its parts the known names for later links.
                    prevNames = currNames;
                    String header = NavigationUtils.formatDistance(seg.cumulativeDistance) + ":";
                    String message = NavigationUtils.fillFirstArg("V\u00e4gnamn \u00e4ndras till %1.", seg.name);
                    entries.addElement(new InstructionEntry(this, header, message,
                            null, null, null, i));
                }
            }
        }

        // arrival instruction with total distance

        String header =
                NavigationUtils.formatDistance(route.getLastTurn().cumulativeDistance) + ":";

        // The arrival entry carries the last segment index, matching the index paint
        // computes in state 5.
        entries.addElement(new InstructionEntry(this, header,
                "Du har n\u00e5tt din destination.",
                null, route.getLastTurn(), null, route.getLinkCount() - 1));


        // calculate total height and the offset of each entry
        totalHeight = 0;
        // Tops are running sums of entry heights. For heights 40, 25 and 30 the tops are 0, 40 and
        // 65, and totalHeight is 95.
        for (int i = 0; i < entries.size(); i++) {
            InstructionEntry entry = (InstructionEntry) entries.elementAt(i);
            entry.top = totalHeight;
            totalHeight += entry.height;
        }

        // Resetting lastIndex makes the next paint that computes a valid link index reselect,
        // since that index then differs.
        lastIndex = -1;

    }


    /**
     * Returns true if the scroll position changed.
     */
    private boolean selectEntry(int index) {
        int oldOffset = scrollOffset;

        // The scroll position moves only when the selection changes. The entry's top goes to the
        // view top, clamped between 0 and totalHeight - viewHeight: with totalHeight 500 and
        // viewHeight 200, an entry at 420 scrolls to 300. When the list is shorter than the view,
        // the outer max keeps the offset at 0.
        if (selectedIndex != index) {
            selectedIndex = index;

            InstructionEntry entry = (InstructionEntry) entries.elementAt(index);
            scrollOffset = Math.max(0, Math.min(totalHeight - viewHeight,
                    entry.top));
        }

        return (scrollOffset != oldOffset);
    }

    /**
     * Called from paint when the current segment index has changed.
     */
    private void refreshSelection() {
        int navState = Lightpilot.navigator.getState();
        RouteNavigator nav = Lightpilot.navigator;

        // State 5 selects the last entry, the arrival block.
        if (navState == 5) {
            lastIndex = nav.getRoute().getLinkCount() - 1;
            selectEntry(entries.size() - 1);

        } else if (navState == 3) {
            // Stored so paint only refreshes when the segment changes.
            lastIndex = nav.getRoute().indexOfTurnLink(nav.getCurrentIndex());

            // The first entry whose entryIndex equals the current link index is selected. If none
            // matches, selection and scroll stay as they were.
            for (int i = 0; i < entries.size(); i++) {
                InstructionEntry entry = (InstructionEntry) entries.elementAt(i);
                if (entry.entryIndex == lastIndex) {
                    selectEntry(i);
                    break;
                }
            }

        }
    }

    /**
     * Paints the instruction list and its scrollbar.
     */
    public void paint(Graphics g) {
        g.setColor(Skin.colors[2]);
        g.fillRect(0, 13, width, height - 13);

        RouteNavigator nav = Lightpilot.navigator;
        int navState = nav.getState();
        int index = -1;


        // Same index computation as refreshSelection; in other states index stays -1.
        if (navState == 3) {
            index = nav.getRoute().indexOfTurnLink(nav.getCurrentIndex());
        } else if (navState == 5) {
            index = nav.getRoute().getLinkCount() - 1;
        }

        if (index != lastIndex)
            refreshSelection();

        // paint scrollbar
        int scrollHeight = viewHeight * viewHeight / totalHeight;
        // The scrollbar thumb length is viewHeight squared over totalHeight, and its top is scaled
        // by scrollOffset. With viewHeight 200 and totalHeight 800 the thumb is 50 long, and at
        // offset 400 it starts at topY + 100.
        int scrollPos = topY + viewHeight * scrollOffset / totalHeight;
        g.setColor(Skin.colors[41]);
        g.drawLine(width - 2, scrollPos, width - 2, scrollPos + scrollHeight);
        g.drawLine(width - 3, scrollPos, width - 3, scrollPos + scrollHeight);


        // paint entries
        int y = topY - scrollOffset;
        // Entries are clipped to the list area, so parts above topY or past clipWidth are not
        // drawn.
        g.setClip(0, topY, clipWidth, viewHeight);

        for (int i = 0, len = entries.size(); i < len; i++) {

            InstructionEntry entry = (InstructionEntry) entries.elementAt(i);

            // The highlight follows lastIndex, the navigator's link, not the selectedIndex set by
            // keys. Every entry except the last gets a separator line.
            if (y + entry.height > 0) // skip entries above the view
                entry.paint(g, y, (entry.entryIndex == lastIndex), (i != len - 1));

            y += entry.height;

            // Stops once y passes the bottom of the view.
            if (y > viewHeight + topY)
                break;

        }

        g.setClip(0, 0, width, height);

    }

    /**
     * Returns true if the key scrolled the list.
     */
    public boolean handleKey(int keyCode, boolean repeat) {
        GuidanceScreen nav = (GuidanceScreen) Lightpilot.getScreen(6);

        switch (keyCode) {

            case Canvas.UP:
                // Up keeps stepping back until a step actually changes the scroll offset, or row 0
                // is reached. Near the end of the list, offsets are clamped to totalHeight -
                // viewHeight, so several entries share one offset and are passed in a single
                // press.
                for (int i = selectedIndex; i > 0; i--) {
                    if (selectEntry(i - 1))
                        break;
                }
                updateDisplay(false);
                return true;

            case Canvas.LEFT:
                // Left and right or fire return with the guidance map hidden or shown; these keys
                // make the method return false.
                nav.setMapVisible(false);
                Lightpilot.goBack();
                break;

            case Canvas.RIGHT:
            case Canvas.FIRE:
                nav.setMapVisible(true);
                Lightpilot.goBack();
                break;

            case Canvas.DOWN:

                // Down moves one entry at a time and stops at the last one.
                if (selectedIndex < entries.size() - 1)
                    selectEntry(selectedIndex + 1);

                updateDisplay(false);
                return true;
        }

        return false;
    }

    /**
     * Package-level access to clipWidth for InstructionEntry, which wraps its text and draws its
     * separator to this width.
     */
    static int getClipWidth(RouteInstructionScreen screen) {
        return screen.clipWidth;
    }

}
