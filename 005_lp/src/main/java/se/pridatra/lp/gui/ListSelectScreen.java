/*
 * Shows a selectable list filled from one of three models: a paged RoadSegment of points of
 * interest (setPageModel), the theme options of a RouteRequest (setThemeModel), or a
 * TrafficSituation (setPageListModel). Each setter clears the ListWidget, refills it and picks a
 * selected index. layout then sizes the list and shrinks it when the previous/next page buttons
 * are visible. The constructor's variant decides the softkeys, the header and whether paging
 * buttons exist, and onEvent branches on the same variant when an item is activated. Page changes
 * go through Request.fetchPage with this screen as listener, so onRequestDone installs the fetched
 * page as the new model.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.RouteRequest;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.util.ThemeOption;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficSituation;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListWidget;

public class ListSelectScreen extends TitledScreen {
    /**
     * The current page or request. getMenuItems and onEvent cases 3, 117/118 and 34/35 dereference
     * it, so those paths need a page model set first.
     */
    private RoadSegment model = null;
    /**
     * Used for the title only when model is null, and for the map area in event 3 outside variant
     * 9.
     */
    private TrafficSituation pageList = null;
    private ListWidget itemList = null;
    /**
     * Paging buttons exist only for variant 9; in every other variant they stay null, which is why
     * layout and handleKey test for null.
     */
    private Button prevButton = null;
    private Button nextButton = null;
    private TitledScreen parentScreen = null;

    public ListSelectScreen(Display parent, int variant) {
        super(parent, 4, variant);

        // Variant 18 gets a single softkey and focus style 2; all other variants get a two-softkey
        // bar with command 66 on the right.
        if (variant == 18) {
            focusStyle = 2;
            setSoftkey(Strings.texts[147]);
        } else {
            focusStyle = 1;
            setSoftkeys(Strings.texts[147], (short) 0, Strings.texts[153], (short) 66);
        }
        setListMode(true);
        // Variants 26 and 27 get a fixed header text, one per variant.
        if (variant == 26 || variant == 27) {
            header = variant == 26 ? "S\u00e9lectionnez une th\u00e9matique" : "S\u00e9lectionnez une activit\u00e9";
        }

        itemList = ListWidget.create(this);

        addWidget(itemList);

        if (variant == 9) {
            // Without a touch screen the labels carry the key hints [1] and [3], matching the '1'
            // and '3' paging keys that handleKey recognises.
            prevButton = new Button(this, (Theme.touchScreen ? "" : ("[" + 1 + "] ")) + Strings.texts[229], (short) 117);
            nextButton = new Button(this, Strings.texts[228] + (Theme.touchScreen ? "" : (" [" + 3 + "]")), (short) 118);
            addWidget(prevButton);
            addWidget(nextButton);
        }
    }

    public void onTimer(int id) {
        if (id == 1) {
            restartTimer(500);
        }
    }

    public boolean layout() {
        int w = getContentWidth();
        int y = headerHeight + 1;
        int h = screenHeight - y - 1 - footerHeight;
        // by is the top edge of the button row, placed 4 pixels above the footer.
        int by = screenHeight - footerHeight - Theme.buttonHeight - 4;

        itemList.separatorLine = false;
        if (prevButton != null) {
            prevButton.visible = false;
            nextButton.visible = false;
            if (model instanceof RouteRequest) {
                RouteRequest r = (RouteRequest) model;
                int page = r.page;
                int count = r.pageCount;
                // Page 1 of 3 shows only Next; page 3 of 3 shows only Previous; a single page
                // hides both and leaves the list at full height.
                prevButton.visible = page > 1;
                nextButton.visible = count > page;

                if (prevButton.visible || nextButton.visible) {
                    // The buttons split the width left after 16 pixels of margins; for w = 240, bw
                    // = 112, so Previous sits at x = 4 and Next at x = 124.
                    int bw = (w - 4 * 4) / 2;
                    prevButton.setBounds(4, by, bw, Theme.buttonHeight);
                    nextButton.setBounds(w - 4 - bw, by, bw, Theme.buttonHeight);
                    // The list gives up the button height plus 8 pixels of padding so it does not
                    // run under the buttons.
                    h -= 2 * 4 + Theme.buttonHeight;

                    if (!itemList.separatorLine) {
                        // The separator between list and buttons is drawn only while buttons show,
                        // and it takes one more pixel from the list.
                        itemList.separatorLine = true;
                        --h;
                    }
                }
            }
        }

        itemList.setBounds(0, y, w, h);

        return true;
    }

    /**
     * model takes precedence over pageList; with neither set, the title is set to null.
     */
    private void refreshTitle() {
        String title = null;
        if (model != null) {
            title = model.toString();
        } else if (pageList != null) {
            title = pageList.toString();
        }
        setTitle(title);
    }

    public void setPageModel(RoadSegment pageModel, int variant) {
        setCommandId(variant);
        this.model = pageModel;
        refreshTitle();
        itemList.removeAll();
        // Ordered mode is used only when the model's index is 0, the same rule onEvent reapplies
        // after the sort order changes.
        itemList.orderedMode = pageModel.index == 0;
        itemList.selectionMode = 1;

        int n = 0;
        for (int i = 0; i < pageModel.size(); ++i) {
            PointOfInterest poi = pageModel.get(i);
            itemList.addItem(poi);
            // Matches by reference; if no item is the current one, n stays 0 and the first item is
            // selected.
            if (pageModel.current == poi) {
                n = i;
            }
        }
        itemList.setSelectedIndex(n);
        layout();
    }

    /**
     * Fills the list with the request's theme options and selects the first. The right softkey is
     * set to command 22, which onEvent handles like 1, so choosing an option fetches its page.
     * Unlike the other setters, it does not call layout.
     */
    public void setThemeModel(RouteRequest request) {
        this.model = request;
        ThemeOption[] themeOptions = request.options;

        itemList.removeAll();
        for (int i = 0; i < themeOptions.length; ++i) {
            itemList.addItem(themeOptions[i]);
        }
        itemList.setSelectedIndex(0);

        header = request.title;
        setTitles(header, null);
        // Profile 12 also shows the header through TextUtil.showTitle on the parent display.
        if (Lightpilot.getProfile() == 12 && header != null) {
            TextUtil.showTitle(this.parent, header);
        }
        setSoftkeys(Strings.texts[147], (short) 0, Strings.texts[171], (short) 22);
    }

    public void setPageListModel(TrafficSituation pageList) {
        this.pageList = pageList;
        refreshTitle();
        itemList.removeAll();
        for (int i = 0; i < pageList.size(); ++i) {
            itemList.addItem(pageList.get(i));
        }
        itemList.setSelectedIndex(0);
        layout();
    }

    public void paint(Graphics g) {
        // The focus style is taken from the focused widget on every paint, replacing the value set
        // in the constructor.
        focusStyle = getFocusedWidget().getFocusStyle();
        super.paint(g);
    }

    /**
     * Only variant 9 builds menu items; every other variant gets an empty vector. The route entry
     * appears only when the model has an area, save/share only when canEdit allows it, and the
     * extras unless a RouteRequest disables them.
     */
    public Vector getMenuItems() {
        Vector items = new Vector();
        if (variant == 9) {
            PointOfInterest poi = (PointOfInterest) itemList.getSelected();
            boolean editable = canEdit();
            if (model != null && model.getArea() != null) {
                items.addElement(new MenuCommand(Strings.texts[138], (short) 3));
            }
            if (editable) {
                poi.addSaveItem(items);
                poi.addShareItem(items);
            }
            boolean showExtras = true;
            if (model instanceof RouteRequest) {
                showExtras = ((RouteRequest) model).extrasEnabled;
            }
            if (showExtras) {
                TextUtil.addMenuItems(items, model.index);
            }
        }
        return items;
    }

    private PointOfInterest getSelectedItem() {
        Object o = itemList.getSelected();
        return o instanceof PointOfInterest ? (PointOfInterest) o : null;
    }

    public void onEvent(short type, Object argument) {
        // Fetched up front because several cases act on it; it is null when the selected object is
        // not a PointOfInterest.
        PointOfInterest poi = getSelectedItem();
        switch (type) {
        case 0:
            Lightpilot.back();
            break;
        case 1:
        case 22:
            // Activation acts on the list only when the list has focus; otherwise it is replayed
            // as key code 8 so that the focused paging button handles it.
            if (getFocusedWidget() == itemList) {
                if (variant == 9) {
                    if (poi != null) {
                        poi.open(variant, getCommandId(), false, null);
                    }
                } else if (variant == 12) {
                    // Builds a new request for the chosen theme option and fetches its page 0,
                    // with the result delivered to screen 11 rather than to this screen.
                    RouteRequest request = (RouteRequest) model;
                    ThemeOption option = (ThemeOption) itemList.getSelected();
                    RouteRequest newRequest = new RouteRequest(request, option.optionId);
                    Request req = Request.fetchPage(newRequest, 0, Lightpilot.getScreen(11));
                    Lightpilot.startRequest(Strings.texts[260], req);
                } else if (variant == 10) {
                    // Hands the chosen place back to whichever of the two screen types
                    // parentScreen is, then returns.
                    if (parentScreen instanceof AddressSearchScreen) {
                        ((AddressSearchScreen) parentScreen).setPlace(poi);
                    } else if (parentScreen instanceof TelegateScreen) {
                        ((TelegateScreen) parentScreen).setPlace(poi);
                    }
                    Lightpilot.back();
                } else if (variant != 26 && variant != 27) {
                    TrafficMessage selectedItem = (TrafficMessage) itemList.getSelected();
                    PlaceDetailScreen.showAddress(selectedItem, false);
                }
            } else {
                this.handleKey(8, false);
            }
            break;
        case 8:
        case 13:
        case 148:
        case 179:
            // These action codes are handled by the selected point itself.
            if (poi != null) {
                poi.onAction(type, null);
            }
            break;
        case 3:
            if (variant == 9) {
                // In variant 9 the model is routed on the navigation screen only when it has an
                // area; other variants show the traffic situation's area instead.
                Object area = model.getArea();
                if (area != null) {
                    NavigationScreen nav = (NavigationScreen) Lightpilot.getScreen(3);
                    nav.setRoute(model);
                }
            } else {
                NavigationScreen nav = (NavigationScreen) Lightpilot.getScreen(3);
                nav.showArea(pageList.getArea(), null);
            }
            break;
        case 117:
        case 118:
            RouteRequest request = (RouteRequest) model;
            // 118 asks for the next page and 117 for the previous one; on page 2, 118 requests
            // page 3. The answer comes back to onRequestDone.
            Request req = Request.fetchPage(request, request.page + (type == 118 ? 1 : -1), this);
            Lightpilot.startRequest(Strings.texts[260], req);
            break;
        case 34:
        case 35:
            // 34 selects order 1 and 35 order 0. The choice is saved before the model is
            // reindexed, and then the list is rebuilt through setPageModel.
            Settings.resultOrder = type == 34 ? 1 : 0;
            Lightpilot.saveSettings();
            model.setIndex(Settings.resultOrder);
            itemList.orderedMode = model.index == 0;
            setPageModel(model, getCommandId());
            refreshTitle();
            invalidate(false);
            break;
        case 39:
            break;
        default:
            super.onEvent(type, argument);
        }
    }

    /**
     * When no menu is open, raw codes are mapped through TextUtil.mapKey first. The paging actions
     * fire only on the first press, not on repeats, and only while their button is visible; they
     * return false without reaching the superclass.
     */
    public boolean handleKey(int code, boolean repeat) {
        int action = code;
        if (openMenu == null) {
            action = TextUtil.mapKey(code);
            // codes 5 and 2 act as the paging keys '3' and '1'
            if (code == 5) {
                action = 51;
            } else if (code == 2) {
                action = 49;
            }
        }

        if (!repeat && action == 51 && nextButton != null && nextButton.visible) {
            onEvent((short) 118, null);
            return false;
        }
        if (!repeat && action == 49 && prevButton != null && prevButton.visible) {
            onEvent((short) 117, null);
            return false;
        }

        // This code runs action 142 on the selected point only when that point has tags; the key
        // is consumed either way.
        if (!repeat && code == 268435207) {
            PointOfInterest poi = getSelectedItem();
            if (poi != null && poi.tags != null) {
                poi.onAction((short) 142, null);
            }
            return false;
        }
        return super.handleKey(code, repeat);
    }

    /**
     * The response is a RouteRequest page; setPageModel reruns layout, so button visibility
     * follows the new page number.
     */
    public void onRequestDone(Request request, int requestId, Object response) {
        setPageModel((RouteRequest) response, getCommandId());
        Lightpilot.hideProgress();
    }
}
