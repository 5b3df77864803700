package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Constants;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.DataRequest;
import se.pridatra.lp.util.AddressFormat;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.SearchResultList;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.FormField;
import se.pridatra.lp.widget.InfoPanel;

public class PhoneSearchPage extends BaseScreen
{
	private int     searchMode    = -1;
	private String  logoPath      = null;
	private int     logoColor     = -1;

	private FormField	countryField = null;
	private FormField	nameField    = null;
	private FormField	cityField    = null;
	
	private InfoPanel   infoWidget = null;
	
	public static void setSearchMode(int mode)
	{
		((PhoneSearchPage) Lightpilot.getScreen(17)).searchMode = mode;
		Lightpilot.pushScreen(17, false);
	}
	
	public PhoneSearchPage(MainCanvas main)
	{
		super(main, 7, 17);
		
		noBackButton = false;
		
		// Create widgets but don't set bounds just yet
		countryField = new FormField(this, "Land", true);
		addWidget(countryField);
		
		nameField = new FormField(this, "Namn", true, 1572864);
		addWidget(nameField);
		
		cityField = new FormField(this, "Namn", true, 1572864);
		cityField.setChoices(Constants.cityHistory, -1, (short) 1);
		addWidget(cityField);
		
		infoWidget = new InfoPanel(this);
		infoWidget.visible = false;
		addWidget(infoWidget);
		
		if (!Lightpilot.isP990) {
		}
	}
	
	/**
	 * Set default bounds for all widgets on this screen.
	 */
	public void layoutFields()
	{
		// Country
		int y = 15 + Math.max(WidgetScreen.titleFont.lineHeight, 17) + 3;
		countryField.setBounds(6, y, width - 12, WidgetScreen.lineHeight);
		
		// Name
		y += WidgetScreen.lineHeight + WidgetScreen.titleFont.lineHeight + 2;
		nameField.setBounds(6, y, width - 12, WidgetScreen.lineHeight);
		
		// City
		y += WidgetScreen.lineHeight + WidgetScreen.titleFont.lineHeight + 2;
		cityField.setBounds(6, y, width - 12, WidgetScreen.lineHeight);
		
		int y2 = height;
		
		if (!Lightpilot.isP990) {
		}
		
		// Set the info widget's position and size
		if (infoWidget.visible) {
			// Starts 3 pixels below the image that paint draws 3 pixels under the country field.
			int y1 = countryField.y + countryField.height + StringUtil.getImage("/telegate.png").getHeight() + 6;
			infoWidget.setText(new TextBlock("Call 118 000 to get destinations sent to Nordroute. The price for the call can be found at http://www.118000.fr.", WidgetScreen.titleFont, width - 6));
			// Stretches to 3 pixels above the bottom of the screen.
			infoWidget.setBounds(0, y1, width, y2 - y1 - 3);
		}
	}
	
	public void onShow()
	{
		// The format list differs between person search and company search.
		Vector formats = AddressFormat.getFormats(searchMode == Destination.TYPE_PERSON);
		
		// If no format matches the saved country, the first entry is selected. If several match,
		// the last one wins.
		int currentCountry = 0;
		
		for (int i = 0; i < formats.size(); ++i) {
			AddressFormat format = (AddressFormat) formats.elementAt(i);
			if (format.code.equals(Constants.phoneCountry)) {
				currentCountry = i;
			}
		}
		
		countryField.setChoices(formats, currentCountry, (short) 501);
		title = searchMode == Destination.TYPE_PERSON ? "Privatpersoner" : "Gula Sidorna";
		// Runs the country-change handler directly so that logo, labels and commands match the
		// preselected country. Because the id is 501, it also clears SearchResultList.
		onCommand((short) 501);
		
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
			g.drawImage(StringUtil.getImage(logoPath), width - 3, 18, Graphics.TOP | Graphics.RIGHT);
		}
		
