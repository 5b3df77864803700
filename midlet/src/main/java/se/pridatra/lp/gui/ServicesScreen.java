/*
 * Lists the services held in a static Vector as numbered icon rows and runs the chosen one. A
 * chosen service either acts at once or first asks for confirmation. openServices records the
 * position and the calling view, then opens view 23 and fetches the list if none is loaded.
 * setServices stores the list and rebuilds the screen when it is showing. Depending on its type, a
 * service sends a server request, dials, opens a URL or fills in and opens another view, using the
 * saved position. A server reply can show a message, dial, send an SMS, open a URL, or start a
 * timer that fetches the list again after the application returns to the foreground.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.Widget;

public class ServicesScreen extends Page {

	/**
	 * Static, so the list survives view changes and setServices can fill it before the screen is
	 * shown.
	 */
	private static Vector services = null;
	private static boolean fromMainMenu = false;
	/**
	 * Position captured when the screen is opened; service requests and saved favourites use this,
	 * not the live position.
	 */
	private static se.pridatra.lp.util.CompassBar savedLocation = null;
	private Vector serviceItems = null;
	private se.pridatra.lp.util.RoadInfo selectedService = null;
	private int separatorRow = -1;
	/**
	 * With syncStartTime, tracks the return-to-foreground timer: -1 means idle, 0 means waiting to
	 * be hidden or shown, and other values are timestamps.
	 */
	private long invisibleSince = -1;
	private long syncStartTime = -1;

	public static void setServices(Vector services) {
		ServicesScreen.services = services;
		// The rebuild, and closing the loading dialog, happen only when this screen is current;
		// otherwise onShow uses the new list on its next call.
		if(se.pridatra.lp.Lightpilot.getViewType() == 23) {
			se.pridatra.lp.Lightpilot.clearDialog();
			se.pridatra.lp.Lightpilot.getView(23).onShow();
		}
	}

	public static void updateFromTask(int code, Object data) {
		if(se.pridatra.lp.Lightpilot.getViewType() == 23) {
			se.pridatra.lp.Lightpilot.popHistory();
			se.pridatra.lp.Lightpilot.dispatchCommand(code, data);
		}
	}

	public static void openServices() {
		fromMainMenu = se.pridatra.lp.Lightpilot.getViewType() == 0;
		savedLocation = se.pridatra.lp.Lightpilot.locator.position;
		se.pridatra.lp.Lightpilot.navigateTo(23, true);
		if(services == null) {
			se.pridatra.lp.Lightpilot.showRequest("Hämtar data", ((FavouritesScreen)se.
					pridatra.lp.Lightpilot.getView(2)).fetchData(true));
		}
	}

	public ServicesScreen(MainCanvas parent) {
		super(parent, 30, 23);
		title = "Tjänster";
		scrolling = true;
		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create("Välj", (short)22, 1);
	}

	public void onShow() {
		serviceItems = services;
		separatorRow = -1;
		// Set while flagged rows are being placed, so that a separator is drawn before the next
		// unflagged row.
		boolean firstFlagged = false;
		int offY = 28;
		int width = this.width - 3 - 1;
		int height = se.pridatra.lp.widget.IconMenuItem.getRowHeight();
		int counter = 1;
		int rowStep = height + 1;
		// The focused row's action code is kept so that the same service is focused again after
		// rebuilding.
		Widget oldFocus = getFocusedItem();
		short code = 0;
		if(oldFocus != null)
			if(oldFocus instanceof IconMenuItem)
				code = ((IconMenuItem)oldFocus).actionCode;
		clearItems();
		if(serviceItems != null) {
			for(int i = 0; i < serviceItems.size(); i++) {
				se.pridatra.lp.util.RoadInfo info = (se.pridatra.lp.
						util.RoadInfo)serviceItems.elementAt(i);
				String text = null;
				// Flagged services are listed only when the screen was opened from view 0.
				if(!fromMainMenu && info.flagged) {
				} else {
					if(!info.flagged) {
						if(firstFlagged) {
							// A separator row goes 1 pixel below the current offset, and the
							// following rows shift down by 4 pixels.
							separatorRow = offY + 1;
							offY += 4;
							firstFlagged = false;
						}
						// Only the first ten unflagged rows get a digit label, "1" to "9" and then
						// "0" for the tenth; flagged rows never get one.
						if(counter <= 10) {
							text = Integer.toString(counter == 10 ? 0 : counter);
							counter++;
						}
					} else {
						firstFlagged = true;
					}
					// The code is 200 plus the index in the full list, counting skipped rows, so
					// onCode can map it straight back with code - 200.
					short actionCode = (short)(200 + i);
					Widget item = new IconMenuItem(this, info.getIconId(), info.
							refNumber, text, actionCode);
					item.setBounds(0, offY, width, height);
					addItem(item);
					offY += rowStep;
					if(actionCode == code)
						focusItem(item);
				}
			}
			contentHeight = offY;
			// The hint is shown once.
			if(!se.pridatra.lp.Settings.hintShown) {
				se.pridatra.lp.Lightpilot.showMessage("Tjänster", "Använd * knappen när som helst för att komma till menyn Tjänster.  \n\nNär du gör det sparas din position och den kan sedan  användas i de olika funktionerna som finns i menyn.", null);
				se.pridatra.lp.Settings.hintShown = true;
			}
		}
	}

	public boolean handleKey(int code, boolean repeat) {
		if(code >= '0' && code <= '9') {
			String text = Integer.toString(code - '0');
			// A digit key selects the row labelled with that digit and acts on it as Välj does.
			for(int i = 0; i < getItemCount(); i++) {
				String iconText = ((IconMenuItem)getItem(i)).rightText;
				if(text.equals(iconText)) {
					setFocus(i);
					dispatchKey(8, false);
					return false;
				}
			}
		}
		return super.handleKey(code, repeat);
	}

	public void layout() {
	}

	public void paint(Graphics g) {
		int separatorOffset = 34;
		if(separatorRow != -1) {
			// The separator is drawn before the rows and shifted by the scroll.
			g.setColor(0);
			g.drawLine(originX + 5, originY + separatorRow -
					scrollOffset, originX + width - 5, originY + separatorRow -
					scrollOffset);
		}
		super.paint(g);
	}

	public void onCode(short code) {
		if(code == 22) {
			dispatchKey(8, false);
		} else if(code == 6) {
			runSelected();
		} else if(code == 0) {
			se.pridatra.lp.Lightpilot.popHistory();
		} else if(code == 11) {
			// Code 11 is a timer tick scheduled by onData: it waits until the application has been
			// hidden and shown again, then fetches the list after more than 3000 ms in front.
			long time = System.currentTimeMillis();
			if(((Displayable)se.pridatra.lp.
					Lightpilot.currentCanvas()).isShown()) {
				// app is in foreground, count time to see if returning
				// from some background task
				if(invisibleSince != 0 && syncStartTime == 0) {
					// starts timing the display time after having been invisible
					syncStartTime = time;
				} else if(syncStartTime != 0 && time - syncStartTime > 3000) {
					((FavouritesScreen)se.pridatra.lp.Lightpilot.getView(2)).fetchData(true);
					syncStartTime = -1;
					invisibleSince = -1;
					se.pridatra.lp.Lightpilot.log("service sync");
				}
			} else {
				// app is in background
				if(invisibleSince == 0)
					invisibleSince = time;
			}
			// The tick is cancelled before it is scheduled again, so only one tick stays pending;
			// it stops once the state is back to -1.
			if(invisibleSince != -1) {
				se.pridatra.lp.Lightpilot.controller.
						cancel(this, (short)11);
				se.pridatra.lp.Lightpilot.controller.
						schedule(1000, (short)11, this);
			}
		} else if(code == 7) {
			return;
		} else {
			selectedService = (se.pridatra.lp.util.RoadInfo)serviceItems.
					elementAt(code - 200);
			short type = selectedService.type;
			// Services with no confirmation text, and types 4, 6 and 7, which show fromName
			// themselves, run at once; other services ask first, with 6 meaning run and 7 ignored.
			if(selectedService.fromName == null || type == 4 || type ==
					6 || type == 7)
				runSelected();
			else 
			{
				se.pridatra.lp.Lightpilot.showDialog(new ConfirmDialog(selectedService.
						refNumber, selectedService.fromName, selectedService.toName,
								selectedService.altName, this, (short)6, (short)7,
								(short)7, null));
			}

		}
	}

	private void runSelected() {
		switch(selectedService.type) {
		case 1:
			// Request, dial and URL services leave this screen before acting.
			se.pridatra.lp.Lightpilot.popHistory();
			se.pridatra.lp.Lightpilot.showRequest("Hämtar data", se.pridatra.lp.com.ServerRequest.
					createServiceRequest(selectedService, savedLocation, this));
			break;
		case 2:
			se.pridatra.lp.Lightpilot.popHistory();
			se.pridatra.lp.util.NavigationUtils.dialNumber(selectedService.extraInfo);
			break;
		case 3:
			se.pridatra.lp.Lightpilot.popHistory();
			se.pridatra.lp.util.NavigationUtils.openUrl(selectedService.extraInfo);
			break;
		case 4:
			ReportSettingsForm settings = (ReportSettingsForm)se.pridatra.lp.
					Lightpilot.getView(24);
			settings.infoText = selectedService.fromName;
			se.pridatra.lp.Lightpilot.navigateTo(24, true);
			break;
		case 5:
			se.pridatra.lp.util.RouteItem item = new se.pridatra.lp.util.RouteItem();
			item.location = savedLocation;
			item.setName("GPS position");
			FavoriteEditScreen.open(item);
			break;
		case 6:
			ReportScreen screen = (ReportScreen)se.pridatra.lp.Lightpilot.
					getView(25);
			screen.note = selectedService.fromName;
			screen.title = selectedService.refNumber;
			se.pridatra.lp.Lightpilot.navigateTo(25, true);
			break;
		case 7:
			WeatherLocationScreen screen2 = (WeatherLocationScreen)se.pridatra.lp.
					Lightpilot.getView(26);
			screen2.weatherText = selectedService.fromName;
			screen2.title = selectedService.refNumber;
			se.pridatra.lp.Lightpilot.navigateTo(26, true);
			break;
		default:
			break;
		}
	}

	public void onData(int code, Object data) {
		// The reply holds seven strings: message title and text, number to dial, SMS number and
		// body, URL and task. Each action is taken only when its string is non-null.
		String[] array = (String[])data;
		String alertTitle = array[0];
		String alertText = array[1];
		String phoneNumber = array[2];
		String toNumber = array[3];
		String toBody = array[4];
		String url = array[5];
		String task = array[6];
		if(alertText != null)
			se.pridatra.lp.Lightpilot.showMessage(alertTitle, alertText, null);
		else
			se.pridatra.lp.Lightpilot.clearDialog();
		if(phoneNumber != null)
			se.pridatra.lp.util.NavigationUtils.dialNumber(phoneNumber);
		if(toNumber != null)
			se.pridatra.lp.util.NavigationUtils.sendSms(toNumber, toBody, -1);
		if(url != null)
			se.pridatra.lp.util.NavigationUtils.openUrl(url);
		// Starts the timer in its waiting state, so the list is fetched again once the application
		// has gone to the background and then been in front for a while.
		if("syncAfterInvisible".equals(task)) {
			invisibleSince = 0;
			syncStartTime = 0;
			se.pridatra.lp.Lightpilot.controller.
					schedule(1000, (short)11, this);
		}
	}
}
