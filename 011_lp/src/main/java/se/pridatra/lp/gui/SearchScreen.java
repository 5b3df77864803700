/*
 * Builds a search form with a profile chooser, a start field and a destination field. The chooser
 * appears only when more than one profile exists. The destination's first choices are a blank and
 * a special entry, followed by the profile's recent entries. showSearch configures the shared
 * screen 11 and shows it. onTick loads the profiles and replays event 75, which copies the chosen
 * profile's display options into the field labels and hints, and isDirty then lays out the
 * widgets. Event 18 leads to event 162, which validates the input, builds a SearchRequest and
 * starts a Connection. onCallback routes the results to picker screen 12 or 9, or straight to
 * Navigator.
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
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.DisplayOptions;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.Profile;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;
import se.pridatra.lp.widget.SwitchWidget;

public class SearchScreen extends BaseScreen implements Runnable {

	/**
	 * Set by showSearch. The value 0 selects the alternate profile loading, alternate options,
	 * title and progress text; any other value selects the regular ones.
	 */
	private int searchType = -1;

	/**
	 * Options of the selected profile for the current searchType, assigned in event 26/75; null
	 * until a Profile has been selected.
	 */
	private DisplayOptions displayOptions = null;

	private ChoiceField profileChoice = null;

	private ChoiceField fromField = null;

	private ChoiceField toField = null;

	private boolean busy2 = false;

	private LabelItem goButton = null;

	/**
	 * Argument and type are stored on the shared instance before it is shown;
	 * StatusScreen.refreshAll runs afterwards only when no profile is loaded.
	 */
	public static void showSearch(int argument, int type) {
		SearchScreen ssc = (SearchScreen)Lightpilot.getScreen(11);
		ssc.setArgument(argument);
		ssc.searchType = type;
		Lightpilot.showScreen(11, false);

		if (Profile.loaded == null)
			StatusScreen.refreshAll();
	}

	public static boolean isPersonSearchAllowed() {
		return Profile.personSearchEnabled;
	}

	public static boolean isCompanySearchAllowed() {
		return Profile.companySearch;
	}

	/**
	 * The commands registered here land in handleEvent: 0 closes a popup or the screen, and 18
	 * starts the search.
	 */
	public SearchScreen(Display display) {
		super(display, 7, 11);
		profileChoice = new ChoiceField(this, Strings.texts[0], true);
		// Stays hidden until onTick finds more than one profile.
		profileChoice.visible = false;
    addWidget(profileChoice);
    fromField = ChoiceField.create(this, Strings.texts[454], true, ChoiceField.DEFAULT_STYLE);
    toField = ChoiceField.create(this, Strings.texts[454], true, ChoiceField.DEFAULT_STYLE);
    if (fromField instanceof SwitchWidget)
      ((SwitchWidget) fromField).checked = true;
    addWidget(fromField);
    addWidget(toField);
    setCommands(Strings.texts[137], (short) 0, Strings.texts[145], (short) 18);
	}

	/**
	 * Lays the widgets out top to bottom, then sets contentHeight and scrollable; it always
	 * returns true.
	 */
	public boolean isDirty() {
		int x, y, w, h;

		w = getInnerWidth();
    
		x = 8;
    // The start field advances y by its height plus lineHeight + 7, the destination by its height
    // plus 4, and each adds one body line when it shows a hint. E.g. contentY 30, lineHeight 14,
    // screenCount 40, no hints, hidden chooser: start at 52, destination at 52 + 40 + 14 + 7 =
    // 113, content ends at 157.
    y = contentY + 8 + ListScreen.styleMetrics.lineHeight;

		w -= 2 * x;
    
    if (profileChoice.visible) {
      profileChoice.setBounds(x, y, w, ListScreen.layoutVersion);
      y += ListScreen.layoutVersion + ListScreen.styleMetrics.lineHeight + 4 + 3;
    }

		fromField.setBounds(x, y, w, ListScreen.screenCount);
    y += ListScreen.screenCount + ListScreen.styleMetrics.lineHeight + 4 + 3;
    if (fromField.hint != null)
      y += ListScreen.bodyStyle.lineHeight;

		toField.setBounds(x, y, w, ListScreen.screenCount);
		y += ListScreen.screenCount + 4;
    if (toField.hint != null)
      y += ListScreen.bodyStyle.lineHeight;
    
    if (goButton != null) {
      // Keep the button near the bottom, but never above the destination field
      int gy = Math.max(screenHeight - ListScreen.gapWidth - 40 - bottomInset, toField.top + toField.height + (toField.hint == null ? 0 : ListScreen.bodyStyle.lineHeight) + 8);
      w = getInnerWidth() / 3;
      h = goButton.getPreferredWidth(w);
      x = (getInnerWidth() - h) / 2;
      y = gy + ListScreen.gapWidth + 8;
      goButton.setBounds(x, gy, h, ListScreen.gapWidth);
    }
    
    contentHeight = y;
    // Scrolling is enabled only when the content runs past the visible height above bottomInset.
    scrollable = y > screenHeight - bottomInset;
    
    return true;
	}

	/**
	 * fillRecentList first runs with the previous selection, and event 75 refills it after the
	 * profile is updated. Among the profiles, the last one whose name equals
	 * Settings.selectedProfile wins, and index 0 is used when none matches.
	 */
	public void onTick(int tickCount) {
		Vector profiles;
		int selected;
		fillRecentList();
		profiles =  Profile.loadProfiles(searchType == 0);
		if (profiles != null) {
      selected = 0;
      for (int i = 0; i < profiles.size(); i++) {
        if (((Profile) profiles.elementAt(i)).name.equals(Settings.selectedProfile))
           selected = i;
      }
			// With a single profile the chooser stays hidden, so the form starts at the start
			// field.
			profileChoice.visible = profiles.size() > 1;
			profileChoice.setChoices(profiles, selected, (short) 26);
		}
		handleEvent((short) 75, null);
    // Focus goes to the start field when it is visible, otherwise to the profile chooser.
    setFocusWidget(fromField.visible ? fromField : profileChoice);
	}

  /**
   * Does nothing when no Profile is selected. Otherwise the destination choices become a blank at
   * index 0, the entry compared in events 18 and 162 at index 1, and then the profile's recent
   * entries in order, with nothing preselected (-1).
   */
  private void fillRecentList() {
		Profile profile;
		Enumeration recentEnum;
		Object sel;
		Vector recent;
    sel = profileChoice.getSelected();
		if (sel != null && sel instanceof Profile) {
			profile = (Profile)sel;
			recentEnum = profile.recentList.elements();
			recent = new Vector();
			recent.addElement("");
			recent.addElement(Strings.texts[61]);
			while (recentEnum.hasMoreElements()) {
				recent.addElement(recentEnum.nextElement());
			}
			toField.setChoices(recent, -1, (short) 1);
		}
  }

	/**
	 * With display options, the profile's title width and image replace the defaults when set; -1
	 * or null keeps the defaults. A header image, when present, is drawn bottom-aligned just above
	 * contentY.
	 */
	public void paintTitle(Graphics g, int x, int y, int w, Image icon) {
    if (displayOptions != null) {
      if (displayOptions.titleX != -1)
        x = y = displayOptions.titleX;
      w = displayOptions.titleWidth != -1 ? displayOptions.titleWidth : w;
      icon = displayOptions.titleImage != null ? displayOptions.titleImage : icon;
      super.paintTitle(g, x, y, w, icon);
      if (displayOptions.headerImage != null)
        g.drawImage(displayOptions.headerImage, 8, contentY - 4, Graphics.LEFT | Graphics.BOTTOM);
    } else {
      super.paintTitle(g, x, y, w, icon);
    }
	}

	public void paint(Graphics g) {
		int x = getInnerWidth() / 2;
		// Logo shown in place of the hidden destination field
		if (!toField.visible) {
			// The logo is placed below the profile chooser, minus scrollOffset, so it scrolls with
			// the content.
			int y = profileChoice.top + profileChoice.height + 4 - scrollOffset;
			final Image telegate = UiUtil.loadCachedImage("/telegate.png");
			g.drawImage(telegate, x, y, Graphics.HCENTER | Graphics.TOP);
		}
    // scrollStep is refreshed before super.paint draws the widgets.
    scrollStep = getScroller().getScrollStep();
		super.paint(g);
	}

	/**
	 * Null counts as wildcard-free; otherwise any '*' or '?' makes this false.
	 */
	private boolean hasNoWildcards(String text) {
		if (text == null)
			return true;
		return text.indexOf("*") == -1 && text.indexOf("?") == -1;
	}

	public void handleEvent(short id, Object source) {
		Object sel = null;
		switch (id) {
		case 0:
			// Back first dismisses an open popup. Only when none is open does it try to close, and
			// it goes back when tryClose returns false.
			if (popup != null) {
				popup = null;
				refresh(false);
			} else {
				if (!tryClose())
					Lightpilot.goBack();
			}
			break;
		case 18: {
      // Ignored while either chooser list is open. When the special destination entry is picked
      // and UiUtil.isRecentUpdate() is false, a dialog wired to this screen with code 162 is
      // shown; any other destination goes straight to event 162.
      if (!profileChoice.isExpanded() && !toField.isExpanded()) {
        if (toField.getText().equals(Strings.texts[61]) && !UiUtil.isRecentUpdate()) {
          Lightpilot.showDialog(new AlertDialog(Strings.texts[3], Strings.texts[401],
            Strings.texts[141], Strings.texts[147], this, (short) 162,
            (short) 7, (short) 7, null));
        } else {
          handleEvent((short) 162, source);
        }
      }
			} break;
		// Clears both fields and repaints; the profile choice is kept.
		case 19:
			fromField.setText("");
			toField.setText("");
			refresh(false);
			break;
		case 24:
			// dial directory assistance
			try {
				((MIDlet) Lightpilot.midlet).platformRequest("tel:118000");
			} catch (Exception e) {
				Lightpilot.logError("call", e);
			}
			break;
		// 26 is the code given to profileChoice.setChoices and repaints here; 75 comes from
		// onTick, which sets the focus itself afterwards.
		case 26:
		case 75:
      boolean altWildcard2 = false;
      altWildcard2 = searchType == 0 ? true : false;
			sel = profileChoice.getSelected();
			if (sel != null && sel instanceof Profile) {
				Profile profile = (Profile) profileChoice.getSelected();
				displayOptions = profile == null ? null : altWildcard2 ? profile.altOptions : profile.options;
				// Settings are saved only when the selection actually changes, so repeated events
				// do not rewrite them.
				if (!Settings.selectedProfile.equals(profile.name)) {
					Settings.selectedProfile = profile.name;
					Lightpilot.saveSettings();
				}
				fromField.visible = true;
				fromField.label = displayOptions.fromLabel;
				fromField.hint = displayOptions.fromHint;
				toField.visible = true;
				toField.label = displayOptions.toLabel;
				toField.hint = displayOptions.toHint;
				fillRecentList();
				toField.setFocus(0);
			}
			if (searchType == 0) {
				setTitle(Strings.texts[103]);
			} else {
				setTitle(Strings.texts[102]);
			}
			// A header image pushes the content down by its height plus 4 before isDirty lays it
			// out.
			if (displayOptions != null && displayOptions.headerImage != null)
				contentY += displayOptions.headerImage.getHeight() + 4;
			isDirty();
			if (id == 26)
				refresh(false);
			break;
		case 43:
			Lightpilot.showTextEditor(fromField, (short) 43, Strings.texts[176], ChoiceField.PICKER_STYLE, 20, Strings.texts[141], null, "");
			break;
		case 134:
			onTick(1);
			refresh(false);
			break;
		case 135:
			Lightpilot.goBack();
			break;
		case 162: {
			// dirty ends true when the destination is searchable: either it has no wildcards, or
			// it is the special entry, which becomes a '__myCurrentLocation,lat,lon' string built
			// from the current position.
			String profile = ((Profile) profileChoice.getSelected()).name;
			String startPoint = fromField.getText().trim();
			String destination = toField.getText().trim();
			boolean dirty = hasNoWildcards(destination);
			if (toField.getText().equals(Strings.texts[61])) {
				destination = "__myCurrentLocation," + Lightpilot.positioning.current.getLatitude() + "," + Lightpilot.positioning.current.getLongitude();
				dirty = true;
			}

			// A start value beginning with '+4' loses its first three characters and gains a
			// leading 0, e.g. '+45123' becomes '0123'.
			if (startPoint.startsWith("+4") && startPoint.length() >= 3) {
				startPoint = "0" + startPoint.substring(3);
			}
			// Checks run in order: an empty start first, then a wildcard destination. Only when
			// both pass is the request sent, with this screen as the connection callback.
			if (startPoint.length() == 0) {
				Lightpilot.showAlert(Strings.texts[3], Strings.texts[332], null);
			} else if (!dirty) {
				Lightpilot.showAlert(Strings.texts[3], Strings.texts[358], null);
			} else {
				Connection conn;
				SearchRequest sr = new SearchRequest(profile, startPoint, destination, searchType, displayOptions.resultLimit);
				conn = Connection.create(sr, 0, this);
				Lightpilot.showProgress(searchType == 0 ? Strings.texts[248] : Strings.texts[249], conn);
			}
		} break;
		default:
			super.handleEvent(id, source);
			break;
		}
	}

	/**
	 * With the form visible the menu offers search (18), clear (19) and, when the options allow
	 * it, 43, which opens the text editor on the start field; otherwise it offers only the call
	 * entry 24.
	 */
	public Vector collectMenuItems() {
		Vector menuItems = new Vector();
		if (fromField.visible) {
      menuItems.addElement(new MenuCommand(Strings.texts[145], (short) 18));
			menuItems.addElement(new MenuCommand(Strings.texts[146], (short) 19));
			if (displayOptions.allowAction)
				menuItems.addElement(new MenuCommand(Strings.texts[176], (short) 43));
		} else {
			menuItems.addElement(new MenuCommand(Strings.texts[161], (short) 24));
		}

		return menuItems;
	}
	
	public void run() {
	}
	
	/**
	 * Results with a target go to screen 12, shown with false when an error comes with them.
	 * Otherwise no results raise an alert chosen by lastType. One result opens Navigator directly,
	 * and several go to screen 9, again shown with false on error. Screen 9 receives the request
	 * even for a single result.
	 */
	public void onCallback(Connection connection, int code, Object source) {
		SearchRequest sr = (SearchRequest) source;
		int count = sr.getCount();
			// Don't overwrite the lastType if we got no results.
			if (count > 0 && sr.getResult(0).type != sr.lastType)
				sr.lastType = sr.getResult(0).type;
		if (sr.target != null) {
			ItemPickerScreen ipc = (ItemPickerScreen) Lightpilot.getScreen(12);
			ipc.setRequest(sr);
			if (sr.error != null) {
				Lightpilot.showAlert(Strings.texts[3], sr.error, null);
				Lightpilot.showScreen(12, false);
			} else { 
		    Lightpilot.showScreen(12, true);
			}
		} else {
			if (count == 0) {
				Lightpilot.showAlert(Strings.texts[3], sr.lastType == 0 ? Strings.texts[357] : Strings.texts[356], null);
			} else {
				ItemPickerScreen ipc = (ItemPickerScreen) Lightpilot.getScreen(9);
				ipc.setRequest(sr, getArgument());
				if (count == 1) {
					Navigator.show(sr.getResult(0), true, 0, 0);
					if (sr.error != null)
						Lightpilot.showAlert(Strings.texts[3], sr.error, null);
				} else {
					if (sr.error != null) {
						Lightpilot.showAlert(Strings.texts[3], sr.error, null);
						Lightpilot.showScreen(9, false);
					} else { 
						Lightpilot.showScreen(9, true);
					}
				}
			}
		}
	}
	
	/**
	 * Copies only the place's phone numbers into the start field.
	 */
	public void applyResult(Place place) {
		fromField.setText(place.phoneNumbers);
	}

	/**
	 * The selected profile's name, or null before any choice exists.
	 */
	public String getTitle() {
		Object sel;
		sel = profileChoice.getSelected();
		return sel == null ? null : ((Profile) sel).name;
	}
	
}
