/*
 * Lets the user pick a city, or the current position, from a select box and open a weather report
 * for it. The constructor fills the list with CityEntry objects holding a name and integer
 * coordinates. onShow calls layout, which must run before paint because it creates headerText and
 * stores contentY, the y where paint places the weather text. For the forecast command, onCode
 * wraps the chosen location in a RouteItem, shows it as a destination and forwards the same
 * command to view 7. paint draws the centred title with its icon, the header text and weatherText,
 * and sets contentHeight from the painted text.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class WeatherScreen extends Page {

	private SelectBox cityList;
	private Button forecastButton;
	private TextBlock headerText;
	private int contentY;

	public String weatherText;

	public WeatherScreen(MainCanvas display) {
		super(display, 4, 26);

		this.closable = true;

		// Four slots are allocated but only the first two are filled.
		this.menuItems = new ActionCommand[4];
		this.menuItems[0] = ActionCommand.create("Wählen", (short) 22, 1);
		this.menuItems[1] = ActionCommand.create("Wetterbericht", (short) 110, 2);

		cityList = new SelectBox(this, "Ort", false);
		addItem(cityList);

		// The button is created only outside touch mode, so forecastButton stays null otherwise
		// and layout skips it.
		if (!Lightpilot.touchMode) {
			forecastButton = new Button(this, "Wetterbericht", (short) 110);
			addItem(forecastButton);
		}

		title = "Wetterbericht";

		setFocus(0);


		Vector items = new Vector();

		// Entry 0 is the current position. Its coordinates are 0, 0 because onCode substitutes the
		// locator position for index 0 and never reads them.
		items.addElement(new CityEntry() {
			public String toString() {
				return name;
			}
		}.set("Aktuelle Position", 0, 0));

		// always true: the Austrian list is used
		if ("aut".equals("aut")) {
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Dornbirn", 4741400, 974300));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Graz", 4706700, 1545000));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Innsbruck", 4726700, 1140000));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Klagenfurt", 4662500, 1430500));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Linz", 4830600, 1428600));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Salzburg", 4780000, 1303300));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Sankt Pölten", 4820000, 1563300));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Wels", 4816700, 1403300));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Wien", 4820800, 1637200));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Villach", 4661000, 1385600));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Peking", 3953600, 11623240));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Berlin", 5251131, 1337763));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Istanbul", 4100478, 2888031));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Kapstadt", -3392128, 1842649));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("London", 5150390, -12442));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Moskau", 5576442, 3761874));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("New York", 4077409, -7397160));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Rom", 4188645, 1249766));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Stockholm", 5933229, 1806168));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Sydney", -3387914, 15120935));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Tokio", 3568310, 13980901));
		}
		else {
			// Deutschland
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Berlin", 5251700, 1340000));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Bremen", 5307500, 880800));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Dortmund", 5151700, 745000));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Düsseldorf", 5122200, 677600));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Essen", 5145562, 701283));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Frankfurt am Main", 5011700, 868300));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Hamburg", 5355000, 1000000));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Köln", 5093300, 695000));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Munich", 4815000, 1158300));
			items.addElement(new CityEntry() {
				public String toString() {
					return name;
				}
			}.set("Stuttgart", 4876700, 918300));
		}

		cityList.setItems(items, 0, (short) 1);
	}

	public void onShow() {
		focusFirst();

		layout();
	}


	/**
	 * Positions are derived top to bottom in the same order paint draws them. After the title row,
	 * currentY is 26 + rowHeight + 9, which equals paint's 32 + rowHeight + 3, so the header text
	 * lines up in both.
	 */
	public void layout() {
		int currentY;
		int w = width - 12;

		// The title row's height is the taller of the icon strip and the normal font, the same
		// measure paint uses.
		currentY = 26 + Math.max(NavigationUtils.loadImage("/mainMenuIcons.png").getHeight(), ListScreen.titleStyle.lineHeight) + 9;
		headerText = new TextBlock("Wählen sie eine Stadt, um das dortige Wetter zu sehen.", ListScreen.scrollMetrics, width - 6);
		currentY += headerText.getHeight();

		cityList.setBounds(6, currentY, w, ListScreen.spacing);

		// The button row is reserved below even when no button exists, so contentY does not depend
		// on touch mode.
		currentY += ListScreen.spacing + 3 + 0;
		// the forecast button is not created in compact mode
		if (forecastButton != null) {
			// The button takes half the width if its label plus 6 is wider than a third, otherwise
			// a third, and is centred. With width 240 and a 90-pixel label, 96 > 80 gives w = 120
			// at x = 60.
			w = ListScreen.titleStyle.measureWidth(forecastButton.label) + 6 > width/3 ? width/2 : width/3;
			forecastButton.setBounds((width-w)/2, currentY, w, ListScreen.lineHeight);
		}
		currentY += ListScreen.lineHeight + 3 + 3;

		contentY = currentY;
	}


	public void onCode(final short commandId) {
		int i;

		switch (commandId) {
		case 22:
			dispatchKey(8, false);
			break;

		case 110: {
			// The city name is always used, so index 0 yields a destination named "Aktuelle
			// Position" at the locator's current position.
			i = cityList.getSelectedIndex();
			CityEntry city = (CityEntry) cityList.getValue();
			RouteItem fav = new RouteItem();
			fav.location = i == 0 ? Lightpilot.locator.position : new GeoPoint(city.latitude, city.longitude);
			fav.setName(city.name);
			DestinationScreen.showDestination(fav, true);

			Lightpilot.getView(7).onCode((short) 110);
			break;
		}

		// Cancel first dismisses an open overlay and repaints; the page is left via popHistory
		// only when no overlay is shown.
		case 0:
			if (overlay != null) {
				overlay = null;
				updateDisplay(false);
			}
			else
				Lightpilot.popHistory();
			break;
		}
	}

	public void paint(Graphics g) {
		int titleW;
		int x, y, fieldHeight;
		Image target = NavigationUtils.loadImage("/mainMenuIcons.png");

		y = 32;

		fieldHeight = target.getHeight();
		// The icon width is one twelfth of the strip. The title text plus a 6-pixel gap and the
		// icon are centred as one block: width 240, text 100, icon 20 gives x = (240 - 126) / 2 =
		// 57.
		titleW = target.getWidth() / 12;
		fieldHeight = Math.max(ListScreen.titleStyle.lineHeight, fieldHeight);

		x = (width - (ListScreen.titleStyle.measureWidth(title) + 6 + titleW)) / 2;
		g.setColor(Skin.palette[3]);
		NavigationUtils.drawSprite(g, target, 10, titleW, 0, x, y + fieldHeight/2 - scrollOffset, Graphics.VCENTER | Graphics.LEFT);
		// The text is centred vertically in the row as tall as the taller of icon and font,
		// matching the icon's VCENTER anchor.
		ListScreen.titleStyle.drawText(g, title, x + titleW + 6, y + 2 + (fieldHeight - ListScreen.titleStyle.lineHeight)/2 - scrollOffset);

		y += fieldHeight + 3;

		headerText.paintItems(g, 3, y - scrollOffset);

		TextBlock text = new TextBlock(ListScreen.selectedStyle, width - 6);
		// A null weatherText is shown as an empty string.
		text.layoutText(NavigationUtils.fillPlaceholders(weatherText == null ? "" : weatherText, "Wetterbericht", "5 Tage Wettervorschau"));
		// The scrollable height comes from what is painted, so it reflects the current weatherText
		// only after a paint.
		contentHeight = contentY + 3 + text.paintItems(g, 3, contentY - scrollOffset);

		super.paint(g);
	}

	/**
	 * CityEntry is a plain holder; set returns this so that an entry can be built and added in one
	 * expression.
	 */
	private static class CityEntry {
		public String name;
		public int latitude;
		public int longitude;

		public CityEntry set(String name, int latitude, int longitude) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;

			return this;
		}

		public String toString() {
			return name;
		}
	}
}
