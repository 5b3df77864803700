/*
 * Page for entering a longitude and a latitude. Event 18 checks that both trimmed fields have
 * text, then sends a coordinate request with this page as callback, and onData shows the returned
 * GeoPoint as a destination. Event 19 clears both fields, and event 0 first closes an open overlay
 * before leaving. open simply navigates to screen 35.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class NameEntryScreen extends Page {


	private SelectBox longitudeField = null, latitudeField = null;
	private Button sliderWidget;
	


	public static void open( int itemId ) {
		// The value is the item id of 009's result pager, which 012's destination screen does not take.
		Lightpilot.navigateTo( 35, true );
	}

	
	public NameEntryScreen( MainCanvas parent ) {
		super( parent, 7, 35 );
		scrolling = true;
		String lonLabel = StringTable.strings[5];
		String latLabel = StringTable.strings[4];
		longitudeField = SelectBox.create( this, lonLabel, true, SelectBox.MODE_COMPACT );
		longitudeField.hint = StringTable.strings[475];
		addItem( longitudeField );
		latitudeField = SelectBox.create( this, latLabel, true, SelectBox.MODE_COMPACT );
		latitudeField.hint = StringTable.strings[474];
		addItem( latitudeField );
		// The back command sends event 0 and the second command sends event 18, the one that
		// submits the coordinates.
		menuItems = new ActionCommand[] { ActionCommand.create( StringTable.strings[139], (short)0, 2 ), ActionCommand.create( StringTable.strings[147], (short)18, 1 ) };
		title = StringTable.strings[106];
		setFocus( 0 );
	}

	
	public void layout() {
		int w = width;
		int w2 = w - 2 * 8;
		// The first field starts below a 26-pixel top area plus one label line and an 8-pixel gap.
		int y = 26 + ListScreen.scrollMetrics.lineHeight + 8;
		longitudeField.setBounds( 8, y, w2, ListScreen.lineHeight );
		
		// Reserves label and footnote space between fields; e.g. lineHeight 20, scrollMetrics 14,
		// selectedStyle 12 moves y by 53.
		y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;
		latitudeField.setBounds( 8, y, w2, ListScreen.lineHeight );


		y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 4;

		// The button is at least a third of the width or its label plus 6, and is pushed toward
		// the bottom, e.g. height 320 and spacing 30 give y at least 320 - 30 - 40 = 250.
		if ( sliderWidget != null ) {
			int bw = Math.max( w/3, ListScreen.titleStyle.measureWidth( sliderWidget.label ) + 6 );
			y = Math.max( height - ListScreen.spacing - 10 * 4, y );
			sliderWidget.setBounds( (w-bw)/2, y, bw, ListScreen.spacing );
			y = sliderWidget.posY + sliderWidget.height + 8;
		}

		contentHeight = y;
		// Scrolling is enabled only when the laid-out content is taller than the page.
		scrolling = contentHeight > height;
	}
	


	public void onCode( short event ) {
		switch ( event ) {
			case 0:
				if ( overlay != null ) {
					overlay = null;
					updateDisplay( false );
				} else if ( ! isClosable() ) {
					Lightpilot.popHistory();
				}
				break;
				
			case 18:
				String lonText = longitudeField.getText().trim();
				String latText = latitudeField.getText().trim();
				boolean empty = false;
				// A field with only whitespace counts as empty; no number format check happens
				// before the request.
				if ( lonText.length() == 0 || latText.length() == 0 ) {
					empty = true;
				}
				if ( empty ) {
					Lightpilot.showMessage( StringTable.strings[3], StringTable.strings[365], null );
				} else {
					ServerRequest sdr = ServerRequest.createCoordRequest( lonText, latText, this );
					Lightpilot.showRequest( StringTable.strings[258], sdr );
				}
				break;
				
			case 19:
				longitudeField.setValue( "" );
				latitudeField.setValue( "" );
				updateDisplay( false );
				break;

			default:
				break;
		}
	}	



	public void onData( int res, Object arg ) {
		// arg is taken as the GeoPoint from the coordinate request and wrapped in a RouteItem of
		// type 3 labelled with string 31.
		DestinationScreen.showDestination( new RouteItem( (byte)3, StringTable.strings[31], null, (GeoPoint)arg ), true );
	}

	
	public void paint( Graphics g ) {
		super.paint( g );
	}
	

	public void onShow() {
		// Focus goes back to the longitude field each time the screen is shown.
		setFocus( 0 );
	}
	

}
