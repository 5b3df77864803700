/*
 * Collects results that arrive through selectItem into a list and starts a GPS receiver search on
 * the row the user picks. Each onFrame clears the list and shows a dialog whose confirm button
 * sends event 18, which opens the map when the receiver already has results. A search shows a
 * progress dialog and schedules event 30 after 5000 ms, which hides the progress and goes back.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.MenuList;

public class SelectionScreen extends BaseScreen {

	private MenuList list = null;



	public SelectionScreen( Display2 parent ) {
		super( parent, 2, 16 );
		list = MenuList.create( this );
		addItem( list );
		setTitle( StringTable.strings[29] );
	}
	
	
	public void onFrame( int n ) {
		boolean isGoogle = Lightpilot.gpsReceiver.getLastResult() != null;
		// The title depends only on whether the GPS receiver has a last result.
		title = isGoogle ? StringTable.strings[197] : StringTable.strings[196];
		list.clear();
		String message = MapUtil.formatLocalized( 390, StringTable.strings[2] );
		Lightpilot.showDialog( new MessageDialog( title, message, StringTable.strings[2], 
				StringTable.strings[149], this, (short)18, (short)0, (short)0, null ) );
	}


	public boolean shouldRebuild() {
		int left = leftInset + 1;
		int width = getContentWidth();
		list.setBounds( 0, left, width, height - rightInset - left - 1 );
		return true;
	}
	
	
	
	public Vector collectCommands() {
		Vector cmds = new Vector();
		cmds.addElement( new MenuItem( StringTable.strings[161], (short)1 ) );
		return cmds;
	}


	
	/**
	 * A null result marks the end of results: with an empty list and this screen current, an alert
	 * is shown and the screen closes; with rows present, only the progress is hidden. Results
	 * whose toString is null are ignored. The title changes on the first row, and selection moves
	 * to a new row only when prefer is set or it is the only row, e.g. a third row with prefer
	 * false keeps the current selection.
	 */
	public void selectItem( Object res, boolean prefer ) {
		boolean search = ( Lightpilot.getCurrentScreenId() == 16 );
		if ( res != null ) {
			if ( res.toString() != null ) {
				int size;
				if ( list.getItemCount() == 0 ) {
					setTitle( StringTable.strings[586] );
				}
				list.addItem( res );
				size = list.getItemCount();

				if ( prefer || size == 1 ) {
					list.setSelectedIndex( size-1 );
				}
				refreshDisplay( false );
			}
		} else {
			if ( list.getItemCount() == 0 ) {
				if ( search ) {
					Lightpilot.showAlert( StringTable.strings[3], StringTable.strings[587], null );
					Lightpilot.goBack();
				}
			} else if ( search ) {
				Lightpilot.hideProgress();				
			}
		}
	}
	
	
	

	public void handleEvent( short event, Object arg ) {
		switch ( event ) {
			case 0:
				Lightpilot.goBack();
				break;
			case 1:
			case 22:
				Lightpilot.showDialog( new ProgressScreen( StringTable.strings[196], null, false, (short)-1, null ) );
				// Event 30 comes back to this screen after five seconds and closes it even if the
				// search has not finished.
				Lightpilot.uiState.schedule( 5000L, (short)30, this );
				Object sel = list.getSelectedItem();
				Lightpilot.gpsReceiver.search( sel );
				break;
			case 18: {
				int i = 0;
				if ( ( Lightpilot.gpsReceiver.hasResults() ) ) {
					Lightpilot.startRequest( StringTable.strings[261], (ServerRequest)null );
					Lightpilot.openMap( 0, 1 );
					refreshDisplay( false );
				}
				break;
			}
			case 30:
				if ( Lightpilot.isProgressVisible() ) {
					Lightpilot.hideProgress();
				}
				Lightpilot.goBack();
				break;
			default:
				break;
		}
	}

}
