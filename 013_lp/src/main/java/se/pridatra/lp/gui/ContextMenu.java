/*
 * Builds a popup list of command buttons whose first section depends on which kind of screen
 * opened it (navigation, navigation info or a map frame), followed by a fixed section of three
 * items below a separator line. Each added button is stacked at the running height, so the height
 * grows by one row per item. If the total exceeds the parent screen, the popup becomes scrollable
 * and is clipped to the screen height. Keys and commands are either handled here (closing the
 * popup, showing screens, opening a phone number dialog) or passed back to the parent screen, and
 * paint re-anchors the popup at the parent's bottom edge on every draw.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class ContextMenu extends PopupPanel
{
	private BaseScreen parentScreen = null;
	/**
	 * One pixel more than the value font's height, so adjacent rows get a one-pixel gap.
	 */
	private int lineHeight = Fonts.valueFont.height + 1;
	/**
	 * Height at which the fixed section begins, recorded before the 3 px gap; paint draws the
	 * separator line from it.
	 */
	private int sectionStart = 0;
	
	public ContextMenu(BaseScreen screen)
	{
		super(11, null);
		
		parentScreen = screen;
		// The popup spans the parent's full width, so the centring in paint works out to x = 0.
		width = screen.width;
		
		// Menu depends on which screen is showing
		if( screen instanceof NavigationScreen )
		{
			RouteNavigator navigator = Lightpilot.navigator;
			Route route = navigator.getRoute();
			GpsTracker gps = Lightpilot.gpsTracker;
			
			addItem("Rutta om", "2", (short) 600);
			// Pause or resume is offered only when the fix type is not 3; the label and the
			// command (601 or 602) follow navigator.paused, and both share key "5".
			if( gps.lastPosition.fixType != 3 )
				if( navigator.paused )
					addItem("\u00c5teruppta navigation", "5", (short) 602);
				else
					addItem("Pausa navigation", "5", (short) 601);
			addItem("Visa \u00f6versikt", "8", (short) 603);
			if( (route != null) && route.hasTraffic() )
				addItem("Lista trafik", null, (short) 91);
			if( (route != null) && (route.poiList != null) )
				addItem("Lista POI", null, (short) 90);
			addItem("S\u00f6k i n\u00e4rheten", null, (short) 20);
			addItem(Palette.nightMode ? "Dagf\u00e4rger" : "Nattf\u00e4rger", "9", (short) 92);
			boolean driveRunning = gps.isDriveThreadRunning();
			// Taken together, the two conditions show "Simulera" only when the tracker is ready,
			// no drive thread is running and a route exists.
			if( gps.isReady() && (driveRunning || (route != null)) )
				if( !driveRunning )
					addItem("Simulera", null, (short) 16);
			addItem("Avbryt navigation", "0", (short) 32);
		}
		else if( screen instanceof NavigationInfoScreen )
		{
			if( Settings.nauticalUnits )
				addItem("Landenheter", "2", (short) 53);
			else
				addItem("Nautiska enheter", "2", (short) 54);
			addItem("Alt. koordinater", "5", (short) 55);
			addItem("Visa \u00f6versikt", "8", (short) 603);
			addItem("Avbryt navigation", "0", (short) 32);
		}
		else if( screen instanceof BaseFrame )
		{
			addItem("Zoom", "1,3", (short) 21);
			addItem("Visa", "5", (short) 41);
			if( Settings.followPosition )
				addItem("Bilf\u00f6ljning av", "6", (short) 70);
			else
				addItem("Visa nuv. pos.", "6", (short) 503);
			addItem("S\u00f6k position", null, (short) 48);
		}
		// Static part of menu: submenu  & options + separator
		sectionStart = height;
		// Leaves 3 px between the two sections for the separator line drawn in paint.
		height += 3;
		addItem("GPS-information", null, (short) 30);
		addItem("Inst\u00e4llningar", null, (short) 31);
		addItem("Ring samtal", null, (short) 93);
		
		// Height adjustments
		if( height > screen.height )
		{
			scrollable = true;
			fullHeight = height;
			height = screen.height;
		}
		
		// Preselects the first button, so the menu can be driven by keys at once.
		selectItem(0);
	}
	
	public Button addItem(String label, String key, short command) 
	{
		Button item = new Button(this, label, key, command);
		// Each button starts one pixel above the running height and is one row tall; for example,
		// with lineHeight 13 the first three buttons start at y = -1, 12 and 25.
		item.setBounds(2, height - 1, width - 3, lineHeight);
		addWidget(item);
		height += lineHeight;
		
		return item;
	}
	
	public boolean keyPressed(int keyDown, boolean holding) 
	{
		// Options menu on left and right keys when in pop-up
		if( (keyDown == 268435204) || (keyDown == 268435205) )
		{
			Lightpilot.closePopup();
			return false;
		}
		else if( keyDown == 268435203 )
		{
			handleAction(8, holding);
			return false;
		}
				
		// Digit keys '0' to '9' match the shortcut keys given in the labels, so a plain press
		// closes the popup and lets the parent screen act on the digit; a held digit falls through
		// to the default handling.
		if( (keyDown >= 48) && (keyDown <= 57) )
		{
			// Pass numeric keys to main screen if not handled
			if( !holding )
			{
				Lightpilot.closePopup();
				return parentScreen.keyPressed(keyDown, holding);
			}
		}
		
		return super.keyPressed(keyDown, holding);
	}
	
	public void onCommand(short command) 
	{
		// Every command except cancelling navigation closes the menu first
		if( command != 32 )
			Lightpilot.closePopup();
		switch( command )
		{
		// Close
		case 0:
			break;
		case 30:
			Lightpilot.showScreen(6, false);
			break;
		case 31:
			Lightpilot.showScreen(13, false);
			break;
		case 93:
			// The main menu screen (screen 0) owns the phone dialog and is given command 24, with
			// a 20-character limit in phone input mode.
			MainMenuScreen2 mainScreen = (MainMenuScreen2) Lightpilot.getScreen(0);
			
			Lightpilot.showInputDialog(mainScreen, (short) 24, "Ange tfn-nummer", ChoiceField.phoneMode, 20, "Ring", null, "");
			break;
		// Any menu option not handled here is passed to parent screen
		default:
			// This includes every screen-specific command added in the constructor, such as 600 to
			// 603, 90, 91 and 92.
			parentScreen.onCommand(command);
			break;
		}
	}
	
	public void paint(Graphics g)
	{
		// Re-anchoring on every paint keeps the bottom edge flush with the parent; for example, a
		// parent height of 320 and a popup height of 140 place the popup at y = 180.
		setPosition((parentScreen.width - width) / 2, parentScreen.height - height);
		super.paint(g);
		
		// Line separating static menu options from dynamic ones
		g.setColor(29);
		// The separator's y is sectionStart shifted by selectedY and the scroll offset, so it
		// moves with the scrolled items.
		int lineY = selectedY + sectionStart - scrollOffset;
		g.drawLine(0, lineY, width, lineY);
		
		// Draw corner "X"
		if( GameCanvas.isPortrait() )
		{
			g.drawImage(Format.loadImage("/corner_lr_cross.png"), 
					parentScreen.width, 
					parentScreen.height, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else
		{
			// In landscape the cross goes at the popup's top edge, on the right side of the
			// parent.
			int widgetX = parentScreen.height - height;

			g.drawImage(Format.loadImage("/corner_ur_cross.png"), 
					parentScreen.width, 
					widgetX, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
