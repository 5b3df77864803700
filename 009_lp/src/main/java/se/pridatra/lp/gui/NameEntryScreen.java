package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

public class NameEntryScreen extends BaseScreen {


	private ChoiceBox nameField = null, secondField = null;
	private Button sliderWidget;
	


	public static void setValue( int val ) {
		// The value is stored as the item id, and onResult passes it on as getItemId().
		Lightpilot.getScreen( 35 ).setItemId( val );
		Lightpilot.showScreen( 35, true );
	}

	
	public NameEntryScreen( GameScreen parent ) {
		super( parent, 7, 35 );
		smoothScroll = true;
		String todo = StringTable.strings[5];
		String note = StringTable.strings[4];
		nameField = ChoiceBox.create( this, todo, true, ChoiceBox.FLAG_WRAP );
		nameField.footnote = StringTable.strings[475];
		addItem( nameField );
		secondField = ChoiceBox.create( this, note, true, ChoiceBox.FLAG_WRAP );
		secondField.footnote = StringTable.strings[474];
		addItem( secondField );
		setSoftKeys( StringTable.strings[139], (short)0, StringTable.strings[147], (short)18 );
		setTitle( StringTable.strings[106] );
		selectItem( 0 );
	}

	
	public boolean shouldRebuild() {
		int w = getContentWidth();
		int w2 = w - 2 * 8;
		int y = leftInset + WidgetScreen.scrollMetrics.lineHeight + 8;
		nameField.setBounds( 8, y, w2, WidgetScreen.lineHeight );
		
		// Reserves label and footnote space between fields; e.g. lineHeight 20, scrollMetrics 14,
		// smallFont 12 moves y by 53.
		y += WidgetScreen.lineHeight + WidgetScreen.scrollMetrics.lineHeight + WidgetScreen.smallFont.lineHeight + 4 + 3;
		secondField.setBounds( 8, y, w2, WidgetScreen.lineHeight );


		y += WidgetScreen.lineHeight + WidgetScreen.smallFont.lineHeight + 4;

		if ( sliderWidget != null ) {
			int bw = sliderWidget.getPreferredWidth( w/3 );
			// The slider sits 40 px above the bottom soft keys, but never over the fields.
			y = Math.max( height - rightInset - WidgetScreen.selectedLine - 10 * 4, y );
			sliderWidget.setBounds( (w-bw)/2, y, bw, WidgetScreen.selectedLine );
			y = sliderWidget.posY + sliderWidget.height + 8;
		}

		contentHeight = y;
		// Smooth scrolling is on only when the content is taller than the visible area.
		smoothScroll = contentHeight > height - rightInset;
		return true;
	}
	


	public void handleEvent( short event, Object arg ) {
		switch ( event ) {
			case 0:
				// Back closes a modal widget first, then an open menu, and only then leaves.
				if ( modalWidget != null ) {
					modalWidget = null;
					refreshDisplay( false );
				} else if ( ! closeMenu() ) {
					Lightpilot.goBack();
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
					Lightpilot.showAlert( StringTable.strings[3], StringTable.strings[365], null );
				} else {
					ServerRequest sdr = ServerRequest.createCoordRequest( name, coord, this );
					Lightpilot.startRequest( StringTable.strings[258], sdr );
				}
				break;
				
			case 19:
				// Event 19 clears both fields.
				nameField.setValue( "" );
				secondField.setValue( "" );
				refreshDisplay( false );
				break;

			default:
				break;
		}
	}	



	public void onResult( ServerRequest req, int res, Object arg ) {
		// arg is the GeoPoint from the coordinate request.
		ItemPagerScreen.showItem( new PlaceItem( (byte)3, StringTable.strings[31], null, (GeoPoint)arg ), true, 0, getItemId() );
	}

	
	public void paintItems( Graphics g ) {
		mode = getFocusedItem().getAlignment();
		super.paintItems( g );
	}
	

	public void onFrame( int n ) {
		// Focus goes back to the name field on every frame.
		requestFocus( nameField );
	}
	

}
