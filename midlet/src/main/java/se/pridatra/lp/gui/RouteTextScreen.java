/*
 * Turns a Route into a scrollable list of text instructions and keeps the entry for the
 * navigator's current link highlighted and in view. buildItems walks the route once and must run
 * before the first paint. It creates an entry for the start turn, one per later turn, one whenever
 * a plain link's road name shares no part with the last announced name, and one for arrival, then
 * records each entry's offset and the total height. On each paint, a change in the navigator's
 * link index makes updateSelection scroll to the matching entry before visible entries are drawn
 * in a clipped window beside a scrollbar. Up and down move the selection, while left, right and
 * fire return to the guidance view with its map hidden or shown.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Skin;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Tokenizer;

public class RouteTextScreen extends Page
{
    /**
     * Entries in route order; each entry's height comes from its text lines, and each knows its
     * offset from the list top.
     */
    private Vector items = null;

    private int scrollStart = 0;

    /**
     * Y where the list window starts; the constructor sets it to 16, below the title.
     */
    private int topMargin = 1;

    private int viewHeight = 0;

    /**
     * Pixels of the list scrolled above the window; scrollToItem never lets it go negative.
     */
    private int scrollPos = 0;

    private int viewWidth = 0;

    private int selectedIndex = 0;

    private int totalHeight = 0;

    /**
     * Route link index last highlighted; -1 makes the next paint after buildItems call
     * updateSelection.
     */
    private int lastRouteIndex = -1;

    public RouteTextScreen(MainCanvas m)
    {
        super(m, 1, 7);

        this.title = "Tekstiohjeet";
        this.topMargin = 16;
    }

    public void layout()
    {
        // The window ends one pixel above the bottom, and 4 pixels on the right are left for the
        // scrollbar drawn at width - 2 and width - 3.
        viewHeight = height - topMargin - 1;
        viewWidth = width - 4;
    }

    public void onCode(short code)
    {
        switch(code)
        {
            case 0:
                Lightpilot.popHistory();
                break;
        }
    }

    public void buildItems(Route r)
    {
        items = new Vector();

        Turn it = r.getTurn(0);
        Turn firstItem = it;

        // The first turn's text depends on its type. Type 28 uses its description alone; 40 and 48
        // use a compass direction and the road name, with a generic word when it is unnamed; any
        // other type uses its capitalised description followed by name and road reference.
        switch(it.getType())
        {
            case 28:
                items.addElement(new RouteTextScreen.TextItem(this, null, it.getDescription(), null, it, null, 0));
                break;

            case 40:
            case 48:
                StringBuffer sb = new StringBuffer();

                sb.append(NavigationUtils.fillPlaceholders("Aja suuntaan %1: %2",
                      NavigationUtils.getCompassDirection(r.getTurnDirection(0)),
                      (r.getTurn(0).name == null || r.getTurn(0).name.equals("")) ? "tie"
                      : r.getTurn(0).name));
                sb.append(".");

                String sub = null;

                // A duration line is added only for routes with more than two turns and is turn
                // 1's time minus turn 0's; for example, times 0 and 95 give 95.
                if(r.getTurnCount() > 2)
                {
                    int size = r.getTurn(1).time - it.time;
                    sub = NavigationUtils.fillFirstArg("Aja %1", NavigationUtils.formatDuration(size, false)) + ".";
                }

                items.addElement(new RouteTextScreen.TextItem(this, null, sb.toString(), sub, null, null, 0));
                break;

            default:
                sb = new StringBuffer();

                String txt = it.getDescription();
                sb.append(txt.substring(0, 1).toUpperCase());
                sb.append(txt.substring(1));

                if((r.getTurn(0).name != null) && !r.getTurn(0).name.equals(""))
                {
                    sb.append(" Aja suuntaan:").append(" ").append(r.getTurn(0).name);

                    // The road reference is appended only when it is set and differs from the
                    // name, so the same text is never added twice.
                    if((r.getTurn(0).roadRef != null) && !r.getTurn(0).roadRef.equals("")
                        && !r.getTurn(0).roadRef.equals(r.getTurn(0).name))
                    {
                        sb.append(" Aja suuntaan:").append(" ").append(r.getTurn(0).roadRef);
                    }
                }

                sb.append(".");

                sub = null;

                if(r.getTurnCount() > 2)
                {
                    int size = r.getTurn(1).time - it.time;
                    sub = NavigationUtils.fillFirstArg("Aja %1", NavigationUtils.formatDuration(size, false)) + ".";
                }

                items.addElement(new RouteTextScreen.TextItem(this, null, sb.toString(), sub, it, null, 0));
        }

        String next;
        Vector lastName = new Vector();

        // Links from 1 up to the second-to-last are scanned; the last link is covered by the
        // arrival entry.
        for(int i = 1; i < r.getLinkCount() - 1; i++)
        {
            RoadLink item = r.getLink(i);

            if(item instanceof Turn)
            {
                it = (Turn) item;

                StringBuffer sb = new StringBuffer();

                // Type 44 turns skip the description and names, keeping only the period.
                if(it.getType() != 44)
                {
                    String txt = it.getDescription();
                    sb.append(txt.substring(0, 1).toUpperCase());
                    sb.append(txt.substring(1));

                    if((it.name != null) && !it.name.equals(""))
                    {
                        sb.append(" Aja suuntaan:").append(" ").append(it.name);

                        if((it.roadRef != null) && !it.roadRef.equals("") && !it.roadRef.equals(it.name))
                        {
                            sb.append(" Aja suuntaan:").append(" ").append(it.roadRef);
                        }
                    }
                }

                sb.append(".");

                next = NavigationUtils.formatDuration(it.time, false) + ":";

                // The drive time runs to the turn that owns the next link: that turn's time minus
                // this one's.
                int size = r.getTurn(r.getLinkTurnIndex(i + 1)).time - it.time;
                String sub = NavigationUtils.fillFirstArg("Aja %1", NavigationUtils.formatDuration(size, false)) + ".";
                items.addElement(new RouteTextScreen.TextItem(this, next, sb.toString(), sub, it, it.signs, i));

                // The turn's name split on '/' becomes the set of names that later plain links are
                // compared against.
                Tokenizer st = new Tokenizer(it.name, '/');
                lastName = new Vector();

                while(st.hasMoreTokens())
                {
                    String s = st.nextToken().trim();
                    lastName.addElement(s);
                }
            }
            else
            {
                // Plain links with no name, or named "ramp" in any letter case, never produce an
                // entry.
                if((item.name != null) && !item.name.equals("") && !item.name.toLowerCase().equals("ramp"))
                {
                    Tokenizer st = new Tokenizer(item.name, '/');
                    Vector newName = new Vector();

                    boolean differentNames = true;

                    while(st.hasMoreTokens())
                    {
                        String s = st.nextToken().trim();

                        // Any shared part clears the flag; for example, last names A/B against new
                        // name B/C give no entry, while C/D gives one.
                        differentNames = differentNames && !lastName.contains(s);

                        newName.addElement(s);
                    }

                    if(differentNames)
                    {
                        lastName = newName;
                        next = NavigationUtils.formatDuration(item.time, false) + ":";
                        String text = NavigationUtils.fillFirstArg("Tien nimi muuttuu seuraavaksi: %1.", item.name);
                        items.addElement(new RouteTextScreen.TextItem(this, next, text, null, null, null, i));
                    }
                }
            }

            RoadLink previous = item;
        }

        next = NavigationUtils.formatDuration(r.getLastTurn().time, false) + ":";
        // The arrival entry carries the final link index, which is what updateSelection matches in
        // state 5.
        items.addElement(new RouteTextScreen.TextItem(this, next, "Olet määränpäässä", null, r.getLastTurn(), null, r.getLinkCount() - 1));

        totalHeight = 0;

        // Offsets accumulate; for example, heights 20, 32 and 20 give offsets 0, 20 and 52 and a
        // totalHeight of 72.
        for(int i = 0; i < items.size(); i++)
        {
            RouteTextScreen.TextItem item = (RouteTextScreen.TextItem) items.elementAt(i);
            item.offset = totalHeight;
            totalHeight += item.height;
        }

        // Reset so that the next paint re-selects the entry for the current position in the new
        // list.
        lastRouteIndex = -1;
    }

    /**
     * Returns whether the scroll position changed. It moves only when the index differs from the
     * selection, putting that entry at the top but never scrolling past the list end; for example,
     * totalHeight 300, viewHeight 150 and offset 200 give scrollPos 150.
     */
    private boolean scrollToItem(int index)
    {
        int lastPos = scrollPos;

        if(selectedIndex != index)
        {
            selectedIndex = index;
            RouteTextScreen.TextItem item = (RouteTextScreen.TextItem) items.elementAt(index);
            scrollPos = Math.max(0, Math.min(totalHeight - viewHeight, item.offset));
        }

        return scrollPos != lastPos;
    }

    /**
     * In state 5 the last entry is selected; in state 3 the first entry whose link index equals
     * the current turn link is selected. Other states change neither the selection nor
     * lastRouteIndex.
     */
    private void updateSelection()
    {
        int state;
        RouteNavigator n = Lightpilot.navigation;

        state = n.getState();

        if(state == 5)
        {
            lastRouteIndex = n.getRoute().getLinkCount() - 1;
            scrollToItem(items.size() - 1);
        }
        else
        {
            if(state == 3)
            {
                // lastRouteIndex is updated even if no entry carries this index, in which case the
                // selection stays where it was.
                lastRouteIndex = n.getRoute().indexOfTurnLink(n.getCurrentIndex());

                for(int i = 0; i < items.size(); i++)
                {
                    if(((RouteTextScreen.TextItem) items.elementAt(i)).index == lastRouteIndex)
                    {
                        scrollToItem(i);
                        break;
                    }
                }
            }
        }
    }

    public void paint(Graphics g)
    {
        int routeIndex = -1;

        RouteNavigator n = Lightpilot.navigation;
        int state = n.getState();

        if(state == 3)
        {
            routeIndex = n.getRoute().indexOfTurnLink(n.getCurrentIndex());
        }
        else
        {
            if(state == 5)
            {
                routeIndex = n.getRoute().getLinkCount() - 1;
            }
        }

        // Re-selects only when the navigator has moved to another link, so the keys can scroll
        // freely in between.
        if(routeIndex != lastRouteIndex)
        {
            updateSelection();
        }

        // The scrollbar scales the window to the list; for example, viewHeight 150, totalHeight
        // 300 and scrollPos 75 give a 75-pixel bar starting 37 pixels below topMargin.
        int scrollHeight = viewHeight * viewHeight / totalHeight;
        int ypos = topMargin + viewHeight * scrollPos / totalHeight;
        g.setColor(Skin.palette[41]);
        g.drawLine(width - 2, ypos, width - 2, ypos + scrollHeight);
        g.drawLine(width - 3, ypos, width - 3, ypos + scrollHeight);
        // The clip keeps partly visible entries off the title band; after the loop it is reset to
        // the whole page.
        g.setClip(0, topMargin, viewWidth, viewHeight);
        int itemYPos = topMargin - scrollPos;
        int size = items.size();

        for(int i = 0; i < size; i++)
        {
            RouteTextScreen.TextItem item = (RouteTextScreen.TextItem) items.elementAt(i);

            int h = item.height;

            // Entries lying wholly above y 0 are skipped, and the loop stops once the next entry
            // would start below the window.
            if(itemYPos + h > 0)
            {
                // The entry for lastRouteIndex is highlighted, and every entry except the last
                // gets a divider.
                item.paint(g, itemYPos, item.index == lastRouteIndex, i != size - 1);
            }

            itemYPos += h;

            if(itemYPos > viewHeight + topMargin)
            {
                break;
            }
        }

        g.setClip(0, 0, width, height);
    }

    public boolean handleKey(int keyCode, boolean isRepeat)
    {
        GuidanceScreen ns = (GuidanceScreen) Lightpilot.getView(5);

        switch(keyCode)
        {
            case Canvas.UP:

                // Keeps stepping up until the scroll position actually changes or row 0 is
                // reached, so one press scrolls whenever it can.
                while((selectedIndex > 0) && !scrollToItem(selectedIndex - 1))
                {
                    ;
                }

                updateDisplay(false);
                return true;

            case Canvas.LEFT:
                // Left and right both pop back to the previous view, first hiding or showing the
                // map in view 5.
                ns.setMapVisible(false);
                Lightpilot.popHistory();
                break;

            case Canvas.RIGHT:
            case Canvas.FIRE:
                ns.setMapVisible(true);
                Lightpilot.popHistory();
                break;

            case Canvas.DOWN:

                // Down moves exactly one entry, even when the view does not scroll.
                if(selectedIndex < items.size() - 1)
                {
                    scrollToItem(selectedIndex + 1);
                }

                updateDisplay(false);

                return true;

            case Canvas.KEY_STAR:
                ServicesScreen.openServices();
                break;
        }

        return false;
    }

    /**
     * Gives TextItem.paint the width of the list window.
     */
    static int getViewWidth(RouteTextScreen screen)
    {
        return screen.viewWidth;
    }

    /** One entry of the instruction list. */
    class TextItem
    {
        /**
         * Y of this entry measured from the list top; buildItems sets it.
         */
        int offset = 0;

        int height;

        /**
         * Route link index this entry belongs to: 0 for the first entry and the last link index
         * for arrival.
         */
        int index;

        private RouteTextScreen owner;

        private String overlayText;

        private String text;

        private String subItem;

        TextItem(RouteTextScreen owner, String s, String txt, String sub, Object maneuver, Object detail,
                     int i)
        {
            this.owner = owner;
            overlayText = s;
            text = txt;
            subItem = sub;
            index = i;

            // Height is one default line plus 4 pixels, plus one selected-style line each for the
            // time label and the duration line; with line heights 14 and 12, an entry with both is
            // 42.
            height = ListScreen.defaultStyle.lineHeight + 4;

            if(s != null)
            {
                height += ListScreen.selectedStyle.lineHeight;
            }

            if(sub != null)
            {
                height += ListScreen.selectedStyle.lineHeight;
            }
        }

        void paint(Graphics g, int y, boolean highlight, boolean divider)
        {
            int w = getViewWidth(owner);

            // Highlighted entries use palette 14 for the background and all others use palette 10.
            g.setColor(Skin.palette[highlight ? 14 : 10]);
            g.fillRect(0, y, w, height);

            g.setColor(Skin.palette[3]);
            int ypos = y + 2;

            if(overlayText != null)
            {
                ListScreen.selectedStyle.drawCentered(g, overlayText, w / 2, ypos);
                ypos += ListScreen.selectedStyle.lineHeight;
            }

            ListScreen.defaultStyle.drawCentered(g, text, w / 2, ypos);
            ypos += ListScreen.defaultStyle.lineHeight;

            if(subItem != null)
            {
                ListScreen.selectedStyle.drawCentered(g, subItem, w / 2, ypos);
            }

            if(divider)
            {
                g.setColor(Skin.palette[16]);
                // The divider is drawn on the entry's last pixel row.
                g.drawLine(0, y + height - 1, w, y + height - 1);
            }
        }
    }
}