		// The image is drawn only when the search fields are hidden (capability 4).
		if (!cityField.visible) {
			int y = countryField.y + countryField.height + 3;
			g.drawImage(StringUtil.getImage("/telegate.png"), width / 2, y, Graphics.HCENTER | Graphics.TOP);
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
	public void onCommand(short id)
	{
		switch (id) {
			case 75:
			case 501: {
				// Set up and store the selected country
				AddressFormat format = (AddressFormat) countryField.getSelectedItem();
				byte searchCapabilities = format == null ? (byte) 1 : (searchMode == Destination.TYPE_PERSON ? format.personSearchType : format.companySearchType);
				
				// Settings are written only when the country actually changes, not on every show.
				if (!Constants.phoneCountry.equals(format.code)) {
					Constants.phoneCountry = format.code;
					Lightpilot.saveSettings();
				}
				
				String nameLabel = "Namn";
				String cityLabel = searchMode == Destination.TYPE_PERSON ? "Gatuadress/Postort" : "Omr\u00E5de/Ort";
				
				nameField.visible = true;
				cityField.visible = true;
				
				// Set logo, background and labels based on search capabilities
				switch (searchCapabilities) {
					case 1: {
						logoPath  = "/eniro.png";
						nameLabel += "/Telefonnummer";
						if (searchMode == Destination.TYPE_PERSON) {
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
				commands = new MenuCommand[4];
				
				if (nameField.visible) {
					commands[1] = MenuCommand.create("S\u00F6k", (short) 18, 2);
					commands[3] = MenuCommand.create("Rensa", (short) 19, 3);
					commands[2] = MenuCommand.create("Ange tfn-nummer", (short) 43, 4);
				}
				else {
					commands[1] = MenuCommand.create("Ring", (short) 24, 2);
				}
				
				if (!Lightpilot.isP990) {
				}
				
				// Hide the info widget if a search can be performed
				if (nameField.visible) {
					infoWidget.visible = false;
				}
				else {
					infoWidget.visible = true;
					layoutFields();
				}

				// The back button is hidden after case 4, or while no case has set a colour yet.
				noBackButton = logoColor == -1;
				nameField.setLabel(nameLabel);
				cityField.setLabel(cityLabel);
				
				// Only 501 clears earlier results; 75 keeps them.
				if (id == 501) {
					SearchResultList.clear();
				}

				setDirty(false);
				break;
			}
			
			case 18: {
				String country = ((AddressFormat) countryField.getSelectedItem()).code;
				
				// An empty country or city is ignored silently, while an empty name gets a message
				// below.
				if (countryField.isEmpty() || cityField.isEmpty()) {
					return;
				}
				
				String phoneNumber = nameField.getText().trim();
				String city = cityField.getText().trim();
				
				// Drops the first three characters and prefixes "0", e.g. "+46701234567" becomes
				// "0701234567".
				if (phoneNumber.startsWith("+4")) {
					phoneNumber = "0" + phoneNumber.substring(3);
				}
				
				if (phoneNumber.length() == 0) {
					Lightpilot.showInfo("Information", "Mata in ett giltigt s\u00F6knamn.", null);
					return;
				}
				
				if (!isValidCity(city)) {
					Lightpilot.showInfo("Information", "Mata in ett giltigt stadsnamn.", null);
					return;
				}
				
				// Passing this as the callback makes onResult receive the finished search.
				Lightpilot.showDevicePrompt("H\u00E4mtar data", DataRequest.searchPhone(country, phoneNumber, city, null, searchMode, this));
				break;
			}
			
			case 43: {
				Lightpilot.showWidget(nameField, (short) 43, "Ange tfn-nummer", 3, 20, "Ok", "");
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
				nameField.setText("");
				cityField.setText("");
				
				setDirty(false);
				break;
			}
			
			// Back first closes an open overlay, and pops the screen only when none is open.
			case 0: {
				if (overlay != null) {
					overlay = null;
					setDirty(false);
				}
				else {
					Lightpilot.popScreen();
				}
				break;
			}
		}
	}
	
	/**
	 * Called after a finished phone number search.
	 */
	public void onResult(int result, Object rawData)
	{
		SearchResult phoneData = (SearchResult) rawData;
		int numDests = phoneData.getCount();
		
		// Sub-results take precedence over the destination count.
		if (phoneData.subResults != null) {
			((ResultListScreen) Lightpilot.getScreen(18)).setResult(phoneData);
			Lightpilot.pushScreen(18, true);
		}
		else if (numDests == 0) {
			Lightpilot.showInfo("Information", searchMode == Destination.TYPE_PERSON ? "Ingen person hittades." : "Inga f\u00F6retag hittades.", null);
		}
		else {
			// Hand the result to the destination list screen
			((ResultListScreen) Lightpilot.getScreen(13)).setResultList((SearchResultList) phoneData);
			
			// If there's only one destination we select it directly,
			// otherwise we show the destinations screen
			if (numDests == 1) {
				DestinationScreen.showDestination(phoneData.getDestination(0), true);
			}
			else {
				Lightpilot.pushScreen(13, true);
			}
		}
	}
}
