/*
 * Shows the current route's instructions as a scrolling page that the Route draws itself, using
 * the Navigation object read from Lightpilot at construction. Keys 1 and 6 jump the scroll offset
 * to the previous or next instruction, and event 0 is the only event handled, going back.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigation;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.Route;

public class RouteScreen extends BaseScreen {

	private Navigation route = null;




	public RouteScreen( Display2 parent ) {
		super( parent, 1, 38 );
		title = StringTable.strings[556];
		smoothScroll = true;
		route = Lightpilot.navigation;
		mode = 0;
		setTitle( StringTable.strings[556] );
		setSoftKeys( StringTable.strings[139], (short)0, null, (short)-1 );
	}



	public boolean shouldRebuild() {
		return true;
	}



	private Route currentRoute() {
		return route.getCurrentRoute();
	}


	

	public void handleEvent( short event, Object arg ) {
		switch ( event ) {
			case 0:
				Lightpilot.goBack();
				break;
			default:
				break;
		}
	}


	public void paintItems( Graphics g ) {
		int y = leftInset;
		int w = getContentWidth(), h = height - (leftInset + rightInset);
		// drawInstructions returns the adjusted scroll offset in slot 0 and the drawn height in
		// slot 1; the top inset is added so scrolling reaches the last line.
		int result[] = currentRoute().drawInstructions( g, scrollOffset, 0, 
				y, w, h );
		scrollOffset = result[0];
		contentHeight = result[1] + leftInset;
		super.paintItems( g );
	}
	

	public boolean handleKey( int key, boolean repeat ) {
		switch ( key ) {
			case 1:
				scrollOffset = currentRoute().previousInstruction( scrollOffset );
				refreshDisplay( false );
				return true;
			case 6:
				scrollOffset = currentRoute().nextInstruction( scrollOffset );
				refreshDisplay( false );
				return true;
			// Returning false leaves key 8 unhandled here instead of passing it to the base class.
			case 8:
				return false;
			default:
				return super.handleKey( key, repeat );
		}
	}

	

}
