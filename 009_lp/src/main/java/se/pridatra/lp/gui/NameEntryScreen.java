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


	private SelectBox nameField = null, secondField = null;
	private Button sliderWidget;
	


	public static void setValue( int val ) {
		// The value is the item id of 009's result pager, which 012's destination screen does not take.
		Lightpilot.navigateTo( 35, true );
	}

	
	public NameEntryScreen( MainCanvas parent ) {
		super( parent, 7, 35 );
		scrolling = true;
		String todo = StringTable.strings[5];
		String note = StringTable.strings[4];
		nameField = SelectBox.create( this, todo, true, SelectBox.MODE_COMPACT );
		nameField.hint = StringTable.strings[475];
		addItem( nameField );
		secondField = SelectBox.create( this, note, true, SelectBox.MODE_COMPACT );
		secondField.hint = StringTable.strings[474];
		addItem( secondField );
		menuItems = new ActionCommand[] { ActionCommand.create( StringTable.strings[139], (short)0, 2 ), ActionCommand.create( StringTable.strings[147], (short)18, 1 ) };
		title = StringTable.strings[106];
		setFocus( 0 );
	}

	
	public void layout() {
		int w = width;
		int w2 = w - 2 * 8;
		int y = 26 + ListScreen.scrollMetrics.lineHeight + 8;
		nameField.setBounds( 8, y, w2, ListScreen.lineHeight );
		
		// Reserves label and footnote space between fields; e.g. lineHeight 20, scrollMetrics 14,
		// selectedStyle 12 moves y by 53.
		y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;
		secondField.setBounds( 8, y, w2, ListScreen.lineHeight );


		y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 4;

		if ( sliderWidget != null ) {
			int bw = Math.max( w/3, ListScreen.titleStyle.measureWidth( sliderWidget.label ) + 6 );
			// The slider sits 40 px above the bottom soft keys, but never over the fields.
			y = Math.max( height - ListScreen.spacing - 10 * 4, y );
			sliderWidget.setBounds( (w-bw)/2, y, bw, ListScreen.spacing );
			y = sliderWidget.posY + sliderWidget.height + 8;
		}

		contentHeight = y;
		// Smooth scrolling is on only when the content is taller than the visible area.
		scrolling = contentHeight > height;
	}
	


	public void onCode( short event ) {
		switch ( event ) {
			case 0:
				// Back closes a modal widget first, then an open menu, and only then leaves.
				if ( overlay != null ) {
					overlay = null;
					updateDisplay( false );
				} else if ( ! isClosable() ) {
					Lightpilot.popHistory();
				}
				break;
				
			case 18:
				// Both fields are trimmed, so whitespace alone counts as empty.
				String name = nameField.getText().trim();
				String coord = secondField.getText().trim();
				boolean empty = false;
				if ( name.length() == 0 || coord.length() == 0 ) {
					empty = true;
				}
				if ( empty ) {
					Lightpilot.showMessage( StringTable.strings[3], StringTable.strings[365], null );
				} else {
					ServerRequest sdr = ServerRequest.createCoordRequest( name, coord, this );
					Lightpilot.showRequest( StringTable.strings[258], sdr );
				}
				break;
				
			case 19:
				// Event 19 clears both fields.
				nameField.setValue( "" );
				secondField.setValue( "" );
				updateDisplay( false );
				break;

			default:
				break;
		}
	}	



	public void onData( int res, Object arg ) {
		// arg is the GeoPoint from the coordinate request.
		DestinationScreen.showDestination( new RouteItem( (byte)3, StringTable.strings[31], null, (GeoPoint)arg ), true );
	}

	
	public void paint( Graphics g ) {
		super.paint( g );
	}
	

	public void onShow() {
		// Focus goes back to the name field each time the screen is shown.
		setFocus( 0 );
	}
	

}
