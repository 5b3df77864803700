package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;

public class CitySelectScreen extends BaseScreen {

  private TextBlock header;
  
  private ChoiceField cityChoice;
  
  private int contentTop;
  
  public String infoText;
  
  /**
   * Label containing go button
   */
  private LabelItem goButton;
  
  
  /**
   * Constructor
   * 
   * @param display
   */
	public CitySelectScreen(Display display) {
		// Entry 0 is the current-position entry: onTick rewrites its name every tick, and
		// handleEvent uses the live position for index 0, so its 0, 0 coordinates are never read.
		super(display, 4, 22);
		scrollable = true;
		cityChoice = new ChoiceField(this, Strings.texts[432], false);
		addWidget(cityChoice);
		goButton = new LabelItem(this, Strings.texts[215], (short) 110);
		addWidget(goButton);
		setTitle(Strings.texts[431]);
		setFocus(0);
		setLeftLabel(Strings.texts[137]);
		// Entry 0 is always added first, before any language-specific cities, so index 0 keeps
		// meaning "current position" whatever the language.
		Vector choiceItems = new Vector();
		choiceItems.addElement(new CityEntry(this, Strings.texts[48], 0, 0));
		if (Settings.getLanguage().equals("en")) {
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
		if (Settings.getLanguage().equals("de")) {
			if ("deu".equals("aut")) {
				choiceItems.addElement(new CityEntry(this, "Dornbirn", 0, 0));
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
		// Selects index 0, so the screen opens on the current-position entry.
		cityChoice.setChoices(choiceItems, 0, (short) 1);
	}

	/**
	 * Refreshes the current-position label every tick and lays the screen out again so the new
	 * text fits.
	 */
	public void onTick(int tickCount) {
		((CityEntry)cityChoice.items.itemAt(0)).name = Lightpilot.positioning.current.toDisplayString();
		invalidate();
		isDirty();
	}

	/**
	 * Lays out header, city choice and go button top to bottom and records where the info text
	 * starts. It also builds the header, so it must run before paint, which draws the header
	 * without a null check. Example with contentY 20 and a 30 px header: header at 28, choice at
	 * 65, and with a choice height of 24 the button at 96.
	 */
	public boolean isDirty() {
		int x, y, w, h;
		
		x = 8;
		y = contentY + 8;
		w = getInnerWidth() - 2 * x;
		header = new TextBlock(Strings.texts[433], ListScreen.styleMetrics, w);
		y += header.getHeight() + 4 + 3;
		
		w = getInnerWidth() - 2 * x;

		cityChoice.setBounds(x, y, w, ListScreen.layoutVersion);
		y += ListScreen.layoutVersion + 4 + 3;
		
		w = getInnerWidth() / 3;

		// The button width is its preferred width within a third of the inner width, and it is
		// centred horizontally.
		h = goButton.getPreferredWidth(w);
		x = (getInnerWidth() - h) / 2;
		goButton.setBounds(x, y, h, ListScreen.gapWidth);
		
		y += ListScreen.gapWidth + 4;
		y += 4;
		
		// paint draws the info text from here, so this must track the last widget's bottom plus
		// the 8 px gap.
		contentTop = y;
		
		return true;
	}

	/**
	 * Event 0 closes an open popup first and leaves the screen only when none is open.
	 */
	public void handleEvent(short id, Object source) {
		int mapId;
		Coordinate coordinate;
		Place place;

		switch (id) {
		case 0:
			if (popup != null) {
				popup = null;
				refresh(false);
			} else {
				Lightpilot.goBack();
			}
			break;
		case 22:
			openScreen(8, false);
			break;
		// 110 matches the id passed to goButton in the constructor.
		case 110:
			mapId = cityChoice.getSelectedIndex();
			CityEntry selected = (CityEntry) cityChoice.getSelected();

      if (mapId == 0) {
        coordinate = Lightpilot.positioning.current;
      } else {
        coordinate = new Coordinate(selected.latitude, selected.longitude);
      }
			// For index 0 the place name is the position string onTick last wrote into the entry.
			place = new Place((byte) 8, selected.name, null, coordinate);
      Navigator.show(place, true, 1, 0);
			Lightpilot.getScreen(6).handleEvent((short) 110, null);
			break;
		default:
			super.handleEvent(id, source);
		}
	}

	public void paint(Graphics g) {
    int y;
		int x = 8;
		y = contentY + 8;
		
		int w = getInnerWidth() - 2 * x;
		
		g.setColor(Colors.palette[3]);
    
    header.draw(g, x, y - scrollOffset);
    
    // A null infoText is drawn as empty text, so the layout still completes.
    TextBlock tb = new TextBlock(ListScreen.bodyStyle, w);
    String text = UiUtil.replaceTokens2(
        infoText == null ? "" : infoText,
        Strings.texts[215],
        Strings.texts[216]);
    tb.setText(text);
    int h = tb.draw(g, x, contentTop - scrollOffset);

    // Extends the scrollable height past the info text, with an 8 px bottom margin.
    contentHeight = contentTop + h + 8;
    
    // Called after the content is drawn, so whatever the base screen paints appears on top of it.
    super.paint(g);
	}
}
