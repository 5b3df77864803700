/*
 * Favorites screen backed by a DestinationStore holding saved favorites and a separate recent
 * list. onShow shows both in one PopupList, favorites first and recents after an optional
 * boundary, and the delete path maps a list index below favorites.count() to a favorite and any
 * higher index to recent index minus that count. handleCommand selects, renames, deletes after a
 * confirm dialog that carries command 38, or starts a server sync. onDialogResult and deliverData
 * apply rename and sync results and rebuild the list through onShow.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.MessageBuilder;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.DialogCallback;
import se.pridatra.lp.widget.PopupList;

public class FavoritesScreen extends BaseScreen implements DialogCallback {

    private DestinationStore favorites = new DestinationStore();
    private PopupList destinationList;

    public FavoritesScreen(MapCanvas map) {
        super(map, 3, 3);

        actions = new MenuCommand[4];
        actions[0] = null;
        actions[1] = null;
        actions[2] = null;
        // Only Synkronisera is offered until onShow finds at least one entry and fills slots 0 to
        // 2.
        actions[3] = MenuCommand.create("Synkronisera", (short) 11, 3);

        destinationList = new PopupList(this, true);
        addWidget(destinationList);
        setFocus(0);

        // A failed load is logged and the screen still opens with whatever the store holds.
        try {
            favorites.load();
        } catch (Exception ex) {
            Lightpilot.logError("Favourites", ex);
        }

        title = "Favoriter";
    }

    public void layout() {
        int y = 14;
        destinationList.setBounds(0, y, width, height - y - 1);
    }

    /**
     * These public wrappers forward to the store and log any exception instead of throwing, so
     * callers get no signal of failure.
     */
    public void addDestination(Place place) {
        try {
            favorites.add(place);
        } catch (IOException ex) {
            Lightpilot.logError("addDestination", ex);
        }
    }

    public void saveDestinations() {
        try {
            favorites.save();
        } catch (Exception ex) {
            Lightpilot.logError("saveDestinationList", ex);
        }
    }

    public void resetDestinations() {
        try {
            favorites.assignIds();
        } catch (Exception ex) {
            Lightpilot.logError("resetAndRenumberDestinationList", ex);
        }
    }

    public void addToCache(Place place) {
        try {
            favorites.addRecent(place);
        } catch (IOException ex) {
            Lightpilot.logError("addToCache", ex);
        }
    }

    public void onShow() {
        // The selection is remembered by object identity before the list is cleared, so the same
        // place is reselected after the rebuild.
        Place focused = (Place)destinationList.getSelectedItem();
        destinationList.clear();
        int n = favorites.count();

        for (int i = 0; i < n; i++) {
            Place current = favorites.get(i);
            destinationList.addItem(current);

            if (current == focused)
                destinationList.setSelectedIndex(i);
        }

        n = favorites.recentCount();
        // The boundary is drawn only when there are both recents and at least one favorite above
        // them.
        if (n > 0 && destinationList.getCount() > 0)
            destinationList.markBoundary();

        for (int i = 0; i < n; i++) {
            Place current = favorites.getRecent(i);
            destinationList.addItem(current);

            if (current == focused)
                destinationList.setSelectedIndex(i + favorites.count());
        }

        // If the remembered place is gone, selection falls back to the first row.
        if (destinationList.getSelectedIndex() == -1 && destinationList.getCount() > 0)
            destinationList.setSelectedIndex(0);

        // Select, rename and delete are hidden when both lists are empty.
        if (favorites.count() == 0 && favorites.recentCount() == 0) {
            actions[0] = null;
            actions[1] = null;
            actions[2] = null;
        } else {
            actions[0] = MenuCommand.create("Välj", (short) 1, 1);
            actions[1] = MenuCommand.create("Döp om", (short) 9, 3);
            actions[2] = MenuCommand.create("Radera", (short) 12, 3);
        }
    }

    public void paintWidgets(Graphics g) {
        super.paintWidgets(g);

        if (destinationList.getCount() == 0) {
            g.setColor(Skin.colors[3]);
            MessageBuilder message = new MessageBuilder("Din favoritlista är tom", boldFont, width - 6);
            message.centered = true;
            message.draw(g, 3, 43);
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        // Key codes 48 to 57 are the characters '0' to '9'; they jump within the list and are
        // consumed here.
        if (key >= 48 && key <= 57) {
            destinationList.jumpToDigit(key);
            return false;
        }

        return super.handleKey(key, repeat);
    }

    public void handleCommand(short cmd) {
        // destination is null on an empty list, and every case that uses it checks for that.
        Place destination = destinationList.getCount() > 0 ? (Place)destinationList.getSelectedItem() : null;

        switch (cmd) {
            case 0:
                Lightpilot.goBack();
                break;

            case 1:
            case 22:
                if (destination != null) {
                    // Selecting a disabled place enables it and saves the store before it is
                    // shown.
                    if (!destination.enabled) {
                        destination.enabled = true;
                        saveDestinations();
                    }

                    DestinationScreen.showDestination(destination, false);
                }

                break;

            case 9:
                if (destination != null)
                    Lightpilot.showPopup(this, (short) 9, "Spara destination", TextField.ANY, 80, "Ok", destination.getName());

                break;

            case 11:
                // The first argument is true when the store has no local changes; every stored
                // place is sent along.
                Lightpilot.showDevicePrompt("Hämtar data", ServerRequest.createSync(!favorites.isChanged(), favorites.getAll(), this));
                break;

            case 12: {
                if (destination != null) {
                    String message = NavUtils.fillOneArg("Vill du ta bort destinationen %1?", destination.getName());

                    // The confirm dialog carries command 38 back to this screen, handled in the
                    // next case.
                    RouteMenu dialog = new RouteMenu("Ta bort destination", message, "Ok", "Avbryt", this, (short) 38, null);
                    Lightpilot.setOverlay(dialog);
                }
            } break;

            case 38:
                // The map selection is cleared before removal, then the index picks either the
                // favorite or the recent list.
                int selectedIndex = destinationList.getSelectedIndex();

                try {
                    MapView2 mapView = (MapView2)Lightpilot.getScreen(4);
                    mapView.clearSelection(destination);

                    if (selectedIndex < favorites.count())
                        favorites.remove(selectedIndex);
                    else
                        favorites.removeRecent(selectedIndex - favorites.count());
                } catch (IOException ex) {
                    Lightpilot.logError("deleteDestination", ex);
                }

                MessageScreen dialog = Lightpilot.showDialog("Information", "Destinationen har blivit raderad.", null);
                dialog.scheduleAt(5000L);
                // The list row is removed even when the store removal failed with an IOException.
                destinationList.removeItem(selectedIndex);
                break;
        }
    }

    public void onNotify(int rc, Object data) {
    }

    public void deliverData(int mode, int nPlaces, int nCopies, Place[] destinations) {
        try {
            // sync merges the server data into the store and returns the text shown to the user;
            // onShow then rebuilds the list even if the sync failed.
            String message = favorites.sync(mode, nPlaces, nCopies, destinations);
            Lightpilot.showDialog("Information", message, null);
        } catch (IOException ex) {
            Lightpilot.logError("deliverData", ex);
        }

        onShow();
    }

    public void onDialogResult(short command, String name) {
        if (destinationList.getCount() > 0) {
            Place place = (Place)destinationList.getSelectedItem();

            // An expiring place gets a new timestamp only when its name actually changed.
            if (place.isExpiring() && !name.equals(place.getName()))
                place.updateTimestamp();

            place.setName(name);

            // An expiring place is saved in the store and the list rebuilt; any other place is
            // added through addDestination, which does not rebuild the list.
            if (place.isExpiring()) {
                favorites.saveDestinations();

                try {
                    favorites.save();
                } catch (IOException ex) {
                    Lightpilot.logError("setText", ex);
                }

                onShow();
            } else
                addDestination(place);

            MessageScreen dialog = Lightpilot.showDialog("Information", "Destinationen har blivit omdöpt.", null);
            dialog.scheduleAt(5000L);
        }
    }
}
