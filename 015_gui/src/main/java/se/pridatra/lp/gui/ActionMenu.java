package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavState;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MenuEntry;

/**
 * Pop-up menu of commands for the screen it was opened over. Entries are stacked top to bottom in
 * the order they are added, and the shared entries always come last.
 */
public class ActionMenu extends Dialog {
	private BaseScreen target = null;
	private int itemHeight = Fonts.valueFont.lineHeight+1;
	private int savedY = 0;
	public ActionMenu(BaseScreen screen) {
		super(11, null);
		target=screen;
		width=screen.width;

		if(screen instanceof NavigationScreen) {
			NavState nav = Lightpilot.navState;
			Route route = nav.getRoute();
			GpsManager gps = Lightpilot.gps;
			this.addItem("Route neu berechnen", "2", (short) 600);
			// not offered while simulating
			if(gps.fix.state != 3) {
				if(nav.paused)
					this.addItem("Navigation fortsetzen", "5", (short) 602);
				else
					this.addItem("Nav. Unterbrechen", "5", (short) 601);
			}
			this.addItem("Routenübersicht", "8", (short) 603);
			
			if(route!=null && route.hasTraffic())
				this.addItem("Verkehrsanzeige", null, (short) 91);
			if(route!=null && route.pois!=null) 
				this.addItem("POIs anzeige", null, (short) 90);
			this.addItem("In der Nähe...", null, (short) 20);

			this.addItem(Colors.dayMode?"Standard (Tag)":"Nachtmodus", "9", (short) 92);
			
			boolean hasFix = gps.hasFix();
			// Together with the inner check, "Simulieren" appears only when simulation is
			// possible, there is no fix and a route exists.
			if(gps.canSimulate() && (hasFix || route!=null)) {
				if(!hasFix) {
					addItem("Simulieren", null, (short) 16);		
				}
			}
			this.addItem("Navigation abbrechen", "0", (short) 32);
		}
		else if(screen instanceof UnitsScreen) {
			if(Config.landUnits)
				this.addItem("Land Einheiten", "2", (short) 53);
			else
				this.addItem("Nautische Einheiten", "2", (short) 54);

			this.addItem("Alt. Koordinate", "5", (short) 55);
			this.addItem("Routenübersicht", "8", (short) 603);
			this.addItem("Navigation abbrechen", "0", (short) 32);
		}
		else if(screen instanceof MapScreen) {
			MapScreen mapScreen = (MapScreen)Lightpilot.getScreen(3);
			this.addItem("Zoom", "2", (short) 21);
			this.addItem("Zeigen", "5", (short) 41);
			if(mapScreen.followVehicle)
				this.addItem("Fahrzeugbegleiter aus", "6", (short) 70);
			else 
				this.addItem("Aktuelle Pos. zeigen", "6", (short) 503);
			this.addItem("Position finden", null, (short) 48);
		}
		// savedY marks where the shared entries begin; paint draws a separator line relative to
		// it. The extra 3 pixels leave a gap above that line.
		savedY = height;
		height+=3;
		addItem("GPS-Information", null, (short) 30);
		addItem("Einstellungen", null, (short) 31);
		addItem("Einen Anruf machen", null, (short) 93);

		// A menu taller than the screen is clipped to screen height and scrolls; its full height
		// is kept in contentHeight.
		if(height > screen.height) {
			scrollable=true;
			contentHeight=height;
			height = screen.height;
		}
		
		select(0);
	}
	/**
	 * Each entry starts one pixel above the current height, so neighbouring entries overlap by a
	 * pixel. height grows by itemHeight per entry, which is how the constructor measures the menu.
	 */
	public MenuEntry addItem(String label, String shortcut, short command) {
		MenuEntry mi = new MenuEntry(this, label, shortcut, command);
		mi.setBounds(2, height-1, width-3, itemHeight);
		addWidget(mi);
		height+=itemHeight;
		return mi;
	}
	public boolean handleKey(int key, boolean repeated) {
		// These two key codes close the menu without running a command; 268435203 is handled like
		// key 8.
		if(key == 268435205 || key == 268435204) {
			Lightpilot.closeMenu();
			return false;
		}
		else if(key == 268435203) {
			pressKey(8, repeated);
			return false;
		}
		else if(key >= '0' && key <= '9' && !repeated) {
			// digit shortcuts are passed on to the underlying screen
			Lightpilot.closeMenu();
			// The menu is closed before the target handles the digit. Repeated digits fall through
			// to the dialog instead.
			return target.handleKey(key, repeated);
		}
		return super.handleKey(key, repeated);
	}
	public void handleCommand(short command) {
		if(command!=32) // cancel nav, don't close menu
			Lightpilot.closeMenu();
		// GPS info, settings and phone call are handled here; every other command goes to the
		// screen the menu was opened over.
		switch(command) {
		case 0:
			break;
		case 30:
			Lightpilot.show(6, false);
			break;
		case 31:
			Lightpilot.show(13, false);
			break;
		case 93:
			MainMenu main = (MainMenu) Lightpilot.getScreen(0);
			Lightpilot.showInput(main, (short) 24, "Telefonnr. Eingeben", 
					ChoiceBox.phone, 20, "Anrufen", null,"");
			break;
		default:
			target.handleCommand(command);
		}
	}
	public void paint(Graphics g) {
		// Position is recomputed on every paint: centred horizontally and flush with the target's
		// bottom edge.
		setPosition((target.width-width)/2, target.height-height);
		super.paint(g);
		g.setColor(29);
		int y = cursorY+savedY-scrollY;
		g.drawLine(0, y, width, y);
		if(Display.isLandscape()) {
			g.drawImage(StringUtil.loadImage("/corner_lr_cross.png"), target.width, target.height, Graphics.RIGHT|Graphics.BOTTOM);
		}
		else {
			int y0 = target.height-height;
			g.drawImage(StringUtil.loadImage("/corner_ur_cross.png"), target.width, y0, Graphics.RIGHT|Graphics.TOP);
		}
	}
	
}
