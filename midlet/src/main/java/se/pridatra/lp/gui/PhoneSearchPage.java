package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.SelectBox;

public class PhoneSearchPage extends Page
{
	private int     searchMode    = -1;
	private String  logoPath      = null;
	private int     logoColor     = -1;

	private SelectBox	countryField = null;
	private SelectBox	nameField    = null;
	private SelectBox	cityField    = null;
	
	private Scrollbar   infoWidget = null;
	
	public static void setSearchMode(int mode)
	{
		((PhoneSearchPage) Lightpilot.getView(17)).searchMode = mode;
		Lightpilot.navigateTo(17, false);
	}
	
	public PhoneSearchPage(MainCanvas main)
	{
		super(main, 7, 17);
		
		visible = false;
		
		// Create widgets but don't set bounds just yet
		countryField = new SelectBox(this, "Land", true);
		addItem(countryField);
		
		nameField = SelectBox.create(this, "Namn", true, 1572864);
		addItem(nameField);
		
		cityField = SelectBox.create(this, "Namn", true, 1572864);
		cityField.setItems(Settings.history, -1, (short) 1);
		addItem(cityField);
		
		infoWidget = new Scrollbar(this);
		infoWidget.visible = false;
		addItem(infoWidget);
		
		if (!Lightpilot.touchMode) {
		}
	}
	
	/**
	 * Set default bounds for all widgets on this screen.
	 */
	public void layout()
	{
		// Country
		int y = 15 + Math.max(ListScreen.scrollMetrics.lineHeight, 17) + 3;
		countryField.setBounds(6, y, width - 12, ListScreen.spacing);
		
		// Name
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2;
		nameField.setBounds(6, y, width - 12, ListScreen.spacing);
		
		// City
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2;
		cityField.setBounds(6, y, width - 12, ListScreen.spacing);
		
		int y2 = height;
		
		if (!Lightpilot.touchMode) {
		}
		
		// Set the info widget's position and size
		if (infoWidget.visible) {
			// Starts 3 pixels below the image that paint draws 3 pixels under the country field.
			int y1 = countryField.posY + countryField.height + NavigationUtils.loadImage("/telegate.png").getHeight() + 6;
			infoWidget.setContent(new TextBlock("Call 118 000 to get destinations sent to Nordroute. The price for the call can be found at http://www.118000.fr.", ListScreen.scrollMetrics, width - 6), false);
			// Stretches to 3 pixels above the bottom of the screen.
			infoWidget.setBounds(0, y1, width, y2 - y1 - 3);
		}
	}
	
	public void onShow()
	{
		// The format list differs between person search and company search.
		Vector formats = Country.getByRank(searchMode == 0);
		
		// If no format matches the saved country, the first entry is selected. If several match,
		// the last one wins.
		int currentCountry = 0;
		
		for (int i = 0; i < formats.size(); ++i) {
			Country format = (Country) formats.elementAt(i);
			if (format.code.equals(Settings.locale)) {
				currentCountry = i;
			}
		}
		
		countryField.setItems(formats, currentCountry, (short) 501);
		title = searchMode == 0 ? "Privatpersoner" : "Gula Sidorna";
		// Runs the country-change handler directly so that logo, labels and commands match the
		// preselected country. Because the id is 501, it also refreshes the canvas commands.
		onCode((short) 501);
		
		// The focus index follows the order the widgets were added. Focus goes to index 0 when the
		// search fields are hidden.
		setFocus(cityField.visible ? 1 : 0);
	}
	
