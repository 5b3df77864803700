/*
 * Runs a person or business directory search form whose look and fields depend on the selected
 * country's provider. setSearchKind stores the kind (0 for person) on the view-15 instance and
 * navigates there; onShow fills the country list, runs onCode(701) to set labels, hints, logo,
 * colour and menus, and lays out. providerId, logoPath, backgroundColor and the info text's
 * visibility are written in onCode and read by layout and paint. With provider 4 the text fields
 * are hidden and the page offers an info text and a call action instead of a search. Replies reach
 * onData, which routes to the course list (view 16), the result list (view 10) or a single
 * destination.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.TextInputWidget;

public class DirectorySearch extends Page implements Runnable {

	/**
	 * Stays -1 until setSearchKind; 0 means person search and any other value means business
	 * search.
	 */
	private int searchKind = -1;
	/**
	 * Set in onCode from the selected country's rankHigh or rankLow; it selects the logo, colour,
	 * labels and which fields show.
	 */
	private int providerId = -1;
	private String logoPath = null;
	private int backgroundColor = -1;
	private SelectBox countryField = null;
	private SelectBox nameField = null;
	private SelectBox cityField = null;
	private Scrollbar infoText = null;
	private boolean ready = false;
	private Button searchButton;

	public static void setSearchKind(int kind) {
		((DirectorySearch) Lightpilot.getView(15)).searchKind = kind;
		Lightpilot.navigateTo(15, false);
	}

	public DirectorySearch(MainCanvas parent) {
		super(parent, 7, 15);
		// The page starts hidden; onCode sets visible only once backgroundColor is known.
		this.visible = false;

		countryField = new SelectBox(this, "Land", true);
		addItem(countryField);

		nameField = SelectBox.create(this, "Namn", true, SelectBox.CAPS_WORD);
		// Both fields start with the same title; onCode replaces them with searchLabel and
		// cityLabel.
		cityField = SelectBox.create(this, "Namn", true, SelectBox.CAPS_WORD);

		if (nameField instanceof TextInputWidget) {
			((TextInputWidget) nameField).autoCapitalize = true;
		}
		cityField.setItems(Settings.history, -1, (short) 1);

		addItem(nameField);
		addItem(cityField);

		infoText = new Scrollbar(this);
		infoText.visible = false;
		addItem(infoText);

		if (!Lightpilot.touchMode) {
			searchButton = new Button(this, "Sök", (short) 18);
			addItem(searchButton);
		}

	}

	public void layout() {
		// Default top used when there is no logo or it fails to load.
		int y = 26 + 3 + ListScreen.scrollMetrics.lineHeight + 0;

		if (logoPath != null) {
			Image logo = NavigationUtils.loadImage(logoPath);
			if (logo != null) {
				// Measure the label of whichever of the two fields is first on screen.
				SelectBox cf = countryField.visible ? countryField : nameField;
				int min = ListScreen.scrollMetrics.measureWidth(cf.title);
				int logoHeight = logo.getHeight();
				int logoWidth = logo.getWidth();
				// The logo sits beside the label only if logo width + label width + 12 px of
				// margins fits, e.g. 100 + 40 + 12 = 152 <= 240. Country 5 is drawn centred in
				// paint, so it is always stacked above the fields instead.
				if (logoWidth + min + 12 <= width && providerId != 5) {
					y = 26 + Math.max(ListScreen.scrollMetrics.lineHeight, logoHeight + 3) + 3 + 0;
				} else {
					y = 26 + 3 + ListScreen.scrollMetrics.lineHeight + logoHeight;
				}
			}
		}

		if (countryField.visible) {
			countryField.setBounds(6, y, width - 12, ListScreen.spacing);
			y += ListScreen.spacing + (ListScreen.scrollMetrics.lineHeight + 2) + 0;
		}
		nameField.setBounds(6, y, width - 12, ListScreen.spacing);
		y += ListScreen.spacing + (ListScreen.scrollMetrics.lineHeight + 2) + 0;
		// A field with a hint needs one more line below it for the hint text.
		if (nameField.hint != null) {
			y += ListScreen.selectedStyle.lineHeight;
		}

		cityField.setBounds(6, y, width - 12, ListScreen.spacing);
		y += ListScreen.spacing + 2;
		if (cityField.hint != null) {
			y += ListScreen.selectedStyle.lineHeight;
		}

		int bottomLimit = height;
		if (!Lightpilot.touchMode) {
			int buttonWidth = (ListScreen.titleStyle.measureWidth(searchButton.label) + 6 > width / 3) ? width / 2
					: (width / 3);
			// The button sits lineHeight + 30 px above the bottom, but is pushed lower so it
			// clears the city field, its hint line and 6 px.
			bottomLimit = Math.max(height - ListScreen.lineHeight - 30, cityField.posY + cityField.height + ListScreen.selectedStyle.lineHeight + 6);
			// y moves below the button so contentHeight covers it; in touch mode it stays at the
			// city field's bottom.
			y = bottomLimit + ListScreen.lineHeight + 3;
			searchButton.setBounds((width - buttonWidth) / 2, bottomLimit, buttonWidth, ListScreen.lineHeight);
		}

		this.contentHeight = y;
		this.scrolling = (contentHeight > height);

		if (infoText.visible) {
			// The text starts below the country field and the image paint draws there, plus 6 px.
			int textY = countryField.posY + countryField.height + NavigationUtils.loadImage("/telegate.png").getHeight() + 6;

			infoText.setContent(new TextBlock("Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.118000.fr", ListScreen.scrollMetrics, width - 3 - ListScreen.scrollBarWidth - 2), false);
			// The text area stretches down to 3 px above bottomLimit, which is the screen height
			// in touch mode.
			infoText.setBounds(0, textY, width, bottomLimit - textY - 3);
		}
	}

	public void onShow() {
		// The country list depends on whether this is a person search.
		Vector providers = Country.getByRank(searchKind == 0);
		int preferredIndex = 0;
		// The last country matching Settings.locale wins; with no match, the first entry is used.
		for (int i = 0; i < providers.size(); i++) {
			if (((Country) providers.elementAt(i)).code.equals(Settings.locale)) {
				preferredIndex = i;
			}
		}
		countryField.setItems(providers, preferredIndex, (short) 701);

		title = (searchKind == 0) ? "Sök person" : "Sök företag";
		// Configure providerId, labels and menus for the preselected country before laying out and
		// focusing.
		onCode((short) 701);

		layout();

		if (nameField.visible) {
			focusItem(nameField);
		} else {
			focusItem(countryField);
		}

	}

	public void paint(Graphics g) {
		// Fill only below the 26 px header.
		if (backgroundColor != -1) {
			g.setColor(backgroundColor);
			g.fillRect(0, 26, width, height - 26);
		}
		
		if (this.logoPath != null) {
			Image logo = NavigationUtils.loadImage(logoPath);
			if (logo != null) {
				if (providerId == 5) {
					// The logo y includes -scrollOffset so it scrolls with the fields. Centring for
					// provider 5 matches the stacked placement chosen in layout.
					g.drawImage(logo, width / 2, 26 + 3 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawImage(logo, width - 6, 26 + 3 - scrollOffset, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
		// The city field is hidden only when the provider hides the text fields, so the image
		// fills the space left under the country field.
		if (!cityField.visible) {
			int y = countryField.posY + countryField.height + 3 - scrollOffset;
			g.drawImage(NavigationUtils.loadImage("/telegate.png"), width / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		super.paint(g);
	}

	private boolean hasNoWildcards(String s) {
		if (s != null) {
			return s.indexOf("*") == -1 && s.indexOf("?") == -1;
		}
		return true;
	}

	public void onCode(short action) {
		switch (action) {
			case 0:
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
				} else if (!isClosable()) {
					Lightpilot.popHistory();
				}
				break;

			case 18:
				// A pending country or city choice is committed first and ends the press without
				// searching.
				final String providerName = ((Country) countryField.getValue()).code;
				if (countryField.commitSelection() || cityField.commitSelection()) {
					return;
				}

				String name = nameField.getText().trim();
				String city = cityField.getText().trim();

				// A leading "+4x" prefix becomes "0"; e.g. "+46701234" keeps substring(3) "701234"
				// and becomes "0701234".
				if (name.startsWith("+4") && name.length() >= 3) {
					name = "0" + name.substring(3);
				}

				if (name.length() == 0) {
					Lightpilot.showMessage("Information", "Ange ett giltigt söknamn.", null);
					return;
				}
				// The city may be empty but must not contain * or ?; the name is not checked this
				// way.
				if (!hasNoWildcards(city)) {
					Lightpilot.showMessage("Information", "Ange ett giltigt stadsnamn.", null);
					return;
				}

				// searchKind and providerId travel with the request, and the reply comes back to
				// onData.
				Lightpilot.showRequest("Hämtar data", ServerRequest.createYwpRequest(providerName, name, city, null, searchKind, providerId, this));
				break;
			case 19:
				nameField.setValue("");
				cityField.setValue("");
				updateDisplay(false);
				break;
			case 24:
				// The platform is asked to dial; any failure is only logged.
				try {
					((MIDlet) Lightpilot.instance).platformRequest("tel:118000");
				} catch (Exception ce) {
					Lightpilot.logError("call", ce);
				}
				break;
			case 22:
				if (overlay == null) {
					// Same Select handling as the address form, but keyed on the focused item
					// itself rather than its index.
					if (getFocusedItem() == cityField && cityField.getItemCount() > 1) {
						dispatchKey(5, false);
					} else {
						dispatchKey(8, false);
					}
				} else {
					dispatchKey(8, false);
				}
				break;

			case 43:
				// The phone number is typed into nameField, and the input reports back with action
				// 43.
				Lightpilot.showTextInput(nameField, (short) 43, "Ange tfn-nummer", SelectBox.PHONE_NUMBER, 20, "Ok", null, "");
				break;
			case 75:
			// 75 and 701 share the same setup; only 701 also refreshes the menu commands.
			case 701:

				boolean personSearch = (searchKind == 0);
				Country provider = (Country) countryField.getValue();

				// With no country selected, provider 1 is used; otherwise rankHigh for person
				// search and rankLow for business search.
				providerId = (provider == null) ? 1 : (personSearch ? (int)provider.rankHigh : (int)provider.rankLow);
				if (provider != null && !Settings.locale.equals(provider.code)) {
					Settings.locale = provider.code;
					Lightpilot.saveSettings();
				}
				String searchLabel = personSearch ? "Vem" : "Vad";
				String cityLabel = personSearch ? "Var" : "Var";
				nameField.hint = personSearch ? "Namn, telefonnr, mobilnr." : "Företag, sökord, telefonnr.";
				// A hint of 0 or 1 characters becomes null, so layout reserves no hint line for
				// it.
				nameField.hint = nameField.hint.length() > 1 ? nameField.hint : null;
				cityField.hint = personSearch ? "Område, ort, postnr." : "Område, adress, ort, postnr.";
				cityField.hint = cityField.hint.length() > 1 ? cityField.hint : null;

				// Both fields are reset to visible before the switch, so only provider 4 hides
				// them.
				nameField.visible = true;
				cityField.visible = true;

				// A value of -1 leaves paint without a fill and, further down, makes the page
				// visible.
				backgroundColor = Country.getColor(providerId, searchKind);
				
				switch (providerId) {
					case 1:
						logoPath = "/eniro.png";
						break;
					case 2:
						logoPath = "/thomson.png";
						break;
					case 3:
						logoPath = "/fonecta.png";
						break;
					case 4:
						logoPath = null;
						nameField.visible = false;
						cityField.visible = false;
						break;
					case 5:
						logoPath = personSearch ? "/telgids_wp.png" : "/telgids_yp.png";
						break;
					case 6:
						logoPath = null;
						nameField.visible = true;
						cityField.visible = true;
						break;
					case 7:
						logoPath = "/herold.png";
						searchLabel = "Wer, Was";
						nameField.hint = personSearch ? "z.B. Müller Max oder 012345678" : "z.B. HEROLD oder Tischlerei";
						cityField.hint = "z.B. Graz, Tirol oder 1230";
						break;
					case 8:
						logoPath = "/pages-jaunes.png";
						cityLabel = "Où";
						searchLabel = personSearch ? "Nom" : "Quoi, Qui";
						nameField.hint = personSearch ? "Jean Dupont, Dupont" : "ex: Resto, hôtel 3 étoiles";
						cityField.hint = "ex: Ville, CP, adresse";
						break;
					case 9:
						logoPath = personSearch ? "/telefonABC.png" : "/firmenABC.png";
						searchLabel = "Wer, Was";
						nameField.hint = personSearch ? "z.B. Müller Max oder 012345678" : "z.B. Firmen ABC oder Tischlerei";
						cityField.hint = "z.B. Graz, Tirol oder 1230";
						break;
					default:
						break;
				}

				// The menu is rebuilt each time: slot 1 offers calling when the fields are hidden,
				// and slot 2 offers phone entry when they show and the provider is not 5.
				menuItems = new ActionCommand[4];
				menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
				if (!nameField.visible) {
					menuItems[1] = ActionCommand.create("Ring", (short) 24, 2);
				} else if (providerId != 5){
					menuItems[2] = ActionCommand.create("Ange tfn-nummer", (short) 43, 4);
				}
				if (!Lightpilot.touchMode) {
					// The button searches with action 18 or, with the fields hidden, calls with
					// action 24.
					if (nameField.visible) {
						this.searchButton.setLabel("Sök");
						this.searchButton.setAction((short) 18);
					} else {
						this.searchButton.setLabel("Ring");
						this.searchButton.setAction((short) 24);
					}
				}

				// The info text shows only when the search fields are hidden.
				if (nameField.visible) {
					infoText.visible = false;
				} else {
					infoText.visible = true;
				}

				nameField.title = searchLabel;
				cityField.title = cityLabel;

				layout();

				// visible is true only when no background colour is set.
				this.visible = (backgroundColor == -1);

				if (action == 701) {
					midlet.refreshCommands();
				}
				updateDisplay(false);
				break;
			default:
				break;
		}
	}

	public void run() {
		return;
	}

	public void onData(int id, Object response) {
		// The list path below also casts this object to PoiGroup, so the reply must be both types.
		RouteLocation result = (RouteLocation) response;

		int count = result.size();

		// A reply with entries goes to the course list; a reference message is shown and then the
		// navigation is passed false.
		if (result.entries != null) {
			((ResultListScreen) Lightpilot.getView(16)).showCourseList(result);
			if (result.reference != null) {
				Lightpilot.showMessage("Information", result.reference, null);
				Lightpilot.navigateTo(16, false);
			} else {
				Lightpilot.navigateTo(16, true);
			}
		} else if (count == 0) {
			Lightpilot.showMessage("Information", (result.type == 0) ? "Ingen person hittades." : "Inga företag hittades.", null);
		} else {
			ResultListScreen list = (ResultListScreen) Lightpilot.getView(10);
			list.showLocationList((PoiGroup) result);
			// A single hit still loads the list view before opening the destination.
			if (count == 1) {
				DestinationScreen.showDestination(result.getItem(0), true);
			} else {
				if (result.reference != null) {
					Lightpilot.showMessage("Information", result.reference, null);
					Lightpilot.navigateTo(10, false);
				} else {
					Lightpilot.navigateTo(10, true);
				}
			}
		}
	}

	public void onInput(RouteItem dest) {
		// Only the name is taken from the chosen item; the city is left as it is.
		nameField.setValue(dest.getName());
	}

}
