/*
 * A form for searching a phone directory for a person (searchType 0) or a business, by country, a
 * name and a place. setSearchType stores the type on the shared view 15 instance before navigating
 * there, so that onShow can list countries ranked for that type. onShow then runs command 701,
 * which sets directoryType from the chosen country's rank. From directoryType it sets the logo,
 * background colour, field titles and hints, visibility, menu and button, and then calls layout.
 * Some directory types hide both text fields and show an info box and a call action instead.
 * Command 18 checks the input and sends the request, and onData routes the reply to a course list,
 * a location list or a single destination.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class DirectorySearchForm extends Page implements Runnable
{
	private int directoryType;
	private String logoPath;
	private int bgColor;
	
	private SelectBox countryField;
	private SelectBox cityField;
	private SelectBox nameField;
	private Scrollbar infoBox;
	private Button searchButton;
	
	private int searchType; // 0 = search person, otherwise search business
	private boolean pending;
	
	/**
	 * View 15 must be this form; setting the type before navigating makes it available to onShow.
	 */
	public static void setSearchType(int type)
	{
		DirectorySearchForm form = ((DirectorySearchForm)Lightpilot.getView(15));
		form.searchType = type;
		Lightpilot.navigateTo(15, false);
	}
	
	public DirectorySearchForm(MainCanvas canvas)
	{
		super(canvas, 7, 15);
		
		directoryType = -1;
		logoPath = null;
		bgColor = -1;
		
		searchType = -1;
		pending = false;
		
		// Command 701 later sets visible to true only when there is no background colour.
		visible = false;
		
		countryField = new SelectBox(this, "Land", true);
		addItem(countryField);
		
		nameField = SelectBox.create(this, "Namn", true, SelectBox.CAPS_WORD);
		// Both titles are replaced by command 701, so the label passed here is not shown once the
		// page has been set up.
		cityField = SelectBox.create(this, "Namn", true, SelectBox.CAPS_WORD);
		
		if (nameField instanceof TextInputWidget)
			((TextInputWidget)nameField).autoCapitalize = true;
		
		cityField.setItems(Settings.history, -1, (short) 1);
		
		addItem(nameField);
		addItem(cityField);
		
		infoBox = new Scrollbar(this);
		infoBox.visible = false;
		addItem(infoBox);
		
		if (!Lightpilot.touchMode)
		{
			searchButton = new Button(this, "Sök", (short) 18);
			addItem(searchButton);
		}
	}
	
	public void layout()
	{
		int y = 26 + ListScreen.scrollMetrics.lineHeight + 3 + 0;

		if (directoryType == 5)
		{
			Image image = NavigationUtils.loadImage(logoPath);
			if (image != null)
				y += image.getHeight();
		}
		else if (directoryType == 7)
		{
			Image image = NavigationUtils.loadImage(logoPath);
			if (image != null)
			{
				y += image.getHeight();
				// logo and field title fit on one line
				int logoBottom = image.getWidth() + ListScreen.scrollMetrics.measureWidth(countryField.visible ? countryField.title : nameField.title) + 12;
				// The sum is a width, not a position: if the logo, the field title and 12 pixels
				// of margin fit across the page, the title moves up one line to sit beside the
				// right-aligned logo. With width 240, a 100-pixel logo and a 60-pixel title, 172 <
				// 240, so y moves up.
				if (logoBottom < width)
					y -= ListScreen.scrollMetrics.lineHeight;
			}
		}
		else
			y = 26 + Math.max(ListScreen.scrollMetrics.lineHeight, 17) + 3 + 0;		
		
		if (countryField.visible)
		{
			countryField.setBounds(6, y, width - 12, ListScreen.spacing);
			y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2 + 0;
		}
		
		nameField.setBounds(6, y, width - 12, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2 + 0;
		
		if (nameField.hint != null)
			y += ListScreen.selectedStyle.lineHeight;

		cityField.setBounds(6, y, width - 12, ListScreen.spacing);
		
		int offset = this.height;
										
		if (!Lightpilot.touchMode)
		{
			int buttonWidth = width / 3;
	
			if (ListScreen.titleStyle.measureWidth(searchButton.label) + 6 > width / 3)
				buttonWidth = width / 2;
		
			// The button is anchored 30 pixels above the bottom edge, but is pushed down below the
			// city field and a hint line when the fields reach lower.
			offset = Math.max(this.height - ListScreen.spacing - 30, cityField.posY + cityField.height + ListScreen.selectedStyle.lineHeight + 6);
			scrolling = offset + ListScreen.spacing + 3 > height;
				
			searchButton.setBounds((width - buttonWidth) / 2, offset, buttonWidth, ListScreen.spacing);
		}
		
		if (infoBox.visible)
		{
			// The info box starts below the image that paint draws under the country field and
			// runs down to 3 pixels above the button offset. In touch mode that offset is the page
			// height.
			int pos = countryField.posY + countryField.height + NavigationUtils.loadImage("/telegate.png").getHeight() + 6;
			// The text wraps to the page width minus the scrollbar and margins.
			infoBox.setContent(new TextBlock("Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.118000.fr", ListScreen.scrollMetrics, width - 3 - ListScreen.scrollBarWidth - 2), false);
			infoBox.setBounds(0, pos, width, offset - pos - 3);
		}
	}
	
	public void onShow()
	{
		int selected = 0;
		String country_code = Settings.locale;
		Vector items = Country.getByRank(searchType == 0);

		for (int i = 0; i < items.size(); i++)
		{
			// The last match wins; if no country matches Settings.locale, index 0 stays selected.
			if (((Country)items.elementAt(i)).code.equals(country_code))
				selected = i;
		}
		
		countryField.setItems(items, selected, (short) 701);
		title = searchType == 0 ? "Sök person" : "Sök företag";
		// Applying the country before focusing ensures that nameField.visible already reflects the
		// new directory type.
		onCode((short) 701);
		
		focusItem(nameField.visible ? nameField : countryField);
	}

	public void paint(Graphics g)
	{
		if (bgColor != -1)
		{
			// A colour of -1 means the area below the top 26 pixels is not filled.
			g.setColor(bgColor);
			g.fillRect(0, 26, width, height - 26);
		}
		
		if (logoPath != null)
		{
			Image image = NavigationUtils.loadImage(logoPath);
			if (image != null)
			{
				if (directoryType == 5)
					g.drawImage(image, width / 2, 29 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
				else
					g.drawImage(image, width - 3, 29 - scrollOffset, Graphics.RIGHT | Graphics.TOP);
			}
		}
		
		// A hidden city field means a call-only type, so the image is drawn in the space the
		// fields would use.
		if (!cityField.visible)
		{
			int y = countryField.posY + countryField.height + 3 - scrollOffset;
			Image image = NavigationUtils.loadImage("/telegate.png");
			g.drawImage(image, width / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		
		super.paint(g);
	}
	
	private boolean hasNoWildcards(String text)
	{
		// A null text counts as free of wildcards; "Sto*" or "Sto?" gives false.
		if (text != null)
			return text.indexOf("*") == -1 && text.indexOf("?") == -1;
			
		return true;
	}
	
	public void onCode(short code)
	{
		switch (code)
		{
			case 0:
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else if (!isClosable())
					Lightpilot.popHistory();
				break;
			case 19:
				nameField.setValue("");
				cityField.setValue("");
				updateDisplay(false);			
				break;
			case 22:
				if (overlay == null && getFocusedItem() == cityField && cityField.getItemCount() > 1)
					dispatchKey(5, false);
				else
					dispatchKey(8, false);
				break;
			case 18:
			{
				String countryCode = ((Country)countryField.getValue()).code;
				// The search runs only when neither field had a pending selection to commit.
				if (!countryField.commitSelection() && !cityField.commitSelection())
				{
					String name = nameField.getText().trim();
					String city = cityField.getText().trim();
					
					// international prefix +4x is replaced by a domestic leading zero
					if (name.startsWith("+4") && name.length() >= 3)
						name = "0" + name.substring(3);
					
					if (name.length() == 0)
						Lightpilot.showMessage("Information", "Ange ett giltigt söknamn.", null);
					else if (hasNoWildcards(city))
						Lightpilot.showRequest("Hämtar data", ServerRequest.createYwpRequest(countryCode, name, city, null, searchType, directoryType, this));
					else
						Lightpilot.showMessage("Information", "Ange ett giltigt stadsnamn.", null);
					
				}
				break;
			}

			case 24:
				try
				{
					((MIDlet)Lightpilot.instance).platformRequest("tel:118000");
				}
				catch (Exception e) {
					Lightpilot.logError("call", e);
				}
				break;

			case 43:
				// The number typed here goes into nameField and is limited to 20 characters.
				Lightpilot.showTextInput(nameField, (short) 43, "Ange tfn-nummer", SelectBox.PHONE_NUMBER, 20, "Ok", null, "");
				break;
			case 75:
			case 701:
			{
				boolean serchTypePerson = searchType == 0;
				Country country = (Country)countryField.getValue();
				// A null country falls back to type 1; otherwise the person or business rank of
				// the country gives the type.
				directoryType = country == null ? 1 : serchTypePerson ? (int)country.rankHigh : (int)country.rankLow;

				if (country != null && !Settings.locale.equals(country.code))
				{
					Settings.locale = country.code;
					Lightpilot.saveSettings();
				}
				
				String nameLabel = "Namn";
				String streetLabel = "Gatuadress/Stad";
				// Visibility and hints are reset before the switch so that nothing carries over
				// from the previous type; types not listed keep these defaults.
				nameField.visible = true;
				cityField.visible = true;
				
				bgColor = Country.getColor(directoryType, searchType);
				nameField.hint = null;
				cityField.hint = null;
	            
	            switch (directoryType)
		          {
		            case 1: // Eniro
		              logoPath = "/eniro.png";
		              nameLabel += "/Telefonnummer";
		              nameField.hint = null;
		              cityField.hint = null;
		              break;

		            case 2: // Thomson
		              logoPath = "/thomson.png";
		              break;

		            case 3: // Fonecta
		              logoPath = "/fonecta.png";
		              break;

		            case 4: // Telegate, call only
		              logoPath = null;
		              nameField.visible = false;
		              cityField.visible = false;                
		              break;

		            case 5: // Telgids
		            	streetLabel = "Waar";
		            	nameLabel = serchTypePerson ? "Wie" : "Wat";              
		                logoPath = serchTypePerson ? "/telgids_wp.png" : "/telgids_yp.png";		              
		                break;
	
		            case 6:
		              logoPath = null;
		              nameField.visible = true;
		              cityField.visible = true;
		              break;
	
		            case 7: // Herold
		              logoPath = "/herold.png";
		              streetLabel = "Wo";
		              nameLabel = "Wer, Was";
		              nameField.hint = "z.B. " + (serchTypePerson ? "Müller Max oder 016064341" : "HEROLD oder Tischlerei");
		              cityField.hint = "z.B. Graz, Tirol oder 1230";
		              break;
	
		            case 8: // Pages Jaunes
		              logoPath = "/pages-jaunes.png";
		              streetLabel = "Où";
		              nameLabel = "Qui";              
		              nameField.hint = serchTypePerson ? "" : "ex: Hôtel de la Poste, Dupont";
		              cityField.hint = "ex: Paris, 37100";
		              break;
		          }
				
				// The menu is rebuilt on each change: "Ange tfn-nummer" appears when the name
				// field is shown (except for type 5), and "Ring" when it is hidden.
				menuItems = new ActionCommand[4];
				menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
				
				if (nameField.visible)
				{
					if (directoryType != 5)
						menuItems[2] = ActionCommand.create("Ange tfn-nummer", (short) 43, 4);
				}
				else
					menuItems[1] = ActionCommand.create("Ring", (short) 24, 2);
				
				if (!Lightpilot.touchMode)
				{
					// The single button switches between search (18) and call (24) to match
					// whether the fields are shown.
					if (nameField.visible)
					{
						searchButton.setLabel("Sök");
						searchButton.setAction((short) 18);
					}
					else
					{
						searchButton.setLabel("Ring");
						searchButton.setAction((short) 24);						
					}
				}
			
				// The info box is shown exactly when the name field is hidden.
				if (nameField.visible)
					infoBox.visible = false;
				else
					infoBox.visible = true;
					
				nameField.title = nameLabel;
				cityField.title = streetLabel;
				// layout runs after the titles and visibility are set, because it measures the
				// titles and skips hidden widgets.
				layout();
				visible = bgColor == -1;

				// Only command 701 refreshes the midlet's commands; command 75 skips that step.
				if (code == 701)
					midlet.refreshCommands();
				
				updateDisplay(false);
				break;
			}
		}
	}
	
	public void run()
	{
	}
	
	public void onData(int requestId, Object object)
	{
		RouteLocation poi = (RouteLocation)object;
		int count = poi.size();
		
		// A reply with entries goes to the course list in view 16; an empty reply shows a message
		// chosen by its type; otherwise the reply is treated as a PoiGroup for the list in view
		// 10.
		if (poi.entries != null)
		{
			((ResultListScreen)Lightpilot.getView(16)).showCourseList(poi);
			Lightpilot.navigateTo(16, true);
		}
		else if (count == 0)
		{
			Lightpilot.showMessage("Information", poi.type == 0 ? "Ingen person hittades." : "Inga företag hittades.", null);
		}
		else
		{
			((ResultListScreen)Lightpilot.getView(10)).showLocationList((PoiGroup)poi);
			
			// The list is filled even for a single hit, which then opens directly; with several
			// hits, any reference text is shown after navigating.
			if (count == 1)
				DestinationScreen.showDestination(poi.getItem(0), true);
			else
			{
				Lightpilot.navigateTo(10, true);
				
				if (poi.reference != null)
					Lightpilot.showMessage("Information", poi.reference, null);
			}
		}
	}
	
	public void onLookupResult(RouteItem object)
	{
		// The lookup result's comment replaces the name text.
		nameField.setValue(object.comment);
	}
}
