/*
 * Shows a weather page where the user picks a place from a fixed list and asks for its forecast.
 * The constructor fills the list, and onShow relabels the first entry and calls layout. layout
 * positions the widgets and computes where the forecast starts, and paint then draws the
 * description with the weatherText field below it. Pressing the button opens the chosen place as a
 * destination and forwards the same weather code to view 7.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class WeatherCityScreen extends Page {
	/**
	 * Not assigned in this class. paint treats null as empty text and replaces the first Väder in
	 * it with Femdygnsprognos.
	 */
	public String weatherText;
	/**
	 * Top of the forecast text in content coordinates, set by layout and read by paint.
	 */
	private int forecastY;
	private TextBlock descriptionText;
	private SelectBox cityList;
	private Button showWeatherButton;
	
	public WeatherCityScreen(MainCanvas host) {
		super(host, 4, 22);
		scrolling = true;
		cityList = new SelectBox(this, "Plats", false); 
		addItem(cityList);
		showWeatherButton = new Button(this, "Väder", (short) 110);
		addItem(showWeatherButton);

		title = "Väder";
		setFocus(0);
		
		// The first entry stands for the device's own position
		Vector cities = new Vector();
		// The zero coordinates here are never used, because onCode takes the locator's position
		// for index 0 instead of reading these fields.
		cities.addElement(new City() {
			{
				name = "Nuvarande position";
				latitude = 0;
				longitude = 0;
			}

			// City has no toString of its own, so each entry overrides it to return the name.
			// Without this, any caller of toString would get Object's class-and-hash text.
			public String toString() {
				return name;
			}
		});
		cities.addElement(new City() {
			{
				name = "Borlänge";
				latitude = 6048893;
				longitude = 1542645;
			}

			public String toString() {
				return name;
			}
		});
		cities.addElement(new City() {
			{
				name = "Göteborg";
				latitude = 5770886;
				longitude = 1196604;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Helsingborg";
				latitude = 5604465;
				longitude = 1272616;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Jönköping";
				latitude = 5778165;
				longitude = 1416205;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Kalmar";
				latitude = 5666436;
				longitude = 1636600;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Karlstad";
				latitude = 5937860;
				longitude = 1352014;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Kiruna";
				latitude = 6785641;
				longitude = 2022736;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Linköping";
				latitude = 5841048;
				longitude = 1562910;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Luleå";
				latitude = 6558478;
				longitude = 2215837;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Malmö";
				latitude = 5559927;
				longitude = 1300225;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Stockholm ";
				latitude = 5932501;
				longitude = 1807118;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Sundsvall";
				latitude = 6238941;
				longitude = 1730803;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Umeå";
				latitude = 6382721;
				longitude = 2026408;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Uppsala";
				latitude = 5985867;
				longitude = 1763255;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Västerås";
				latitude = 5961161;
				longitude = 1654686;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Östersund";
				latitude = 6317854;
				longitude = 1463737;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Bangkok";
				latitude = 1377870;
				longitude = 10057580;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Istanbul";
				latitude = 4100478;
				longitude = 2888031;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "London";
				latitude = 5150390;
				longitude = -12442;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "New York";
				latitude = 4077409;
				longitude = -7397160;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Paris";
				latitude = 4885770;
				longitude = 234372;
			}

			public String toString() {
				return name;
			}
		});
		
		cities.addElement(new City() {
			{
				name = "Sydney";
				latitude = -3387914;
				longitude = 15120935;
			}

			public String toString() {
				return name;
			}
		});

		cityList.setItems(cities, 0, (short) 1);
	}
	
	/**
	 * Runs on every show, so the first entry's label follows the current fix: with a valid fix it
	 * names the current position, otherwise the last known position.
	 */
	public void onShow() {
		((City) cityList.list.getItem(0)).name = Lightpilot.locator.hasValidFix() ? "Nuvarande position"
				: "Senast kända position";
		
		focusFirst();
		layout();
	}
	
	/**
	 * Text and list get the screen width minus 20,
	 * leaving 10 on each side, so 240 gives 220. This must run before paint, which draws the
	 * descriptionText built here.
	 */
	public void layout() {
		int screenWidth = width;
		int textWidth = screenWidth - 20;
		// Content starts at 36, which is the 26 offset plus a 10 margin. This matches the start y
		// that paint uses for the description.
		int y = 26 + 10;
		
		descriptionText = new TextBlock("Välj en plats i listan för att se det lokala vädret.", ListScreen.scrollMetrics, textWidth);
		// Each block is followed by a 5 gap plus 3 more before the next widget.
		y += descriptionText.getHeight() + 5 + 3;
		
		cityList.setBounds(10, y, textWidth, ListScreen.spacing);
		y += ListScreen.spacing + 5 + 3;

		// The button is at least a third of the screen wide, and wider only if the label plus 6
		// needs more. At width 240 a short label gives a button 80 wide, placed at x 80.
		int buttonWidth = Math.max(ListScreen.scrollMetrics.measureWidth(showWeatherButton.label) + 6, screenWidth / 3);
		showWeatherButton.setBounds((screenWidth - buttonWidth) / 2, y,
				buttonWidth, ListScreen.lineHeight);
		y += ListScreen.lineHeight + 5;
		
		// forecastY sits 5 below the button's trailing gap, and paint draws the forecast there.
		forecastY = y + 5;
	}
	
	public void onCode(short commandId) {
		switch (commandId) {
		case 0:
			// The back code first dismisses an open overlay and redraws. Only when no overlay is
			// open does it leave the screen through history.
			if (overlay != null) {
				overlay = null;
				updateDisplay(false);
			} else {
				Lightpilot.popHistory();
			}
			break;

			case 110:
		{
			// Index 0 is the own-position entry, so its stored zero coordinates are replaced by
			// the locator's current position. Every other entry builds a GeoPoint from its fixed
			// integers.
			int index = cityList.getSelectedIndex();
			City city = (City) cityList.getValue();
			DestinationScreen.showDestination(new RouteItem((byte) 8, city.name, null,
					index == 0 ? Lightpilot.locator.position : new GeoPoint(city.latitude,
							city.longitude)), true);
			
			// Forwards the same command to the destination screen (7) after the destination is launched.
			Lightpilot.getView(7).onCode((short) 110);
		}
		break;
		
		default:
			break;
		}
	}

	public void paint(Graphics g) {
		int screenWidth = width;
		int y = 26 + 10;

		g.setColor(Skin.palette[3]);
		descriptionText.paintItems(g, 10, y - scrollOffset);

		// Rebuilt on every paint, so a changed weatherText shows on the next repaint without
		// calling layout again.
		TextBlock weatherTextBlock = new TextBlock(ListScreen.defaultStyle, screenWidth - 20);
		weatherTextBlock.layoutText(NavigationUtils.replaceFirst(weatherText == null ? ""
				: weatherText, "Väder", "Femdygnsprognos"));
		int weatherHeight = weatherTextBlock.paintItems(g, 10, forecastY - scrollOffset);
		// contentHeight comes from what was actually drawn: the forecast top, plus the painted
		// height, plus 10. This lets scrolling cover the whole forecast. super.paint runs only
		// after contentHeight is set.
		contentHeight = forecastY + weatherHeight + 10;
		super.paint(g);
	}

	/** An entry of the city list with its name and coordinates. */
	private static class City {
		public String name;
		public int latitude;
		public int longitude;
	}
}
