/*
 * Weather page where the user picks a place from a fixed list and asks for its weather. The
 * constructor fills the menu, the place list and, outside touch mode, a Weather button; layout,
 * run from onShow, places them and creates the description that paint draws, so onShow must run
 * before the first paint. Code 110 turns the selection into a RouteItem, shows it through
 * DestinationScreen and passes the same code to view 7. Paint draws the header, description and
 * the public forecast text, and sets contentHeight from how tall that text turns out.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class WeatherPlaceScreen extends Page {

	private TextBlock description;
	private SelectBox placeList;
	private int forecastY;
	public String forecast;
	private Button weatherButton;

	public WeatherPlaceScreen(MainCanvas canvas) {
		super(canvas, 4, 26);

		closable = true;
		
		// Four slots are allocated, but only the first two are filled here.
		menuItems = new ActionCommand[4];
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
		menuItems[1] = ActionCommand.create("Väder", (short) 110, 2);

		placeList = new SelectBox(this, "Plats", false);
		addItem(placeList);
		
		if (!Lightpilot.touchMode) {
			weatherButton = new Button(this, "Väder", (short) 110);
			addItem(weatherButton);
		}
		
		title = "Väder";
		setFocus(0);
		
		Vector v = new Vector();
		
		// The zero coordinates of this first entry are not used, because onCode takes the locator
		// position for index 0.
		v.addElement(new Place() {{ name = "Nuvarande position"; latitude = 0; longitude = 0; }});
		v.addElement(new Place() {{ name = "Borlänge"; latitude = 6048893; longitude = 1542645; }});
		v.addElement(new Place() {{ name = "Göteborg"; latitude = 5770886; longitude = 1196604; }});
		v.addElement(new Place() {{ name = "Helsingborg"; latitude = 5604465; longitude = 1272616; }});
		v.addElement(new Place() {{ name = "Jönköping"; latitude = 5778165; longitude = 1416205; }});
		v.addElement(new Place() {{ name = "Kalmar"; latitude = 5666436; longitude = 1636600; }});
		v.addElement(new Place() {{ name = "Karlstad"; latitude = 5937860; longitude = 1352014; }});
		v.addElement(new Place() {{ name = "Kiruna"; latitude = 6785641; longitude = 2022736; }});
		v.addElement(new Place() {{ name = "Linköping"; latitude = 5841048; longitude = 1562910; }});
		v.addElement(new Place() {{ name = "Luleå"; latitude = 6558478; longitude = 2215837; }});
		v.addElement(new Place() {{ name = "Malmö"; latitude = 5559927; longitude = 1300225; }});
		v.addElement(new Place() {{ name = "Stockholm "; latitude = 5932501; longitude = 1807118; }});
		v.addElement(new Place() {{ name = "Sundsvall"; latitude = 6238941; longitude = 1730803; }});
		v.addElement(new Place() {{ name = "Umeå"; latitude = 6382721; longitude = 2026408; }});
		v.addElement(new Place() {{ name = "Uppsala"; latitude = 5985867; longitude = 1763255; }});
		v.addElement(new Place() {{ name = "Västerås"; latitude = 5961161; longitude = 1654686; }});
		v.addElement(new Place() {{ name = "Östersund"; latitude = 6317854; longitude = 1463737; }});
		
		v.addElement(new Place() {{ name = "Bangkok"; latitude = 1377870; longitude = 10057580; }});
		v.addElement(new Place() {{ name = "Istanbul"; latitude = 4100478; longitude = 2888031; }});
		v.addElement(new Place() {{ name = "London"; latitude = 5150390; longitude = -12442; }});
		v.addElement(new Place() {{ name = "New York"; latitude = 4077409; longitude = -7397160; }});
		v.addElement(new Place() {{ name = "Paris"; latitude = 4885770; longitude = 234372; }});
		v.addElement(new Place() {{ name = "Sydney"; latitude = -3387914; longitude = 15120935; }});
		placeList.setItems(v, 0, (short) 1);
	}

	public void onShow() {
		focusFirst();
		layout();
	}
	
	public void layout() {
		
		int x = 6;
		// Width minus the left margin, stripe, 1 and 3 pixels; e.g. width 240 with stripeWidth 10
		// gives 220.
		int w = width - x - ListScreen.stripeWidth - 1 - 3;
		
		Image icon = NavigationUtils.loadImage("/mainMenuIcons.png");
		// The header is as tall as the larger of the icon and a title line, and content starts 9
		// pixels below it at y 26 + h + 9.
		int h = Math.max(icon.getHeight(), ListScreen.titleStyle.lineHeight);
		int y = 26 + h + 9;
		
		// The description is rebuilt on every layout so its wrapping follows the current width.
		description = new TextBlock("Välj en plats i listan för att se det lokala vädret.",
				ListScreen.scrollMetrics, width - 3 - ListScreen.stripeWidth - 1);
		
		y += description.getHeight();
		
		placeList.setBounds(x, y, w, ListScreen.spacing);
		
		y += ListScreen.spacing + 3 + 0;
		
		if (weatherButton != null) {
			// A label wider than a third of the screen (plus 6) gets half the width, otherwise a
			// third; e.g. width 240 and label 90 gives 96 > 80, so w 120, centred at x 60.
			w = ListScreen.titleStyle.measureWidth(weatherButton.label) + 6 > width / 3 ? 
					width / 2 : width / 3;
			
			x = (width - w) / 2;
			
			weatherButton.setBounds(x, y, w, ListScreen.lineHeight);
		}
		
		// Set whether or not the button exists, so the forecast always sits one line height plus 6
		// pixels below the list row's end.
		forecastY = y + ListScreen.lineHeight + 3 + 3;
	}
	
	public void onCode(short commandId) {
		switch (commandId) {
		case 0:
			// Back first closes an open overlay and leaves the screen only when none is shown.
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
		{	
			// Index 0 keeps its list name but swaps in the current position as its location.
			int sel = placeList.getSelectedIndex();
			Place place = (Place) placeList.getValue();
			RouteItem d = new RouteItem();
			// the first entry stands for the current position
			d.location = (sel == 0) ? Lightpilot.locator.position : new GeoPoint(place.latitude, place.longitude);
			d.setName(place.name);
			DestinationScreen.showDestination(d, true);
			
			// The destination is set first, and then the same weather code is handed on to the
			// view at index 7.
			Lightpilot.getView(7).onCode((short) 110);
			break;
		}
		}
	}

	public void paint(Graphics g) {

		int y = 32;
		
		Image icon = NavigationUtils.loadImage("/mainMenuIcons.png");
		int h = icon.getHeight();
		// w is a twelfth of the image width, used both as the sprite width and as the offset of
		// the title text; e.g. a 384-pixel image gives 32.
		int w = icon.getWidth() / 12;
		h = Math.max(ListScreen.titleStyle.lineHeight, h);
		int titleW = ListScreen.titleStyle.measureWidth(title) + 6 + w;
		// Centres icon, 6-pixel gap and title together, e.g. width 240 and titleW 140 gives x 50.
		int x = (width - titleW) / 2;
		
		g.setColor(Skin.palette[0x03]);
		NavigationUtils.drawSprite(g, icon, 10, w, 0, x, y + (h / 2) - scrollOffset, Graphics.VCENTER | Graphics.LEFT);
		ListScreen.titleStyle.drawText(g, title, x + w + 6, y + 2 + 
				(h - ListScreen.titleStyle.lineHeight) / 2 - scrollOffset);
		
		y += h + 3;
		
		description.paintItems(g, 3, y - scrollOffset);
		
		TextBlock tb = new TextBlock(ListScreen.selectedStyle, width - 3 - ListScreen.stripeWidth - 1);
		
		// A null forecast is laid out as an empty string, so the text block still paints.
		String forecastStr = forecast == null ? "" : forecast;
		
		String txtStr = NavigationUtils.fillPlaceholders(forecastStr, "Väder", "Femdygnsprognos");
		
		String s = txtStr;
		tb.layoutText(s);
		
		// contentHeight is recomputed on each paint from the painted text height, so the scroll
		// range tracks the forecast length.
		contentHeight = forecastY + 3 + tb.paintItems(g, 3, forecastY - scrollOffset);
		
		super.paint(g);
	}

	/**
	 * Holds one list entry; toString returns the name.
	 */
	static private class Place {
		
		public String name;
		public int latitude;
		public int longitude;

		public String toString() {
			return name;
		}
	}
}