	public void paint(Graphics g)
	{
		// Draw background
		if (logoColor != -1) {
			g.setColor(logoColor);
			// Leaves the top 15 pixels unpainted; the layouts also start 15 pixels down.
			g.fillRect(0, 15, width, height - 15);
		}
		
		// Paint logo
		if (logoPath != null) {
			g.drawImage(NavigationUtils.loadImage(logoPath), width - 3, 18, Graphics.TOP | Graphics.RIGHT);
		}
		
		// The image is drawn only when the search fields are hidden (capability 4).
		if (!cityField.visible) {
			int y = countryField.posY + countryField.height + 3;
			g.drawImage(NavigationUtils.loadImage("/telegate.png"), width / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		
		super.paint(g);
	}
	
	/**
	 * Accepts only letters, digits, '+', space and '-'. An empty string passes.
	 */
	private boolean isValidCity(String city)
	{
		for (int i = 0; i < city.length(); ++i) {
			char c = city.charAt(i);
			if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c) && (c != '+') && (c != ' ') && (c != '-')) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Handle interface commands.
	 */
	public void onCode(short id)
	{
		switch (id) {
			case 75:
			case 501: {
				// Set up and store the selected country
				Country format = (Country) countryField.getValue();
				byte searchCapabilities = format == null ? (byte) 1 : (searchMode == 0 ? format.rankHigh : format.rankLow);
				
				// Settings are written only when the country actually changes, not on every show.
				if (format != null && !Settings.locale.equals(format.code)) {
					Settings.locale = format.code;
					Lightpilot.saveSettings();
				}
				
				String nameLabel = "Namn";
				String cityLabel = searchMode == 0 ? "Gatuadress/Postort" : "Omr\u00E5de/Ort";
				
				nameField.visible = true;
				cityField.visible = true;
				
				// Set logo, background and labels based on search capabilities
				switch (searchCapabilities) {
					case 1: {
						logoPath  = "/eniro.png";
						nameLabel += "/Telefonnummer";
						if (searchMode == 0) {
							logoColor = 0xCCFFCC;
						}
						else {
							logoColor = 0xFFFFCC;
						}
						break;
					}
					
					case 2: {
						logoPath = "/thomson.png";
						logoColor = 0xFFFFFF;
						break;
					}
					
					case 3: {
						logoPath = "/fonecta.png";
						logoColor = 0xFFFFFF;
						break;
					}
					
					case 4: {
						logoPath = null;
						logoColor = -1;
						nameField.visible = false;
						cityField.visible = false;
						break;
					}
				}
				
				// The commands are rebuilt on every country change; slot 0 stays null.
				menuItems = new ActionCommand[4];
				
				if (nameField.visible) {
					menuItems[1] = ActionCommand.create("S\u00F6k", (short) 18, 2);
					menuItems[3] = ActionCommand.create("Rensa", (short) 19, 3);
					menuItems[2] = ActionCommand.create("Ange tfn-nummer", (short) 43, 4);
				}
				else {
					menuItems[1] = ActionCommand.create("Ring", (short) 24, 2);
				}
				
				if (!Lightpilot.touchMode) {
				}
				
				// Hide the info widget if a search can be performed
				if (nameField.visible) {
					infoWidget.visible = false;
				}
				else {
					infoWidget.visible = true;
					layout();
				}

				// The canvas background is drawn after case 4, or while no case has set a colour yet.
				visible = logoColor == -1;
				nameField.title = nameLabel;
				cityField.title = cityLabel;
				
				// Only 501 refreshes the canvas commands; 75 does not.
				if (id == 501) {
					midlet.refreshCommands();
				}

				updateDisplay(false);
				break;
			}
			
			case 18: {
				Country format = (Country) countryField.getValue();
				String country = format.code;
				
				// A press that only commits an open country or city list does not search, while an
				// empty name gets a message below.
				if (countryField.commitSelection() || cityField.commitSelection()) {
					return;
				}
				
				String phoneNumber = nameField.getText().trim();
				String city = cityField.getText().trim();
				
				// Drops the first three characters and prefixes "0", e.g. "+46701234567" becomes
				// "0701234567".
				if (phoneNumber.startsWith("+4") && phoneNumber.length() >= 3) {
					phoneNumber = "0" + phoneNumber.substring(3);
				}
				
				if (phoneNumber.length() == 0) {
					Lightpilot.showMessage("Information", "Mata in ett giltigt s\u00F6knamn.", null);
					return;
				}
				
				if (!isValidCity(city)) {
					Lightpilot.showMessage("Information", "Mata in ett giltigt stadsnamn.", null);
					return;
				}
				
				// Passing this as the callback makes onData receive the finished search.
				Lightpilot.showRequest("H\u00E4mtar data", ServerRequest.createYwpRequest(country, phoneNumber, city, null, searchMode, searchMode == 0 ? format.rankHigh : format.rankLow, this));
				break;
			}
			
			case 43: {
				Lightpilot.showTextInput(nameField, (short) 43, "Ange tfn-nummer", 3, 20, "Ok", null, "");
				break;
			}
			
			case 24: {
				try {
					((MIDlet) Lightpilot.instance).platformRequest("tel:118000");
				}
				catch (Exception e) {
					Lightpilot.logError("call", e);
				}
				break;
			}
			
			case 19: {
				// Clear the search fields
				nameField.setValue("");
				cityField.setValue("");
				
				updateDisplay(false);
				break;
			}
			
			// Back first closes an open overlay, and pops the screen only when none is open.
			case 0: {
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
				}
				else {
					Lightpilot.popHistory();
				}
				break;
			}
		}
	}
	
	/**
	 * Called after a finished phone number search.
	 */
	public void onData(int result, Object rawData)
	{
		RouteLocation phoneData = (RouteLocation) rawData;
		int numDests = phoneData.size();
		
		// Sub-results take precedence over the destination count.
		if (phoneData.entries != null) {
			((ResultListScreen) Lightpilot.getView(16)).showCourseList(phoneData);
			Lightpilot.navigateTo(16, true);
		}
		else if (numDests == 0) {
			Lightpilot.showMessage("Information", searchMode == 0 ? "Ingen person hittades." : "Inga f\u00F6retag hittades.", null);
		}
		else {
			// Hand the result to the destination list screen
			((ResultListScreen) Lightpilot.getView(10)).showLocationList((PoiGroup) phoneData);
			
			// If there's only one destination we select it directly,
			// otherwise we show the destinations screen
			if (numDests == 1) {
				DestinationScreen.showDestination(phoneData.getItem(0), true);
			}
			else {
				Lightpilot.navigateTo(10, true);
			}
		}
	}
}
