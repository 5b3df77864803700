/*
 * Gathers an address from account, name, city and country fields, sends it as an address search
 * request and routes the reply to a detail screen, a list screen or a pending destination. open
 * fills the fields from given address data and shows the shared screen. OK (command 18) checks
 * whether the current-location entry needs a known position, then command 162 calls startSearch,
 * which builds the AddressData and starts the request. onRequestDone receives the matches as a
 * RoadSegment and uses pendingMode and pendingPoi, which startSearch sets, to decide what happens
 * to a single hit. onTimer reloads accounts and the name field's location list, and paint rechecks
 * whether the country field must be hidden because an account is selected.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.AddressData;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RoadSegment;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.Widget2;

public class AddressSearchScreen extends TitledScreen implements
		Runnable {
	private ChoiceWidget accountChoice;
	private ChoiceWidget nameField;
	private ChoiceWidget streetField;
	private ChoiceWidget cityField;
	private ChoiceWidget countryField;

	private boolean busy = false;
	private Button actionButton;
	/**
	 * Lets reloadAccounts rebuild the name field's location list only on its first call; later
	 * rebuilds come from onTimer and command 26.
	 */
	private boolean firstRun = true;
	/**
	 * Set by startSearch and read in onRequestDone: 0 shows a single hit on the detail screen, 1
	 * and 2 run actions 2 and 3 on pendingPoi, and 3 adds it to the favourites screen.
	 */
	private int pendingMode = 0;
	private PointOfInterest pendingPoi = null;

	public static void open(int mode_i, AddressData addressData) {
		// Reuses the screen registered as id 1; given address data replaces the field texts before
		// the screen is shown, and mode_i goes to setCommandId.
		AddressSearchScreen screen = (AddressSearchScreen) Lightpilot
				.getScreen(1);

		if (addressData != null)
			screen.fillFields(addressData);

		screen.setCommandId(mode_i);

		Lightpilot.showScreen(1, true);
	}

	public AddressSearchScreen(Display display) {
		super(display, 7, 1);

		scrollable = true;

		accountChoice = new ChoiceWidget(this, Strings.texts[0], true);
		addWidget((Widget2) accountChoice);

		nameField = ChoiceWidget.createField(this, Strings.texts[485], true, ChoiceWidget.DEFAULT_STYLE);
		nameField.hint = Strings.texts[487];
		addWidget((Widget2) nameField);

		cityField = ChoiceWidget.createField(this, Strings.texts[486], true, ChoiceWidget.DEFAULT_STYLE);
		cityField.hint = Strings.texts[488];
		addWidget((Widget2) cityField);

		countryField = ChoiceWidget.createField(this, Strings.texts[3], true,
				ChoiceWidget.DEFAULT_STYLE);
		countryField.hint = Strings.texts[489];
		addWidget((Widget2) countryField);

		// If an account is already selected, consumeChange hides the country field here, and the
		// layout is redone so the hidden field takes no space.
		if (consumeChange(countryField)) {
			layout();
		}

		setSoftKeys(Strings.texts[147], (short) 0,
				Strings.texts[155], (short) 18);
		setTitle(Strings.texts[106]);

		setFocusIndex(0);
	}

	/**
	 * Lays out the screen
	 */
	public boolean layout() {
		int width = getScreenWidth();
		// Widgets are stacked top to bottom with an 8-pixel side margin, with a label line above
		// each field and a hint line below; hidden account and country widgets take no space.
		int y = contentTop + Theme.labelFont.lineHeight + 8;
		
		if (accountChoice.visible) {
			accountChoice.setBounds(8, y, (width - 16), Theme.choiceHeight);
			y += Theme.choiceHeight + Theme.labelFont.lineHeight + 4 + 3;
		}

		nameField.setBounds(8, y, (width - 16), Theme.fieldHeight);
		y += Theme.fieldHeight + Theme.labelFont.lineHeight + Theme.hintFont.lineHeight + 4 + 3;
		cityField.setBounds(8, y, (width - 16), Theme.fieldHeight);
		y += Theme.fieldHeight + Theme.hintFont.lineHeight + 4;

		if (countryField.visible) {
			y += Theme.labelFont.lineHeight + 3;
			countryField.setBounds(8, y, (width - 16), Theme.fieldHeight);
			y += Theme.fieldHeight + Theme.hintFont.lineHeight + 4;
		}

		if (actionButton != null) {
			int aw = actionButton.getPreferredWidth(width / 3);
			// The button sits 40 pixels above the bottom bar unless the fields reach lower. For
			// example, with screenHeight 320, bottomBarHeight 40 and buttonHeight 30 it goes at
			// 210, or at y if y is greater.
			int ayPos = Math.max(screenHeight - bottomBarHeight - Theme.buttonHeight - 40, y);
			actionButton.setBounds((width - aw) / 2, ayPos, aw, Theme.buttonHeight);

			y = actionButton.top + Theme.buttonHeight + 8;
		}
		contentHeight = y;
		// Scrolling is on only when the content overflows the area above the bottom bar.
		scrollable = (contentHeight > (screenHeight - bottomBarHeight));

		return true;
	}

	public Vector getMenuItems() {
		Vector menuItems = new Vector();
		menuItems.addElement(new MenuCommand(Strings.texts[155],
				(short) 18));
		menuItems.addElement(new MenuCommand(Strings.texts[156],
				(short) 19));
		return menuItems;
	}

	public void onEvent(short commandId, Object eventData) {
		switch (commandId) {
		case 0:
			// Back closes an open popup first; otherwise handleBack gets the event, and the
			// application quits only if handleBack returns false.
			if (popup != null) {
				popup = null;
				refresh(false);
			} else if (!handleBack()) {
				Lightpilot.quit();
			}
			break;

		case 18:
			if (!accountChoice.isPopupOpen() && !nameField.isPopupOpen()) {
				// When the name field holds the current-location entry and no position is known, a
				// dialog asks first, and its command 162 resumes the search; otherwise the search
				// starts at once.
				if (nameField.getText().equals(Strings.texts[64]) && !TextUtil.hasPosition()) {
					Lightpilot.showDialog(new DialogFrame(Strings.texts[5], Strings.texts[420],
							Strings.texts[151], Strings.texts[157], this, (short) 162, (short) 7,
							(short) 7, null));
					break;
				}
				onEvent((short) 162, eventData);
				break;
			}
			return;

		case 19:
			nameField.setText("");
			cityField.setText("");
			countryField.setText("");
			// streetField may be null, so it is cleared only when present.
			if (streetField != null)
				streetField.setText("");
			refresh(false);
			break;

		case 134:
			reloadAccounts();
			refresh(false);
			break;
			
		case 135:
    		Lightpilot.quit();
    		break;

		case 162:
			startSearch(null, 0);
			break;

		case 166:
			if (nameField.getTextLength() >= 1)
				setFocus(cityField);
			break;

		case 26: {
			// A newly chosen account key is stored, selected through Account.select and saved. The
			// location list is rebuilt whether or not the key changed.
			String accountKey = ((Account) accountChoice.getSelectedItem()).key;

			if (!accountKey.equals(Settings.searchAccountKey)) {
				Settings.searchAccountKey = accountKey;
				Account.select(accountKey);
				reloadAccounts();
				Lightpilot.saveSettings();
				refresh(false);
			}
			refreshList();
			refresh(false);
		}
			break;

		default:
			super.onEvent(commandId, eventData);
		}
	}
	
	/**
	 * With a destination, its own address is searched and the reply is applied to that destination
	 * according to mode; with null, an address is built from the fields and the reply is shown.
	 */
	public void startSearch(PointOfInterest destination, int mode) {
		// Prepare request object
		AddressData addressData = destination == null ? null : 
				destination.address;
		pendingMode = mode;
		pendingPoi = destination;

		boolean enabled = false;
		
		if(addressData == null) {
			addressData = new AddressData();
			String addr = nameField.getText();
			
			// The current-location entry becomes a marker string with the tracker's x and y, for
			// example position (12, 34) gives "__myCurrentLocation,12,34". It counts as valid by
			// itself and carries no account key.
			if(addr.equals(Strings.texts[64])) {
				addr = "__myCurrentLocation," + Lightpilot.tracker.position.getX() + "," + Lightpilot.tracker.position.getY();
				enabled = true;
			} else {
				addressData.accountKey = Settings.searchAccountKey;
			}
			addressData.street = addr;
			addressData.city = cityField.getText().trim();
	
			addressData.country = countryField.getText().trim();
		}
		enabled = enabled || addressData.isValid();
		
		// An address that is neither valid nor current location, or whose street and city together
		// are empty, raises an alert instead of a request.
		if(!enabled || (addressData.street + addressData.city).length() <= 0) {
			Lightpilot.showAlert(Strings.texts[5],
					Strings.texts[347], null);
		} else {
			Request request = Request.forAddress(addressData, false, null, this);
	
			Lightpilot.startRequest(Strings.texts[262], request);
		}
	}

	public void run() {
	}

	public void onRequestDone(Request request, int requestType, Object data) {
		boolean showListOnError = false;
		// The reply data is an array whose first element is the RoadSegment of matches.
		Object args[] = (Object[]) data;
		RoadSegment segment = (RoadSegment) args[0];
		
		// A non-zero direction or a label shows an alert; only when neither is set is
		// showListOnError true, and it is then passed on to the detail or list screen.
		if (segment.direction != 0) {
			String msg = Strings.texts[354];
			Lightpilot.showAlert(Strings.texts[5], msg, null);
		} else if(segment.label != null)
			Lightpilot.showAlert(Strings.texts[5], segment.label, null);
		else
			showListOnError = true;
		
		// Exactly one match is used directly; zero or several matches open list screen 9 with the
		// segment as its page model.
		if (segment.size() == 1) {
			PointOfInterest dest = segment.get(0);

			if (pendingMode == 0 || pendingPoi == null)
				PlaceDetailScreen.showItem(dest, showListOnError, 0, getScreenId());
			else {
				// The pending destination takes the resolved address and coordinates before its
				// action runs or it is added as a favourite.
				pendingPoi.address = dest.address;
				pendingPoi.coordinates = dest.coordinates;
				PointOfInterest poi2 = pendingPoi;
				
				if(pendingMode == 1) {
					poi2.onAction((short) 2, null);
				} else if(pendingMode == 2) {
					poi2.onAction((short) 3, null);
				} else if(pendingMode == 3) {
					FavouritesScreen scr = 
						(FavouritesScreen) Lightpilot.getScreen(2);
					scr.addDestination(poi2);
				}
			}
		} else {
			((ListSelectScreen) Lightpilot
					.getScreen(9)).setPageModel(segment, getScreenId());
			Lightpilot.showScreen(9, showListOnError);
		}
	}

	public void onTimer(int timerId) {
		// Accounts are reloaded when they are already loaded, or when openFavouritesIfIdle returns
		// false.
		if(Account.accounts != null || !FavouritesScreen.openFavouritesIfIdle())
			reloadAccounts();
		refreshList();
		refresh(false);
	}

	private void refreshList() {
		Object object = accountChoice.getSelectedItem();
		Account selAcc = object != null && object instanceof Account ? (Account) object
				: null;

		if (selAcc != null) {
			Enumeration enumeration = selAcc.locations.elements();
			Vector locList = new Vector();
			// The list starts with an empty entry and the current-location entry, followed by the
			// selected account's saved locations. Command 166 matches the case that moves focus to
			// the city field once a name is present.
			locList.addElement("");
			locList.addElement(Strings.texts[64]);
			while (enumeration.hasMoreElements())
				locList.addElement(enumeration.nextElement());

			nameField.setItems(locList, -1, (short) 166);
		}
		setFocus(nameField);
	}

	private void reloadAccounts() {
		boolean wasVisible = accountChoice.visible;

		// Account.fillChoice can change the account choice's visibility; only such a change
		// triggers a new layout.
		Account.fillChoice(accountChoice);

		if (wasVisible != accountChoice.visible) {
			layout();
		}

		if (firstRun) {
			refreshList();
			firstRun = false;
		}
	}

	public void paint(Graphics g) {
		if (consumeChange(countryField)) {
			layout();
		}

		softKeyState = getSoftKeyBar().getState();

		super.paint(g);
	}

	/** Fills the fields with the specified address */
	public void fillFields(AddressData addr) {
		if(addr.accountKey != null && addr.accountKey.length() > 0) {
			Settings.searchAccountKey = addr.accountKey;
			Lightpilot.saveSettings();
		}
		
		String street = addr.street;
		// A formatted address longer than 3 characters wins over the street. City and country
		// share the city field, for example "Lund" and "SE" give "Lund SE", while a null country
		// gives just "Lund".
		nameField.setText(addr.formatted != null && addr.formatted.length() > 3 ? addr.formatted :
				(street != null ? street : ""));
		
		String city = addr.city;
		String country = addr.country;
		cityField.setText((city != null ? city : "") + (country != null ? " " + country : ""));
	}

	/** Fills the fields with the address of the specified point of interest */
	public void updateFromPoi(PointOfInterest poi) {
		AddressData dest = poi.address;
		// The first non-null value among street, place name and formatted text fills the name
		// field; the country field is left unchanged.
		String street = "";
		if(dest.street != null)
			street = dest.street;
		else if(dest.placeName != null)
			street = dest.placeName;
		else if(dest.formatted != null)
			street = dest.formatted;
		nameField.setText(street);
		cityField.setText(dest.city != null ? dest.city : "");
	}

	/**
	 * Returns the key of the currently selected account
	 */
	public String getSelectedKey() {
		Object acc = accountChoice.getSelectedItem();
		return (acc == null) ? null : ((Account) acc).key;
	}
	
	/**
	 * Hides the specified field while an account is selected;
	 * returns true if its visibility changed
	 */
    public boolean consumeChange(ChoiceWidget chWidget) {
    	if(chWidget == null || accountChoice == null)
    		return false;
    	
		Object object = accountChoice.getSelectedItem();
		Account selAcc = object != null && object instanceof Account ? (Account) object
				: null;

		// This only ever hides: with no account selected, the field is left as it is and false is
		// returned.
		if (selAcc != null) {
			boolean changed = chWidget.visible;
	    	chWidget.visible = false;
	    	return changed != chWidget.visible;
		} else
	    	return false;
    }
}
