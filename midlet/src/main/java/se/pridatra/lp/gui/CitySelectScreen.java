/*
 * Lets the user pick a destination city from a fixed list and hand it on as a route destination.
 * The constructor fills a SelectBox whose entry 0 stands for the current position, followed by
 * cities chosen by Settings.language; any other language leaves only entry 0. onShow renames entry
 * 0 and calls layout, which builds the header block, positions the box and the go button, and
 * records contentTop. paint needs that header and contentTop, and sizes contentHeight from the
 * info text it draws below them. The go button's code 110 reaches onCode, which builds a RouteItem
 * and passes it to the destination screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class CitySelectScreen extends Page {

  /**
   * Built by layout rather than the constructor; paint draws it.
   */
  private TextBlock header;
  
  private SelectBox cityChoice;
  
  /**
   * Y where the info text starts, below the button; set by layout and read by paint.
   */
  private int contentTop;
  
  /**
   * Drawn by paint after placeholder filling; null is drawn as empty text.
   */
  public String infoText;
  
  /**
   * Label containing go button
   */
  private Button goButton;
  
  
  /**
   * Constructor
   * 
   * @param display
   */
	public CitySelectScreen(MainCanvas display) {
		// Entry 0 is the current-position entry: onShow rewrites its name on each showing, and
		// onCode uses the live position for index 0, so its 0, 0 coordinates are never read.
		super(display, 4, 22);
		scrolling = true;
		// Added first, so setFocus(0) below focuses it.
		cityChoice = new SelectBox(this, StringTable.strings[456], false);
		addItem(cityChoice);
		goButton = new Button(this, StringTable.strings[226], (short) 110);
		addItem(goButton);
		title = StringTable.strings[455];
		setFocus(0);
		// The single menu command carries code 0, which onCode treats as back.
		menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 2) };
		Vector choiceItems = new Vector();
		choiceItems.addElement(new CityEntry(this, StringTable.strings[50], 0, 0));
		// English and German each append their own cities after entry 0.
		if (Settings.language.equals("en")) {
			if ("deu".equals("gbr")) {
				choiceItems.addElement(new CityEntry(this, "Birmingham", 5246700, -191700));
				choiceItems.addElement(new CityEntry(this, "Bristol", 5145000, -258300));
				choiceItems.addElement(new CityEntry(this, "Edinburgh", 5595000, -320000));
				choiceItems.addElement(new CityEntry(this, "Glasgow", 5583300, -425000));
				choiceItems.addElement(new CityEntry(this, "Leeds", 5379400, -155300));
				choiceItems.addElement(new CityEntry(this, "Leicester", 5263300, -113300));
				choiceItems.addElement(new CityEntry(this, "Liverpool", 5341700, -300000));
				choiceItems.addElement(new CityEntry(this, "London", 5150800, -12600));
				choiceItems.addElement(new CityEntry(this, "Manchester", 5350000, -221700));
				choiceItems.addElement(new CityEntry(this, "Sheffield", 5336700, -150000));
				choiceItems.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));
				choiceItems.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				choiceItems.addElement(new CityEntry(this, "Madrid", 4042353, -369301));
				choiceItems.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
				choiceItems.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				choiceItems.addElement(new CityEntry(this, "Paris", 4885770, 234372));
				choiceItems.addElement(new CityEntry(this, "Rome", 4188645, 1249766));
				choiceItems.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));
				choiceItems.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				choiceItems.addElement(new CityEntry(this, "Sydney", -3387914, 15120935)); 
				choiceItems.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901)); 
			} else if ("deu".equals("usa")) {
				choiceItems.addElement(new CityEntry(this, "Chicago", 4185000, -8765000));
				choiceItems.addElement(new CityEntry(this, "Dallas", 3278300, -9680700));
				choiceItems.addElement(new CityEntry(this, "Detroit", 4233100, -8304600));
				choiceItems.addElement(new CityEntry(this, "Houston", 2976300, -9536300));
				choiceItems.addElement(new CityEntry(this, "Los Angeles", 3405200, -11824400));
				choiceItems.addElement(new CityEntry(this, "New York City", 4071400, -7400600));
				choiceItems.addElement(new CityEntry(this, "Philadelphia", 3995200, -7516400));
				choiceItems.addElement(new CityEntry(this, "Phoenix", 3344800, -11207400));
				choiceItems.addElement(new CityEntry(this, "San Antonio", 2942400, -9849400));
				choiceItems.addElement(new CityEntry(this, "San Diego", 3271500, -11715700));
			} else {
				choiceItems.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));
				choiceItems.addElement(new CityEntry(this, "Hong Kong", 2228400, 11415000));
				choiceItems.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				choiceItems.addElement(new CityEntry(this, "Madrid", 4042353, -369301));
				choiceItems.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
				choiceItems.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				choiceItems.addElement(new CityEntry(this, "Paris", 4885770, 234372));
				choiceItems.addElement(new CityEntry(this, "Rome", 4188645, 1249766));
				choiceItems.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));
				choiceItems.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				choiceItems.addElement(new CityEntry(this, "Sydney", -3387914, 15120935)); 
				choiceItems.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901)); 
			}
		}
		if (Settings.language.equals("de")) {
			if ("deu".equals("aut")) {
				choiceItems.addElement(new CityEntry(this, "Dornbirn", 4741400, 974300));
				choiceItems.addElement(new CityEntry(this, "Graz", 4706700, 1545000));
				choiceItems.addElement(new CityEntry(this, "Innsbruck", 4726700, 1140000));
				choiceItems.addElement(new CityEntry(this, "Klagenfurt", 4662500, 1430500));
				choiceItems.addElement(new CityEntry(this, "Linz", 4830600, 1428600));
				choiceItems.addElement(new CityEntry(this, "Salzburg", 4780000, 1303300));
				choiceItems.addElement(new CityEntry(this, "Sankt P\366lten", 4820000, 1563300));
				choiceItems.addElement(new CityEntry(this, "Wels", 4816700, 1403300));
				choiceItems.addElement(new CityEntry(this, "Wien", 4820800, 1637200));
				choiceItems.addElement(new CityEntry(this, "Villach", 4661000, 1385600));
				choiceItems.addElement(new CityEntry(this, "Peking", 3953600, 11623240));
				choiceItems.addElement(new CityEntry(this, "Berlin", 5251131, 1337763));
				choiceItems.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				choiceItems.addElement(new CityEntry(this, "Kapstadt", -3392128, 1842649));
				choiceItems.addElement(new CityEntry(this, "London", 5150390, -12442));
				choiceItems.addElement(new CityEntry(this, "Moskau", 5576442, 3761874));
				choiceItems.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				choiceItems.addElement(new CityEntry(this, "Rom", 4188645, 1249766));
				choiceItems.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				choiceItems.addElement(new CityEntry(this, "Sydney", -3387914, 15120935)); 
				choiceItems.addElement(new CityEntry(this, "Tokio", 3568310, 13980901)); 
			} else {
				choiceItems.addElement(new CityEntry(this, "Berlin", 5251700, 1340000));
				choiceItems.addElement(new CityEntry(this, "Bremen", 5307500, 880800));
				choiceItems.addElement(new CityEntry(this, "Dortmund", 5151700, 745000));
				choiceItems.addElement(new CityEntry(this, "D\u00fcsseldorf", 5122200, 677600));
				choiceItems.addElement(new CityEntry(this, "Essen", 5145562, 701283));
				choiceItems.addElement(new CityEntry(this, "Frankfurt am Main", 5011700, 868300));
				choiceItems.addElement(new CityEntry(this, "Hamburg", 5355000, 1000000));
				choiceItems.addElement(new CityEntry(this, "K\u00f6ln", 5093300, 695000));
				choiceItems.addElement(new CityEntry(this, "Munich", 4815000, 1158300));
				choiceItems.addElement(new CityEntry(this, "Stuttgart", 4876700, 918300));
			}
		}
		// Entry 0 starts selected.
		cityChoice.setItems(choiceItems, 0, (short) 1);
	}

	/**
	 * Refreshes the current-position label each time the screen is shown and lays the screen out
	 * again so the new text fits.
	 */
	public void onShow() {
		((CityEntry)cityChoice.list.getItem(0)).name = Lightpilot.locator.position.formatLatitude() + " " + Lightpilot.locator.position.formatLongitude();
		layout();
	}

	/**
	 * Starts 34 pixels down, stacks the header, the city box and the button with small gaps, and
	 * stores the end as contentTop.
	 */
	public void layout() {
		int x, y, w, h;
		
		x = 8;
		y = 26 + 8;
		w = width - 2 * x;
		// The header is recreated on each layout, so it wraps to the current width.
		header = new TextBlock(StringTable.strings[457], ListScreen.titleStyle, w);
		y += header.getHeight() + 4 + 3;
		
		w = width - 2 * x;

		cityChoice.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + 4 + 3;
		
		w = width / 3;

		// The button is at least a third of the inner width, wider for a longer label, and it is
		// centred horizontally.
		h = Math.max(w, ListScreen.titleStyle.measureWidth(goButton.label) + 6);
		x = (width - h) / 2;
		goButton.setBounds(x, y, h, ListScreen.spacing);
		
		// contentTop ends 8 pixels below the button.
		y += ListScreen.spacing + 4;
		y += 4;
		
		contentTop = y;
	}

	public void onCode(short id) {
		int mapId;
		GeoPoint coordinate;
		RouteItem place;

		switch (id) {
		// Back closes an open overlay first; otherwise the previous history entry is shown.
		case 0:
			if (overlay != null) {
				overlay = null;
				updateDisplay(false);
			} else {
				Lightpilot.popHistory();
			}
			break;
		case 22:
			dispatchKey(8, false);
			break;
		case 110:
			// The selected index decides the coordinate: index 0 uses the live locator position,
			// and any other index uses the entry's stored latitude and longitude.
			mapId = cityChoice.getSelectedIndex();
			// getValue returns the entry itself, so its name and coordinates are read directly.
			CityEntry selected = (CityEntry) cityChoice.getValue();

      if (mapId == 0) {
        coordinate = Lightpilot.locator.position;
      } else {
        coordinate = new GeoPoint(selected.latitude, selected.longitude);
      }
			// For index 0 the place name is the position string onShow last wrote into the entry.
			place = new RouteItem((byte) 8, selected.name, null, coordinate);
      // The destination is set before view 7 receives code 110.
      DestinationScreen.showDestination(place, true);
			Lightpilot.getView(7).onCode((short) 110);
			break;
		default:
		}
	}

	/**
	 * The header and the info text are offset by scrollOffset, so they move with scrolling.
	 */
	public void paint(Graphics g) {
    int y;
		int x = 8;
		y = 26 + 8;
		
		int w = width - 2 * x;
		
		g.setColor(Colors.palette[3]);
    
    header.paintItems(g, x, y - scrollOffset);
    
    // A new block is laid out on each paint, so text changes show without another layout.
    TextBlock tb = new TextBlock(ListScreen.scrollMetrics, w);
    String text = NavigationUtils.fillPlaceholders(
        infoText == null ? "" : infoText,
        StringTable.strings[226],
        StringTable.strings[227]);
    tb.layoutText(text);
    int h = tb.paintItems(g, x, contentTop - scrollOffset);

    // contentHeight follows the laid-out text, so it changes with infoText or width and takes
    // effect from this paint on.
    contentHeight = contentTop + h + 8;
    
    // super.paint runs last, drawing the widgets over the text.
    super.paint(g);
	}
}
