/*
 * Offers a directory lookup for persons or companies. setKind stores the kind before the screen is
 * shown, and refresh lists the countries for that kind and selects the stored one. Command 701 or
 * 75 derives a provider index from the selected country and reconfigures labels, hints, logo,
 * background colour, menu and button for that provider; provider 4 hides both text fields and
 * shows a call option with an info box instead. Command 18 checks the input and starts a remote
 * directory search with this screen as callback, and handleResult sends the outcome to a route
 * result screen, the POI view or the result list.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.util.ColorUtil;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.RouteResult;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.DetailsWidget;
import se.pridatra.lp.widget.TextInput;

public class DirectorySearchScreen extends BaseScreen implements Runnable {
	

	private Button finderButton;
	
	private int kind = -1;
	private int providerIndex = -1;
	private String logoPath = null;
	private int highlightColor = -1;

	private ChoiceBox countryField = null;
	private ChoiceBox nameField = null;
	private ChoiceBox cityField = null;
	
	private DetailsWidget infoBox = null;
	
	private boolean busy = false;

	/**
	 * Sets the kind on the screen registered as 15 and shows it; kind 0 means person search and
	 * any other value company search, as refresh, command 701/75 and handleResult test.
	 */
	public static void setKind(int kind) {
		((DirectorySearchScreen) Lightpilot.getScreen(15)).kind = kind;
		Lightpilot.showScreen(15, false);
	}
	
	public DirectorySearchScreen(Display display) {
		super(display, 7, 15);
		paintDefaultBackground = false;

		countryField = new ChoiceBox(this, "Land", true);
		addWidget(countryField);
		countryField.visible = false;
		
		nameField = ChoiceBox.createTextField(this, "Name", true, ChoiceBox.INPUT_ANY);
		// Both text fields start labelled "Name"; the real labels are assigned at the end of
		// command 701/75.
		cityField = ChoiceBox.createTextField(this, "Name", true, ChoiceBox.INPUT_ANY);
		// capitalize exists only on TextInput, so it is set only when createTextField returned
		// one.
		if(nameField instanceof TextInput == true)
			((TextInput) nameField).capitalize = true;
		cityField.setItems(Config.cityHistory, -1, (short) 1);
		addWidget(nameField);
		addWidget(cityField);
		
		infoBox = new DetailsWidget(this);
		infoBox.visible = false;
		addWidget(infoBox);
		
		if (!Lightpilot.keypadOnly) {
			finderButton = new Button(this, "Finden", (short) 18);
			addWidget(finderButton);
		}
	}
	
	
	public void layoutFields() {
		int y = 29 + Fonts.normal.height;
		if (logoPath != null) {
			// y starts below the title area; a loadable logo moves the first field down by its
			// height, either beside the first label or above the fields.
			Image img = StringUtil.loadImage(logoPath);
			if (img != null) {
				ChoiceBox first = countryField.visible == true ? countryField : nameField;
				int wd = img.getWidth();
				int ht = img.getHeight();
				int textWidth = Fonts.normal.stringWidth(first.label);
				// logo beside the first label when it fits, otherwise above the fields
				if (wd + textWidth + 12 <= width && providerIndex != 5)
					y = 26 + Math.max(Fonts.normal.height, ht + 3) + 3;
				else
					y = 29 + Fonts.normal.height + ht;
			}
		}
        
		if (countryField.visible == true) {
			countryField.setBounds(6, y, width - 12, Fonts.fieldHeight);
			y += Fonts.fieldHeight + Fonts.normal.height + 2;
		}
		
		nameField.setBounds(6, y, width - 12, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.normal.height + 2;
		if (nameField.hint != null)
			y += Fonts.small.height;
		cityField.setBounds(6, y, width - 12, Fonts.fieldHeight);
		
		// In keypad-only mode there is no button, so buttonY stays at height and the info box
		// reaches the bottom.
		int buttonY = height;
		if (!Lightpilot.keypadOnly) {
			int bw = (Fonts.button.stringWidth(finderButton.label) + 6) > (width / 3) ? (width / 2) : (width / 3);
			// The button goes 30 pixels above the bottom or just under the city field plus one
			// small text line, whichever is lower.
			buttonY = Math.max(height - Fonts.buttonHeight - 30, cityField.y + cityField.height + Fonts.small.height + 6);
			scrollable = buttonY + Fonts.buttonHeight + 3 > height; 
			finderButton.setBounds((width - bw) / 2, buttonY, bw, Fonts.buttonHeight);
		}

		if (infoBox.visible == true) {
            // The info box starts below the country field and the telegate image that
            // paintBackground draws there, and fills the space up to the button.
            int h = countryField.y + countryField.height + StringUtil.loadImage("/telegate.png").getHeight() + 6;    
			String info = "Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.118000.fr";
			// The wrap width leaves room for the scrollbar and margins.
			TextLayout desc =  new TextLayout(info, Fonts.normal, width - 3 - Fonts.scrollbarWidth - 2);
			infoBox.setContent(desc, false);
			infoBox.setBounds(0, h, width, buttonY - h - 3);
		}
	}

	public void refresh() {
		Vector countries = ColorUtil.getCountries(kind == 0);
		// Without a match index 0 is used; the loop has no break, so the last matching country
		// wins.
		int countryIndex = 0;
		for(int i = 0; i < countries.size(); i++) {
			ColorUtil country = (ColorUtil)countries.elementAt(i);
			if(country.code.equals(Config.directoryCountry))
				countryIndex = i;
		}
		countryField.setItems(countries, countryIndex, (short)701);
		caption = kind == 0 ? "Person suchen" : "Firma suchen";
		// Runs the provider setup directly, which also calls owner.update and layoutFields, before
		// the second layout and the focus change.
		handleCommand((short)701);
		layoutFields();
		setFocus(nameField.visible == true ? nameField : countryField);
	}
	
	public void paintBackground(Graphics g) {
		// -1 means no provider colour; in that case command 701/75 leaves paintDefaultBackground
		// on.
		if (highlightColor != -1) {
			g.setColor(highlightColor);
			g.fillRect(0, 26, width, height - 26);
		}
		
		if (logoPath != null) {
			Image img = StringUtil.loadImage(logoPath);
			if (img != null) {
				// The provider 5 logo is centred, matching layoutFields, which never places it
				// beside the label.
				if(providerIndex == 5) {
					g.drawImage(img, width / 2, 29 - scrollY, Graphics.TOP | Graphics.HCENTER);					
				} else {
					g.drawImage(img, width - 3, 29 - scrollY, Graphics.TOP | Graphics.RIGHT);
				}
			} 
		}
		
		// cityField is hidden only for provider 4, where the image sits under the country field
		// above the info box.
		if(cityField.visible == false) {
			int y = (countryField.y + countryField.height + 3) - scrollY;
			g.drawImage(StringUtil.loadImage("/telegate.png"), width / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		super.paintBackground(g);
	}

	/**
	 * Returns false when the text contains '*' or '?'; null and empty text count as having no
	 * wildcards.
	 */
	private boolean hasNoWildcards(String text) {
		if(text != null) {
			if(text.indexOf("*") != -1 || text.indexOf("?") != -1)
				return false;
		}
		return true;
	}
	
	public void handleCommand(short id) {
		switch(id) {
			case 18:
				String country = ((ColorUtil)countryField.getSelectedItem()).code;
				if(countryField.isPopupOpen() == false && cityField.isPopupOpen() == false) {
					String title = nameField.getText().trim();
					String city = cityField.getText().trim();
					// A leading "+4" is replaced with "0" after dropping the first three
					// characters, e.g. "+46812345" becomes "0812345".
					if(title.startsWith("+4") && title.length() >= 3)
						title = "0" + title.substring(3);
					// Only the name is required; the city may be empty but must not contain
					// wildcards.
					if(title.length() == 0)
						Lightpilot.showMessage("Information", "Geben Sie bitte eine gültige Handelsmarke ein.", null);
					else if(!hasNoWildcards(city))
						Lightpilot.showMessage("Information", "Geben Sie bitte einen gültigen Stadtnamen ein.", null);
					else {
						// The reply comes back to handleResult as a RouteResult.
						Lightpilot.startRequest("Daten laden", RemoteRequest.searchDirectory(country, title, city, null, kind, providerIndex, this));					
					}
				} 
				break;
			case 19:
				nameField.setText("");
				cityField.setText("");
				invalidate(false);
				break;
			case 0:
				if(openMenu != null) {
					openMenu = null;
					invalidate(false);
				} else {
					if (handleBack() == false) 
						Lightpilot.goBack();
				}
				
				break;
			case 43:
				// Opens a phone-number input bound to nameField that reports back with command 43.
				Lightpilot.showTextInput(nameField, (short)43, "Telefonnr. Eingeben", ChoiceBox.INPUT_PHONE, 20, "Ok", null, "");
				break;
			case 22:
				// With the city field focused and more than one history entry, game action 5 is
				// sent, otherwise 8.
				if(openMenu == null && getFocusedWidget() == cityField && cityField.getItemCount() > 1) {
					handleGameAction(5, false);
				} else {
					handleGameAction(8, false);
				}
				break;
			case 24:
				// platformRequest can throw when the request cannot be handled; failures are only
				// logged.
				try {
					((MIDlet) Lightpilot.midlet).platformRequest("tel:118000");
				} catch (Exception e) {
					Lightpilot.logError("call", e);
				}
				break;
			
			case 701:
			case 75: {
				boolean isPerson = (kind == 0);
				ColorUtil color = (ColorUtil)countryField.getSelectedItem();
				// Without a selected country provider 1 is used; the country code is stored and
				// saved only when it changed.
				if(color == null)
					providerIndex = 1;
				else 
					providerIndex = isPerson == true ? color.personProvider : color.companyProvider;
				if(Config.directoryCountry.equals(color.code) == false) {
					Config.directoryCountry = color.code;
					Lightpilot.saveSettings();
				}
				
				// These defaults are reset on every call, and each provider case below overrides
				// labels, hints, logo or visibility.
				String title = "Name";
				String city = "Adresse/Stadt";
				nameField.visible = true;
				cityField.visible = true;
				nameField.hint = null;
				cityField.hint = null;
				highlightColor = ColorUtil.getProviderColor(providerIndex, kind);
				// Provider 4 hides both text fields; an index without a case keeps the defaults
				// and the logoPath from the previous setup.
				switch(providerIndex) {
					case 1: logoPath = "/eniro.png"; title += "/Telefonnummer"; nameField.hint = null; cityField.hint = null; break;
					case 2: logoPath = "/thomson.png"; break;
					case 3: logoPath = "/fonecta.png"; break;
					case 4: logoPath = null; nameField.visible = false; cityField.visible = false; break;
					case 5: logoPath = isPerson == true ? "/telgids_wp.png" : "/telgids_yp.png"; city = "Waar"; title = isPerson == true ? "Wie" : "Wat"; break;
					case 6: logoPath = null; nameField.visible = true; cityField.visible = true; break;
					case 7: logoPath = "/herold.png"; city = "Wo"; title = "Wer, Was"; nameField.hint = isPerson == true ? "z.B. Müller Max oder 016064341" : "z.B. HEROLD oder Tischlerei"; cityField.hint = "z.B. Graz, Tirol oder 1230"; break;
					case 8: logoPath = "/pages-jaunes.png"; city = "Où"; title = isPerson == true ? "Nom" : "Quoi, Qui"; nameField.hint = isPerson == true ? "Jean Dupont, Dupont" : "ex: Resto, hôtel 3 étoiles"; cityField.hint = "ex: Ville, CP, adresse"; break;
					case 9: logoPath = isPerson == true ? "/telefonABC.png" : "/firmenABC.png"; city = "Wo"; title = "Wer, Was"; nameField.hint = isPerson == true ? "z.B. Müller Max oder 016064341" : "z.B. Firmen ABC oder Tischlerei"; cityField.hint = "z.B. Graz, Tirol oder 1230"; break;
				}
				
				// The menu is rebuilt each time: slot 0 always selects, slot 2 offers phone entry
				// when the fields are visible and the provider is not 5, and slot 1 offers a call
				// when they are hidden.
				menuItems = new MenuItem[4];
				menuItems[0] = MenuItem.create("Wählen", (short) 22, 1);
				if (nameField.visible == true) { 
					if (providerIndex != 5)
						menuItems[2] = MenuItem.create("Telefonnr. Eingeben", (short) 43, 4);
				} else
					menuItems[1] = MenuItem.create("Anrufen", (short) 24, 2);
				
				if (!Lightpilot.keypadOnly) {
					if (nameField.visible == true) { 
						finderButton.setLabel("Finden");
						finderButton.setCommand((short) 18);
					} else {
						finderButton.setLabel("Anrufen");
						finderButton.setCommand((short) 24);
					}
				}
				
				// The info box is shown exactly when the name field is hidden, that is for
				// provider 4.
				if (nameField.visible == true) {
					infoBox.visible = false;
				} else {
					infoBox.visible = true;
				}
				
				nameField.label = title;
				cityField.label = city;
				layoutFields();
				// Default background painting is switched off whenever paintBackground fills the
				// area with a provider colour.
				paintDefaultBackground = highlightColor == -1;
				if(id == 701)
					owner.update();
				invalidate(false);
				} break;
		
		}
	}

	public void run() {
	}

	public void handleResult(int id, Object element) {
		RouteResult route = (RouteResult)element;
		int n = route.getCount();
		// A result with details goes to route screen 16 before the count is looked at.
		if (route.details != null) {
			((ResultListScreen) Lightpilot.getScreen(16)).showRouteResult(route);
			Lightpilot.showScreen(16, true);
		}
		else if (n == 0) {
			String text = DirectorySearchScreen.this.kind == 0 ? "Person" : "Firma";
			Lightpilot.showMessage("Information", text + " nicht gefunden.", null);
		}
		else {
			// Any other non-empty result is treated as a PoiList and loaded into the result list,
			// even when only one POI is then shown.
			PoiList poiResults = (PoiList)route;
			((ResultListScreen) Lightpilot.getScreen(10)).showResultSet(poiResults);
			if (n == 1) {
				RouteItemScreen.showPoi(poiResults.getItem(0), true);
			}
			else {
				Lightpilot.showScreen(10, true);
				// A server message is shown only together with the multi-result list.
				if(poiResults.message != null)
					Lightpilot.showMessage("Information", poiResults.message, null);
			}
		}
	}

	public void handleEvent(Favourite element) {
		// Only the favourite's name is copied; the city field keeps its text.
		nameField.setText(element.name);
	}
}
