/*
 * Shows the service menu built from a static list of entries, one numbered icon row per entry, and
 * runs the chosen entry. open() records offline state and the current position, switches to view
 * 23, and when no entries are cached asks view 2's fetchData for them behind a progress dialog.
 * setDestinations later stores the list and rebuilds the rows. A chosen row key (200 + index) is
 * mapped back to its entry and run, either at once or after a ConfirmDialog that answers with code
 * 6. onData handles the server reply to a service request. Code 11 drives a one-second timer that
 * resyncs once the display has been hidden and then visible for over three seconds.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RoadInfo;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.Widget;

public class ExtrasMenu extends Page {


	public ExtrasMenu(MainCanvas aOwner) {
		super(aOwner, 30, 23);
		title = "Extra's";
		scrolling = true;
		
		menuItems = new ActionCommand[1];
		// Code 22 is handled in onCode by sending key 8 to the focused row, the same path the
		// digit shortcuts use.
		menuItems[0] = ActionCommand.create("Selecteren", (short) 22, 1);
	}
	
	/**
	 * The list is static, so it is shared by every instance and reused until replaced. If view 23
	 * is already showing, the progress dialog is closed and the rows are rebuilt at once, so a
	 * late reply appears without reopening the menu.
	 */
	public static void setDestinations(Vector aEntries) {
		destinations = aEntries;
		if (Lightpilot.getViewType() == 23) {
			Lightpilot.clearDialog();
			Lightpilot.getView(23).onShow();
		}
	}
	
	/**
	 * FavoritesScreen.onEvent calls this for every result event; the view-type check makes it do
	 * nothing unless view 23 is the current view.
	 */
	public static void deliverResult(int aEventId, Object aData) {
		if (Lightpilot.getViewType() == 23) {
			Lightpilot.popHistory();
			
			// Leave the Extras menu and pass the event on
			Lightpilot.dispatchCommand(aEventId, aData);
		}
	}
	
	public static void open() {
		// This must be read before navigateTo below, because navigation changes the current view
		// type.
		offlineMode = Lightpilot.getViewType() == 0;
		// The position captured here is used later by runSelected: type 5 builds a favorite from
		// it and type 1 sends it with the service request.
		session = Lightpilot.locator.position;

		Lightpilot.navigateTo(23, true);
		
		// Only the first open fetches; once setDestinations has stored a list, later opens reuse
		// it.
		if (destinations == null) {
			// Fetch the data through the favorites screen while showing progress.
			ServerRequest request = ((FavouritesScreen) Lightpilot.getView(2)).fetchData(true);
			Lightpilot.showRequest("Gegevens ophalen", request);
		}
	}
	
	/**
	 * Rows start at y 28 and are rowHeight + 1 apart. In online mode flagged entries are dropped.
	 * In offline mode, after a flagged entry the next unflagged row is pushed down 4 and a
	 * separator is placed at highlightRow. Trace with row height h: unflagged row at 28, flagged
	 * row at 29+h, next unflagged row at 34+2h, separator at 31+2h.
	 */
	public void onShow() {
		items3 = destinations;
		highlightRow = -1;
		
		boolean nextGroup = false;
		int curNumber = 1;
		int itemWidth = width - 3 - 1;
		int curRow = 27 + 1;
		int rowHeight = IconMenuItem.getRowHeight();
		
		int rowSpacing = rowHeight + 1;
		
		// The focused row's action code is remembered so the same entry gets focus back after the
		// rows are rebuilt.
		Widget prevItem = getFocusedItem();
		short prevKey = (short) 0;
		
		if ((prevItem != null) && (prevItem instanceof IconMenuItem)) {
			prevKey = ((IconMenuItem) prevItem).actionCode;
		}
		
		clearItems();
		
		if (items3 != null) {
			for (int curItem = 0; curItem < items3.size(); curItem++) {
				RoadInfo curEntry = (RoadInfo) items3.elementAt(curItem);
				String numText = null;
				
				if (!offlineMode && curEntry.flagged) {
					continue;
				}
				
				if (!curEntry.flagged) {
					if (nextGroup) {
						// Only the last group boundary is kept, so at most one separator line is
						// painted.
						highlightRow = curRow + 1;
						curRow += 4;
						nextGroup = false;
					}
					
					// The first ten unflagged rows get digits 1 to 9, and the tenth shows "0".
					// Later rows and all flagged rows have no digit.
					if (curNumber <= 10) {
						numText = Integer.toString((curNumber == 10) ? 0 : curNumber);
						curNumber++;
					}
				} else {
					nextGroup = true;
				}
				
				// The key uses the index in the full list, not the visible position, so onCode can
				// index items3 directly even when flagged entries were skipped.
				short rowKey = (short) (200 + curItem);
				IconMenuItem curButton = new IconMenuItem(this, curEntry.getIconId(), curEntry.refNumber, numText, rowKey);
				
				curButton.setBounds(0, curRow, itemWidth, rowHeight);
				addItem(curButton);
				curRow += rowSpacing;
				
				if (rowKey == prevKey) {
					focusItem(curButton);
				}
			}
			
			// The final y is the scrollable content height.
			contentHeight = curRow;
			
			// The hint appears once, when the list is first shown with entries, and the Settings
			// flag keeps it from repeating.
			if (!Settings.hintShown) {
				Lightpilot.showMessage("Extra's", "Met de *-toets kunt u overal in het programma dit service menu bereiken, waar u gebeurtenissen kunt doorgeven of hulp kan opvragen.", null);
				Settings.hintShown = true;
			}
		}
	}
	
	/**
	 * A digit key finds the row showing that digit, focuses it and sends key 8 to select it, then
	 * consumes the key. For example, '0' selects the tenth numbered row. A digit with no matching
	 * row goes to the base handler.
	 */
	public boolean handleKey(int aKey, boolean aRepeating) {
		if ((aKey >= '0') && (aKey <= '9')) {
			String numText = Integer.toString(aKey - '0');
			
			for (int curItem = 0; curItem < getItemCount(); curItem++) {
				String curNum = ((IconMenuItem) getItem(curItem)).rightText;
				
				if (numText.equals(curNum)) {
					setFocus(curItem);
					handleKey(8, false);
					return false;
				}
			}
		}
		
		return super.handleKey(aKey, aRepeating);
	}
	
	/**
	 * Rows are positioned in onShow, so there is nothing to lay out here.
	 */
	public void layout() {
	}
	
	public void paint(Graphics aGraphics) {
		if (highlightRow != -1) {
			int brightness = 0;
			int highlightMargin = 5;
			
			aGraphics.setColor(brightness);
			// The y position subtracts scrollOffset so the separator scrolls with the rows. It is
			// drawn before super.paint, so the widgets paint over it.
			aGraphics.drawLine(originX + highlightMargin, originY + highlightRow - scrollOffset, originX + width - highlightMargin, originY + highlightRow - scrollOffset);
		}
		super.paint(aGraphics);
	}
	
	/**
	 * Codes 22, 6, 0 and 11 are handled here and 7 is ignored. Every other code is taken as a row
	 * key and must lie in 200 + the list index.
	 */
	public void onCode(short aAction) {
		if (aAction == 22) {
			handleKey(8, false);
		} else if (aAction == 6) {
			runSelected();
		} else if (aAction == 0) {
			Lightpilot.popHistory();
		} else if (aAction == 11) {
			long curTime = System.currentTimeMillis();
			
			if (((Displayable) Lightpilot.currentCanvas()).isShown()) {
				// syncStart -1 means idle and 0 means armed. After that it holds the time the
				// display was hidden, and syncTimer holds the time it was shown again. Setting
				// both to -1 after the sync ends the polling.
				if ((syncStart != 0) && (syncTimer == 0)) {
					syncTimer = curTime;
				} else if ((syncTimer != 0) && (curTime - syncTimer > 3000)) {
					// Visible again for more than 3 seconds: sync the favorites.
					FavouritesScreen ui = (FavouritesScreen) Lightpilot.getView(2);
					
					ui.fetchData(true);
					syncStart = syncTimer = -1;
					
					Lightpilot.log("service sync");
				}
			} else if (syncStart == 0) {
				// Note when the display went away.
				syncStart = curTime;
			}
			
			if (syncStart != -1) {
				// Check again in one second
				Lightpilot.controller.cancel(this, (short) 11);
				Lightpilot.controller.schedule(1000, (short) 11, this);
			}
		} else if (aAction != 7) {
			// For example, code 203 selects element 3 of items3.
			selectedItem = (RoadInfo) items3.elementAt(aAction - 200);

			short selectedClass = selectedItem.type;
			
			// Entries without text and those with their own screen run without confirmation
			if ((selectedItem.fromName == null) || (selectedClass == 4) || (selectedClass == 6) || (selectedClass == 7)) {
				runSelected();
			} else {
				// The dialog answers 6 to confirm, which runs the entry through onCode, and 7
				// otherwise, which onCode ignores.
				Lightpilot.showDialog(new ConfirmDialog(selectedItem.refNumber, selectedItem.fromName, selectedItem.toName, selectedItem.altName, this, (short) 6, (short) 7, (short) 7, null));
			}
		}
	}
	
	/**
	 * The entry's type chooses the action. Types 3, 2 and 1 pop the menu before leaving it. Types
	 * 6, 4 and 7 open a screen filled with the entry's text. Type 5 opens the favorite editor with
	 * the position captured in open(). Other types do nothing.
	 */
	private void runSelected() {
		short selectedClass = selectedItem.type;
		
		switch (selectedClass) {
		case 3:
			Lightpilot.popHistory();
			NavUtils.openUrl(selectedItem.extraInfo);
			break;
		case 2:
			Lightpilot.popHistory();
			NavUtils.callPhone(selectedItem.extraInfo);
			break;
		case 6:
			ReportScreen tripReportUi = (ReportScreen) Lightpilot.getView(25);
			
			tripReportUi.note = selectedItem.fromName;
			tripReportUi.title = selectedItem.refNumber;
			Lightpilot.navigateTo(25, true);
			break;
		case 4:
			ReportSettingsForm positionUi = (ReportSettingsForm) Lightpilot.getView(24);
			
			positionUi.infoText = selectedItem.fromName;
			Lightpilot.navigateTo(24, true);
			break;
		case 5:
			RouteItem gpsDestination = new RouteItem();
			gpsDestination.location = session;
			gpsDestination.setName("GPS-positie");
			FavoriteEditScreen.open(gpsDestination);
			break;
		case 1:
			Lightpilot.popHistory();
			// This screen is the handler, so the reply comes back through onData.
			Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createServiceRequest(selectedItem, session, this));
			break;
		case 7:
			WeatherLocationScreen weatherUi = (WeatherLocationScreen) Lightpilot.getView(26);
			
			weatherUi.weatherText = selectedItem.fromName;
			weatherUi.title = selectedItem.refNumber;
			Lightpilot.navigateTo(26, true);
			break;
		}
	}
	
	/**
	 * The payload must be a String array with at least seven fields: title, message, phone, SMS
	 * number, SMS text, URL and action. Null fields are skipped. A message replaces the progress
	 * dialog; without one the dialog is simply closed.
	 */
	public void onData(int aWhat, Object aWhatData) {
		String[] params = (String[]) aWhatData;
		
		String title = params[0];
		String message = params[1];
		String phoneNumber = params[2];
		String smsNumber = params[3];
		String smsMessage = params[4];
		String url = params[5];
		String action = params[6];
		
		if (message != null) {
			Lightpilot.showMessage(title, message, null);
		} else {
			Lightpilot.clearDialog();
		}
		
		if (phoneNumber != null) {
			NavUtils.callPhone(phoneNumber);
		}
		if (smsNumber != null) {
			NavUtils.sendSms(smsNumber, smsMessage, -1);
		}
		if (url != null) {
			NavUtils.openUrl(url);
		}
		
		if ("syncAfterInvisible".equals(action)) {
			// Ok, we had a message to display. Now set up a timer to detect when
			// the display goes away and when it is back.
			syncStart = syncTimer = 0;
			// This starts the tick that the code 11 branch keeps rescheduling until a sync runs.
			Lightpilot.controller.schedule(1000, (short) 11, this);
		}
	}
	
	private static Vector destinations = null;
	private static boolean offlineMode = false;
	private static CompassBar session = null;
	
	private Vector items3 = null;
	
	private RoadInfo selectedItem = null;
	private int highlightRow = -1;
	/**
	 * A value of -1 in both means no visibility sync is pending.
	 */
	private long syncStart = -1, syncTimer = -1;
}
