/*
 * Builds a picker screen with a city choice list and an OK button, fills the list from a
 * per-locale table whose first entry stands for the current GPS position, and on OK shows the
 * chosen place in the details view. The constructor builds the list once, and onFrame runs on
 * every frame to rename the first entry after the live position and to redo the layout through
 * shouldRebuild. shouldRebuild stores title2 and contentBottom, which paintItems reads to draw the
 * title and the wrapped detail text below the widgets, and to set contentHeight. Pressing OK
 * raises command 110, which handleEvent turns into a PlaceItem.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

// Screen for picking a city from a locale-dependent list and showing the chosen place.
public class CityPickerScreen extends BaseScreen {
	/**
	 * Choice list whose items are CityEntry objects; handleEvent casts the selected value back to
	 * CityEntry.
	 */
	private ChoiceBox cityList;
	private Button okButton;
	/**
	 * Title text wrapped to the inner width; shouldRebuild replaces it on every call, and it is
	 * null until the first call.
	 */
	private ItemList title2;
	/**
	 * Y coordinate just below the OK button, computed by shouldRebuild; paintItems starts the
	 * detail text here.
	 */
	private int contentBottom;	
	/**
	 * Free text painted under the button after placeholder filling; null is painted as an empty
	 * string.
	 */
	public String text;		

	public CityPickerScreen(Display2 disp) {
		super(disp, 4, 22);
		smoothScroll = true;

		cityList = new ChoiceBox(this, StringTable.strings[438], false);
		addItem(cityList);
		// Action 110 is the command that handleEvent treats as the OK action.
		okButton = new Button(this, StringTable.strings[218], (short) 110);
		addItem(okButton);

		setTitle(StringTable.strings[437]);
		selectItem(0);

		setLeftCommand(StringTable.strings[139]);

		Vector cities = new Vector();
		// Entry 0 is the current-position slot: its coordinates stay 0, 0 because case 110
		// substitutes the live GPS position, and onFrame replaces its name.
		cities.addElement(new CityEntry(this, StringTable.strings[48], 0, 0));
		// The locale code decides which cities follow entry 0; each matching branch appends its
		// own list after it.
		if (Settings.getLocaleCode().equals("en")) {
			if ("en".equals("gbr")) {
				cities.addElement(new CityEntry(this, "Birmingham", 5246700, -191700));
				cities.addElement(new CityEntry(this, "Bristol", 5145000, -258300));
				cities.addElement(new CityEntry(this, "Edinburgh", 5595000, -320000));
				cities.addElement(new CityEntry(this, "Glasgow", 5583300, -425000));
				cities.addElement(new CityEntry(this, "Leeds", 5379400, -155300));
				cities.addElement(new CityEntry(this, "Leicester", 5263300, -113300));
				cities.addElement(new CityEntry(this, "Liverpool", 5341700, -300000));
				cities.addElement(new CityEntry(this, "London", 5150800, -12600));
				cities.addElement(new CityEntry(this, "Manchester", 5350000, -221700));
				cities.addElement(new CityEntry(this, "Sheffield", 5336700, -150000));
				cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));
				cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));
				cities.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
				cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				cities.addElement(new CityEntry(this, "Paris", 4885770, 234372));
				cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));
				cities.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));
				cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));
				cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));
			} else if ("en".equals("usa")) {
				cities.addElement(new CityEntry(this, "Chicago", 4185000, -8765000));
				cities.addElement(new CityEntry(this, "Dallas", 3278300, -9680700));
				cities.addElement(new CityEntry(this, "Detroit", 4233100, -8304600));
				cities.addElement(new CityEntry(this, "Houston", 2976300, -9536300));
				cities.addElement(new CityEntry(this, "Los Angeles", 3405200, -11824400));
				cities.addElement(new CityEntry(this, "New York City", 4071400, -7400600));
				cities.addElement(new CityEntry(this, "Philadelphia", 3995200, -7516400));
				cities.addElement(new CityEntry(this, "Phoenix", 3344800, -11207400));
				cities.addElement(new CityEntry(this, "San Antonio", 2942400, -9849400));
				cities.addElement(new CityEntry(this, "San Diego", 3271500, -11715700));
			} else {
				cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));
				cities.addElement(new CityEntry(this, "Hong Kong", 2228400, 11415000));
				cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));
				cities.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
				cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				cities.addElement(new CityEntry(this, "Paris", 4885770, 234372));
				cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));
				cities.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));
				cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));
				cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));
			}
		}
		if (Settings.getLocaleCode().equals("de")) {
			if ("en".equals("aut")) {
				cities.addElement(new CityEntry(this, "Dornbirn", 4741400, 974300));
				cities.addElement(new CityEntry(this, "Graz", 4706700, 1545000));
				cities.addElement(new CityEntry(this, "Innsbruck", 4726700, 1140000));
				cities.addElement(new CityEntry(this, "Klagenfurt", 4662500, 1430500));
				cities.addElement(new CityEntry(this, "Linz", 4830600, 1428600));
				cities.addElement(new CityEntry(this, "Salzburg", 4780000, 1303300));
				cities.addElement(new CityEntry(this, "Sankt Pölten", 4820000, 1563300));
				cities.addElement(new CityEntry(this, "Wels", 4816700, 1403300));
				cities.addElement(new CityEntry(this, "Wien", 4820800, 1637200));
				cities.addElement(new CityEntry(this, "Villach", 4661000, 1385600));
				cities.addElement(new CityEntry(this, "Peking", 3953600, 11623240));
				cities.addElement(new CityEntry(this, "Berlin", 5251131, 1337763));
				cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				cities.addElement(new CityEntry(this, "Kapstadt", -3392128, 1842649));
				cities.addElement(new CityEntry(this, "London", 5150390, -12442));
				cities.addElement(new CityEntry(this, "Moskau", 5576442, 3761874));
				cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				cities.addElement(new CityEntry(this, "Rom", 4188645, 1249766));
				cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));
				cities.addElement(new CityEntry(this, "Tokio", 3568310, 13980901));
			} else {
				cities.addElement(new CityEntry(this, "Berlin", 5251700, 1340000));
				cities.addElement(new CityEntry(this, "Bremen", 5307500, 880800));
				cities.addElement(new CityEntry(this, "Dortmund", 5151700, 745000));
				cities.addElement(new CityEntry(this, "Düsseldorf", 5122200, 677600));
				cities.addElement(new CityEntry(this, "Essen", 5145562, 701283));
				cities.addElement(new CityEntry(this, "Frankfurt am Main", 5011700, 868300));
				cities.addElement(new CityEntry(this, "Hamburg", 5355000, 1000000));
				cities.addElement(new CityEntry(this, "Köln", 5093300, 695000));
				cities.addElement(new CityEntry(this, "Munich", 4815000, 1158300));
				cities.addElement(new CityEntry(this, "Stuttgart", 4876700, 918300));
			}
		}
		if (Settings.getLocaleCode().equals("bg")) {
			cities.addElement(new CityEntry(this, "София", 4269790, 2332170));
			cities.addElement(new CityEntry(this, "Пловдив", 4214360, 2475140));
			cities.addElement(new CityEntry(this, "Варна", 4320480, 2791090));
			cities.addElement(new CityEntry(this, "Бургас", 4251310, 2746440));
			cities.addElement(new CityEntry(this, "ВеликоТърново", 4307860, 2562720));
			cities.addElement(new CityEntry(this, "Банкок", 1377870, 10057580));
			cities.addElement(new CityEntry(this, "Истанбул", 4100478, 2888031));
			cities.addElement(new CityEntry(this, "Мадрид", 4042353, -369301));
			cities.addElement(new CityEntry(this, "Москва", 5576442, 3761874));
			cities.addElement(new CityEntry(this, "Ню Йорк", 4077409, -7397160));
			cities.addElement(new CityEntry(this, "Париж", 4885770, 234372));
			cities.addElement(new CityEntry(this, "Рим", 4188645, 1249766));
			cities.addElement(new CityEntry(this, "Сан Пауло", -2354406, -4664509));
			cities.addElement(new CityEntry(this, "Стокхолм", 5933229, 1806168));
			cities.addElement(new CityEntry(this, "Сидни", -3387914, 15120935));
			cities.addElement(new CityEntry(this, "Токио", 3568310, 13980901));
		}
		// A size below 2 means only entry 0 is present, which happens exactly when the locale is
		// none of en, de or bg, so the international list is used as the fallback.
		if (cities.size() < 2) {
			cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));
			cities.addElement(new CityEntry(this, "Hong Kong", 2228400, 11415000));
			cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
			cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));
			cities.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
			cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
			cities.addElement(new CityEntry(this, "Paris", 4885770, 234372));
			cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));
			cities.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));
			cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
			cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));
			cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));
		}

		cityList.setItems(cities, 0, (short) 1);
	}

	/**
	 * Runs each frame, so entry 0 follows the GPS position as it changes and the layout is redone
	 * against the current content width.
	 */
	public void onFrame(int frameNo) {		
		// Get Name of current position
		((CityEntry) cityList.items.getItem(0)).name = Lightpilot.gpsReceiver.position.getName();
		focusFirstEnabled();	
		shouldRebuild();
	}	

	/**
	 * Lays out title, list and button from top to bottom with a gap of 4 + 3 pixels after the
	 * title and after the list, and always reports true.
	 */
	public boolean shouldRebuild() {
		int margin = getContentWidth();			
		// 8-pixel margin on each side: widgets are placed at x = 8 and are 16 pixels narrower than
		// the content.
		int innerWidth = margin - 16;

		// layout
		int y = leftInset + 8;
		// A fresh ItemList on each call, so the title is always wrapped to the width just
		// measured.
		title2 = new ItemList(StringTable.strings[439], WidgetScreen.scrollMetrics, innerWidth);
		y += title2.contentHeight() + 4 + 3;
	

		cityList.setBounds(8, y, innerWidth, WidgetScreen.lastKey);
		y += WidgetScreen.lastKey + 4 + 3;

		int buttonWidth = okButton.getPreferredWidth(margin / 3);
		// Centred horizontally: with a content width of 240 and a button width of 80, x = (240 -
		// 80) / 2 = 80.
		okButton.setBounds((margin - buttonWidth) / 2, y, buttonWidth, WidgetScreen.selectedLine);
		y += 4 + WidgetScreen.selectedLine + 4;
		

		// Saved for paintItems, which draws the detail text from this y downward.
		contentBottom = y;
		return true;
	}


	/**
	 * Routes screen commands; any command other than 0, 22 and 110 goes to the base screen.
	 */
	public void handleEvent(short command, Object eventObject) {
		switch (command) {
			case 0 :
				// Command 0 first closes an open modal widget and leaves the screen only when none
				// is open.
				if (modalWidget != null) {
					modalWidget = null;
					refreshDisplay(false);
				} else {
					Lightpilot.goBack();
				}
				break;
				
			case 22 :
				// Command 22 is turned into key code 8 and replayed through dispatchKey.
				dispatchKey(8, false);
				break;	
				
			case 110 :

				// The index decides below whether to use the live position instead of the stored
				// coordinates.
				int index = cityList.getSelectedIndex();				
				CityEntry place = (CityEntry)cityList.getValue();

				// Entry 0 maps to the receiver's current position, since its own latitude and
				// longitude are 0; every other entry gets a new GeoPoint from its stored values.
				detailsView.showItem(
					new PlaceItem(
						(byte) 8,
						place.name,
						null,
						index == 0 ?
							Lightpilot.gpsReceiver.position
						:
							new GeoPoint(place.latitude, place.longitude)
					),
				true, 1, 0);
				// After the details view is filled, command 110 is also passed on to screen 6.
				Lightpilot.getScreen(6).handleEvent((short) 110, null);
				
				break;

			default :
				super.handleEvent(command, eventObject);
		}
	}

	/**
	 * Repeats the x inset, inner width and start y used by shouldRebuild, so the two must change
	 * together; it also reads title2 and contentBottom, so shouldRebuild must have run before the
	 * first paint.
	 */
	public void paintItems(Graphics g) {
		int margin = getContentWidth();			
		int innerWidth = margin - 16;
		int y = leftInset + 8;

		g.setColor(Colors.palette[3]);
		title2.drawItems(g, 8, y - scrollOffset);
		
		ItemList itemList = new ItemList(WidgetScreen.smallFont, innerWidth);			
		// Placeholders in text are filled with strings 218 and 219; a null text yields an empty
		// detail block.
		String detailInfo = MapUtil.fillPlaceholders(text != null ? text : "", StringTable.strings[218], StringTable.strings[219]);
		itemList.addWrappedText(detailInfo);
				
		// pad content height
		contentHeight = contentBottom + itemList.drawItems(g, 8, contentBottom - scrollOffset) + 8;				
		super.paintItems(g);		
	}
}
