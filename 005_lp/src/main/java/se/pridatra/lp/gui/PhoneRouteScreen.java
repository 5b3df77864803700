/*
 * Collects a name and a location, sends them as a route request for the selected account and shows
 * the result as a theme list, a detail screen or a result list. open stores the mode on shared
 * screen 11 before showing it. onTimer then fills the account choice, restores the saved route
 * account and fires command 75, which takes the account's default or alternate PendingAction to
 * relabel both fields, set the title and add banner space. OK (18) checks the current-location
 * entry, and command 162 normalises the name and builds a RouteRequest. onRequestDone picks the
 * target screen from the reply's choices, size and message.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.PendingAction;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.RouteRequest;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.CheckableField;
import se.pridatra.lp.widget.ChoiceWidget;

public class PhoneRouteScreen extends TitledScreen implements Runnable {
	/**
	 * Stays -1 until open sets it. Mode 0 selects each account's default action, asks getAccounts
	 * for true and uses one title and progress text; any other value uses the alternates.
	 */
	private int mode = -1;
	
    public static void open(int scrId, int md_i) {
    	PhoneRouteScreen scr = (PhoneRouteScreen)Lightpilot.getScreen(11);
    	scr.setCommandId(scrId);
    	scr.mode = md_i;
		Lightpilot.showScreen(11, false);
		if(Account.accounts == null)
			FavouritesScreen.openFavouritesIfIdle();
    }
    
    public static boolean isFlagOne() {
    	return Account.flagOne;
    }
    
    public static boolean isFlagTwo() {
    	return Account.flagTwo;
    }
    
	/**
	 * Chosen from the selected account by commands 26 and 75. It supplies field labels and hints,
	 * the title icon and banner, the request mode and whether text entry is offered. Command 162
	 * and getMenuItems read it without a null check.
	 */
	private PendingAction pendingAction = null;
	private ChoiceWidget accountChoice = null;
	private ChoiceWidget nameField = null;
	private ChoiceWidget locationField = null;
	private boolean busy = false;
	private Button actionButton = null;
	
	public PhoneRouteScreen(Display display) {
		super(display, 7, 11);

		accountChoice = new ChoiceWidget(this, Strings.texts[0], true);
		// The account choice stays hidden until onTimer finds more than one account.
		accountChoice.visible = false;
		addWidget(accountChoice);
		
		nameField = ChoiceWidget.createField(this, Strings.texts[480], true, ChoiceWidget.DEFAULT_STYLE);
		locationField = ChoiceWidget.createField(this, Strings.texts[480], true, ChoiceWidget.DEFAULT_STYLE);
		
		// The name field starts checked when createField returns a CheckableField.
		if(nameField instanceof CheckableField)
			((CheckableField)nameField).checked = true;
		
		addWidget(nameField);
		addWidget(locationField);

        setSoftKeys(Strings.texts[147], (short) 0, Strings.texts[155], (short) 18);
	}

	/**
	 * Lays out the screen
	 */
	public boolean layout() {
		int width = getScreenWidth();
		// Each field gets a label line above it; a hint line below is reserved only for fields
		// whose hint is set.
		int y = contentTop + 8 + Theme.labelFont.lineHeight;

		int w = width - 8 - 8;
		if(accountChoice.visible) {
			accountChoice.setBounds(8, y, w, Theme.choiceHeight);
			y += Theme.choiceHeight + Theme.labelFont.lineHeight + 4 + 3;
		}
		nameField.setBounds(8, y, w,  Theme.fieldHeight);
		y += Theme.fieldHeight + Theme.labelFont.lineHeight + 4 + 3;
		if(nameField.hint != null)
			y += Theme.hintFont.lineHeight;
		locationField.setBounds(8, y, w,  Theme.fieldHeight);
		y += Theme.fieldHeight + 4;
		if(locationField.hint != null)
			y += Theme.hintFont.lineHeight;

		if(actionButton != null) {
			// The button goes 40 pixels above the bottom bar, or 8 pixels below the location field
			// and its hint, whichever is lower.
			int ayPos = Math.max(screenHeight - Theme.buttonHeight - 40 - bottomBarHeight, locationField.top + locationField.height + 
					(locationField.hint == null ? 0 : Theme.hintFont.lineHeight) + 8);
			int aw = actionButton.getPreferredWidth(width / 3);
			y = ayPos + Theme.buttonHeight + 8;
			actionButton.setBounds((width - aw) / 2, ayPos, aw, Theme.buttonHeight);
		}
		
		contentHeight = y;
		scrollable = (contentHeight > (screenHeight - bottomBarHeight));
		return true;
	}
	
    public void onTimer(int timerId) {
		fillLocationList();

    	Vector accList = Account.getAccounts(mode == 0);
    	if(accList != null) {
    		// The last account whose key equals the saved route key is preselected, otherwise
    		// index 0. For example, three accounts with the saved key at index 2 select index 2.
    		int selIdx = 0;
    		for(int i = 0; i < accList.size(); i++)
    			if(((Account) accList.elementAt(i)).key.equals(Settings.routeAccountKey))
    				selIdx = i;

    		accountChoice.visible = (accList.size() > 1);

    		accountChoice.setItems(accList, selIdx, (short) 26);
    	}
    	// Command 75 applies the selected account's action without the refresh that command 26
    	// adds.
    	onEvent((short) 75, null);
    	
    	setFocus(nameField.visible ? nameField : accountChoice);
    }
	    
    /**
     * Refreshes location list
     */
    private void fillLocationList() {
    	Object object = accountChoice.getSelectedItem();
		Account selAcc = object != null && object instanceof Account ? (Account) object : null;

		if(selAcc != null) {
			Enumeration enumeration = selAcc.locations.elements();
			Vector locList = new Vector();
			locList.addElement("");
			locList.addElement(Strings.texts[64]);
			while(enumeration.hasMoreElements())
				locList.addElement(enumeration.nextElement());

			// The list starts with an empty entry and the current-location entry, followed by the
			// selected account's saved locations.
			locationField.setItems(locList, - 1, (short) 1);
		}
    }
    
    /**
     * Draws the screen title with the specified image as the icon
     */
	public void paintTitle(Graphics g, int x, int y, int width, Image icon) {
		
		if(pendingAction != null) {
			// A titleOffset other than -1 replaces both x and y, and a titleWidth other than -1
			// replaces the width. The banner is drawn left-aligned with its bottom 4 pixels above
			// contentTop.
			if(pendingAction.titleOffset != -1)
				x = y = pendingAction.titleOffset;
			if(pendingAction.titleWidth != -1)
				width = pendingAction.titleWidth;
			
			super.paintTitle(g, x, y, width, pendingAction.titleIcon != null ? pendingAction.titleIcon : icon);
			if(pendingAction.banner != null)
				g.drawImage(pendingAction.banner, 8, (contentTop - 4), Graphics.LEFT | Graphics.BOTTOM);
		} else
			super.paintTitle(g, x, y, width, icon);
	}
	
    /**
     * Draws the logo image below the account choice while the location field is hidden
     */
	public void paint(Graphics g) {
		int width = getScreenWidth();
		
		if(!locationField.visible) {
			// The logo is drawn only while the location field is hidden; it sits just under the
			// account choice and moves with scrolling.
			int y = (accountChoice.top + accountChoice.height) + 4 - scrollOffset;
			g.drawImage(TextUtil.loadImage("/telegate.png"), width / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		
		softKeyState = getSoftKeyBar().getState();

		super.paint(g);
	}

	/**
	 * Returns true if the specified string contains no wildcard characters
	 */
	private boolean isPlainName(String dest) {
		boolean ret = false;
		
		// A null destination counts as plain; any "*" or "?" does not, so "Sto*" gives false.
		if(dest != null)
			ret = (dest.indexOf("*") == - 1 && dest.indexOf("?") == - 1);
		else
			ret = true;
		
		return ret;
	}
	
	/**
	 * Event handler
	 */
	public void onEvent(short commandId, Object eventData) {
		String name = null;
		String dest = null;
		
		switch(commandId) {

		case 0:
			if(popup != null) {
				popup = null;
				refresh(false);
			} else if(!handleBack()) {
				Lightpilot.quit();
			}
			break;
			
			case 26:
			case 75: {
				// Mode 0 maps mode0 to 1, which picks defaultModeAction; every other mode picks
				// alternateModeAction.
				int mode0 = mode == 0 ? 1 : 0;
				Object object = accountChoice.getSelectedItem();
				if(object != null && object instanceof Account) {
					Account selAcc = (Account) accountChoice.getSelectedItem();
					pendingAction = selAcc == null ? null : (mode0 != 0 ? selAcc.defaultModeAction : selAcc.alternateModeAction);

					// Settings are saved only when the selected key differs from the stored route
					// key.
					if(!Settings.routeAccountKey.equals(selAcc.key)) {
						Settings.routeAccountKey = selAcc.key;
						Lightpilot.saveSettings();
					}
					
					nameField.visible = true;
					nameField.label = pendingAction.nameLabel;
					nameField.hint = pendingAction.nameHint;

					locationField.visible = true;
					locationField.label = pendingAction.locationLabel;
					locationField.hint = pendingAction.locationHint;
					
					fillLocationList();
					locationField.setSelectedIndex(0);
				}
				
				if(mode == 0)
					setTitle(Strings.texts[113]);
				else
					setTitle(Strings.texts[112]);
				
				// Room for the banner is made by moving contentTop down by its height plus 4
				// before the layout.
				if(pendingAction != null && pendingAction.banner != null)
					contentTop += pendingAction.banner.getHeight() + 4;

    			layout();

				// Only command 26 refreshes here.
				if(commandId == 26)
					refresh(false);
			}
			break;
			
			case 18:
				if(!accountChoice.isPopupOpen() && !locationField.isPopupOpen()) {
		    		// When the location is the current-location entry and no position is known, a
		    		// dialog asks first, and its command 162 resumes the request.
		    		if(locationField.getText().equals(Strings.texts[64]) && !TextUtil.hasPosition()) {
		    			DialogFrame dialogFrame = new DialogFrame(Strings.texts[5], Strings.texts[420], 
		    					Strings.texts[151], Strings.texts[157], this, 
		    					(short) 162, (short) 7, (short) 7, null);
		    			Lightpilot.showDialog(dialogFrame);
		    		} else
		    			onEvent((short) 162, eventData);
				}
				break;
				
			case 162:
				String accountKey = ((Account) accountChoice.getSelectedItem()).key;
				name = nameField.getText();
				dest = locationField.getText().trim();
				boolean plainName = isPlainName(dest);
				
				// The current-location entry becomes a marker string with the tracker's x and y,
				// and it always passes the wildcard check.
				if(locationField.getText().equals(Strings.texts[64])) {
					dest = "__myCurrentLocation," + Lightpilot.tracker.position.getX() + "," + Lightpilot.tracker.position.getY();
					plainName = true;
				}
				name = name.trim();
				// A name starting with "+4" loses its first three characters and gets a leading 0,
				// for example "+46701234567" becomes "0701234567".
				if(name.startsWith("+4"))
					name = "0" + name.substring(3);
				
				// An empty name is reported first, then a location with wildcards; only when both
				// checks pass is the request sent.
				if(name.length() == 0) {
			    	Lightpilot.showAlert(Strings.texts[5], Strings.texts[350], null);
				} else if(!plainName) {
					Lightpilot.showAlert(Strings.texts[5], Strings.texts[377], null);
				} else {
					RouteRequest req = new RouteRequest(accountKey, name, dest, mode, pendingAction.requestMode);
					Request request = Request.forRoute(req, 0, this);
					Lightpilot.startRequest(mode == 0 ? Strings.texts[264] : Strings.texts[265], request);
				}
				break;
				
			case 19:
			    nameField.setText("");
			    locationField.setText("");
			    refresh(false);
			    break;

			case 24:
				// Asks the platform to dial a fixed number; any failure is logged instead of
				// raised.
				try {
					((MIDlet) Lightpilot.midlet).platformRequest("tel:118000");
				} catch(Exception e) {
					Lightpilot.logError("call", e);
				}
				break;

			case 134:
				// Reruns the onTimer setup to reload accounts and reapply the selected account's
				// action.
				onTimer(1);
				refresh(false);
				break;
				
			case 135:
	    		Lightpilot.quit();
	    		break;

			case 43:
		    	Lightpilot.editText(nameField, (short) 43, Strings.texts[187],  ChoiceWidget.TEXT_CONSTRAINTS, 20, 
		    			Strings.texts[151], null, "");
		    	break;
			default:
				super.onEvent(commandId, eventData);
		}
	}
	
	/**
	 * Returns a list with commands for the context menu
	 */
	public Vector getMenuItems() {
		Vector menuItems = new Vector();
		// With the name field visible, the menu offers OK, clear and, if the action allows it,
		// text entry; otherwise it offers only command 24.
		if(nameField.visible) {
			menuItems.addElement(new MenuCommand(Strings.texts[155], (short) 18));
			menuItems.addElement(new MenuCommand(Strings.texts[156], (short) 19));
			if(pendingAction.textEntryAllowed)
				menuItems.addElement(new MenuCommand(Strings.texts[187], (short) 43));
		} else {
			menuItems.addElement(new MenuCommand(Strings.texts[172], (short) 24));
		}
		return menuItems;
	}

	public void run() {
	}
	
	/**
	 * Request callback
	 */
	public void onRequestDone(Request request, int requestType, Object reqData) {
		RouteRequest req = (RouteRequest) reqData;
		int size = req.size();
		// resultKind is updated to the first result's kind when the two differ.
		if(size > 0 && req.get(0).kind != req.resultKind) {
			req.resultKind = req.get(0).kind;
		}
		
		// Choices go to list screen 12. When a message is present, it is shown as an alert first
		// and false is passed to showScreen.
		if(req.choices != null) {
			((ListSelectScreen) Lightpilot.getScreen(12)).setThemeModel(req);

			if(req.message != null) {
		    	Lightpilot.showAlert(Strings.texts[5], req.message, null);
		    	Lightpilot.showScreen(12, false);
			} else
				Lightpilot.showScreen(12, true);
		} else if(size == 0) {
			// With no results, the alert text depends on whether resultKind is 0.
			String info = req.resultKind == 0 ? 
					Strings.texts[376] :
	    	        Strings.texts[375];
	    	Lightpilot.showAlert(Strings.texts[5], info, null);
		} else {
			ListSelectScreen screen = 
				(ListSelectScreen) Lightpilot.getScreen(9);
			// Screen 9 gets the route model even when a single result goes straight to the detail
			// screen.
			screen.setRouteModel(req, getScreenId());

			if(size == 1) {
				PlaceDetailScreen.showItem(req.get(0), true, 0, 0);

				if(req.message != null)
			    	Lightpilot.showAlert(Strings.texts[5], req.message, null);
			} else if(req.message != null) {
		    	Lightpilot.showAlert(Strings.texts[5], req.message, null);
		    	Lightpilot.showScreen(9, false);
			} else
				Lightpilot.showScreen(9, true);
		}
	}
	
	/**
	 * Updates the fields with the specified point of interest
	 */
	public void updateFromPoi(PointOfInterest poi) {
		// The name field takes the point's tags; the location field is left unchanged.
		nameField.setText(poi.tags);
	}

	/**
	 * Returns the key of the currently selected account
	 */
	public String getSelectedKey() {
		Object acc = accountChoice.getSelectedItem();
		return (acc == null) ? null : ((Account) acc).key;
	}
}
