/*
 * Shows a weather screen where the user picks a place from a fixed list, with the current position
 * first, and asks for its forecast. onShow runs layout, which positions the widgets and computes
 * contentY. paint then steps down through the same heights, so the title and description it draws
 * line up with those widgets. The forecast command builds a Destination from the selected entry,
 * opens PoiDetails for it and forwards the same command to screen 7. paint renders whatever the
 * public weatherText field holds below the controls.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Point;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ChoiceField;

public class WeatherScreen extends BaseScreen {
	private TextBlock description;
	private ChoiceField placeList;
	private int contentY;
	public String weatherText;
	private ActionButton weatherButton;

	public WeatherScreen(ScreenManager manager) {
		super(manager, 4, 26);
		modal = true;
		menuItems = new Command2[4];
		menuItems[0] = Command2.create("Selecteren", (short) 22, 1);
		menuItems[1] = Command2.create("Weerbericht", (short) 110, 2);

		placeList = new ChoiceField(this, "Plaats", false);
		addWidget(placeList);

		// Without the on-screen button, the forecast is still reachable through menu command 110.
		if (!Lightpilot.buttonsHidden) {
			weatherButton = new ActionButton(this, "Weerbericht", (short) 110);
			addWidget(weatherButton);
		}

		title = "Weer";

		setFocusedIndex(0);

		// The first entry's coordinates are never read, because onCommand uses the GPS position
		// whenever index 0 is selected, so this entry must stay first.
		Vector list = new Vector();
		list.addElement(new Place("Huidige positie", 0, 0));
		list.addElement(new Place("Almere", 5237497, 521931));
		list.addElement(new Place("Amsterdam", 5237308, 489426));
		list.addElement(new Place("Apeldoorn", 5221179, 596757));
		list.addElement(new Place("Arnhem", 5198327, 591096));
		list.addElement(new Place("Breda", 5159303, 474934));
		list.addElement(new Place("Den Haag", 5206843, 427632));
		list.addElement(new Place("Eindhoven", 5144192, 548089));
		list.addElement(new Place("Enschede", 5222178, 688827));
		list.addElement(new Place("Groningen", 5321112, 656335));
		list.addElement(new Place("Haarlem", 5238852, 463142));
		list.addElement(new Place("Leeuwarden", 5319989, 579710));
		list.addElement(new Place("Maastricht", 5084952, 570287));
		list.addElement(new Place("Nijmegen", 5184217, 585343));
		list.addElement(new Place("Rotterdam", 5191293, 448237));
		list.addElement(new Place("Tilburg", 5155877, 508238));
		list.addElement(new Place("Utrecht", 5209005, 511165));
		list.addElement(new Place("Bangkok", 1377870, 10057580));
		list.addElement(new Place("Kaapstad ", -3392128, 1842649));
		list.addElement(new Place("Londen", 5150390, -12442));
		list.addElement(new Place("New York", 4077409, -7397160));
		list.addElement(new Place("Parijs", 4885770, 234372));
		list.addElement(new Place("Sydney", -3387914, 15120935));

		placeList.setItems(list, 0, (short) 1);
	}

	public void onShow() {
		prepare();
		layout();
	}

	public void layout() {
		int itemWidth = width - 12;
		// These vertical steps must match paint: 26 plus the title row plus 9 equals paint's 32
		// plus the row plus 3, so the description lands where layout counted it.
		int y = 26;

		// title row: icon or title text, whichever is taller
		y += Math.max(NavUtils.loadImage("/mainMenuIcons.png").getHeight(), UiFonts.bodyFont.height) +
				6 + 3;

		description = new TextBlock("Selecteer een plaats uit de lijst om het weerbericht te zien.", UiFonts.scrollSettings,
				width - 6);
		y += description.getHeight();

		placeList.setBounds(6, y, itemWidth, UiFonts.marginTop);
		y += UiFonts.marginTop + 3;

		if (weatherButton != null) {
			// A label wider than a third of the screen gets half of it. For example, width 240
			// gives 80, and a label measuring 90 plus 6 gets a 120-wide button centred at x 60.
			int buttonWidth = UiFonts.bodyFont.stringWidth(weatherButton.label) + 6 > width / 3
					? width / 2 : width / 3;

			weatherButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, UiFonts.marginLeft);
		}
		// y advances even when there is no button, so contentY and the weather text sit at the
		// same place either way.
		y += UiFonts.marginLeft + 3;
		contentY = y + 3;
	}

	public void onCommand(short commandId) {
		switch (commandId) {
			case 0:
				// Back first dismisses an open popup and closes the screen only when none is
				// shown.
				if (popup != null) {
					popup = null;
					setPopupShown(false);
				} else {
					Lightpilot.closeScreen();
				}
				break;

			case 22:
				handleKey(8, false);
				break;

			case 110:
				int placeIndex = placeList.getSelectedIndex();
				Place place = (Place)placeList.getSelectedItem();
				Destination destination = new Destination();
				// Index 0 takes the live GPS position, while the name still comes from the list
				// entry.
				destination.position = (placeIndex == 0) ? Lightpilot.gps.position :
						new Point(place.x, place.y);
				destination.setName(place.name);

				PoiDetails.show(destination, true);
				Lightpilot.getScreen(7).onCommand((short) 110);
				return;
		}
	}

	public void paint(Graphics g) {
		int y = 32;
		Image icon = NavUtils.loadImage("/mainMenuIcons.png");
		int iconHeight = icon.getHeight();
		// The image is a strip of 12 equal frames, and frame 10 is drawn beside the title.
		int iconWidth = icon.getWidth() / 12;
		int lineHeight = Math.max(UiFonts.bodyFont.height, iconHeight);
		int textWidth = UiFonts.bodyFont.stringWidth(title);
		int contentWidth = textWidth + 6 + iconWidth;
		int contentX = (width - contentWidth) / 2;
		g.setColor(Colors.palette[3]);
		NavUtils.drawSpriteFrame(g, icon, 10, iconWidth, 0, 
				contentX, y + (lineHeight / 2) - scrollOffset, Graphics.VCENTER | Graphics.LEFT);
		UiFonts.bodyFont.drawString(g, title, contentX + iconWidth +
				6, 2 + y + ((lineHeight - UiFonts.bodyFont.height) / 2) - scrollOffset);

		y += lineHeight + 3;

		description.draw(g, 3, y - scrollOffset);

		// The text block is rebuilt on every paint, so a new weatherText shows on the next repaint
		// without any other call.
		TextBlock textBlock = new TextBlock(UiFonts.titleFont, width - 6);
		String text = weatherText == null ? "" : weatherText;
		text = NavUtils.fillTwoPlaceholders(text, "Weerbericht", "Weersvooruitzicht");
		textBlock.setText(text);

		// contentBottom is recomputed from what draw returns, so it follows the length of the
		// current text.
		contentBottom = contentY + 3 + textBlock.draw(g, 3, contentY - scrollOffset);

		super.paint(g);
	}

	private static class Place {
		public String name;
		public int x;
		public int y;

		Place(String name, int x, int y) {
			this.name = name;
			this.x = x;
			this.y = y;
		}

		/**
		 * Returning the name lets anything that prints a Place show just the place name.
		 */
		public String toString() {
			return name;
		}
	}
}
