/*
 * Shows a selectable list of places, site attachments or traffic messages in a MenuList, and turns
 * the chosen row into an action that depends on the screen id. The list is filled by one of three
 * setters: setSource from a CameraSite, setDataSource from a Site's attachments, or setSourceList
 * from a TrafficInfo, each clearing the list first. The screen with id 9 also gets previous and
 * next page buttons, which send a POI request for a neighbouring page; onResult then refills the
 * list through setSource. shouldRebuild sizes the list and buttons and is rerun after setSource
 * and setSourceList so button visibility follows the new source.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.IconItem;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Site;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.MenuList;

public class ItemListScreen extends BaseScreen {


	/**
	 * When this is a Site, its lineWidth is used as the current page number and its lineColor as
	 * the last page.
	 */
	private CameraSite source = null;
	private TrafficInfo sourceList = null;
	private MenuList listWidget = null;
	private Button prevButton = null, nextButton = null;
	/**
	 * Receiver of the chosen row when mode2 is 10; its type decides whether it gets fillFromResult
	 * or showResult.
	 */
	private BaseScreen subScreen = null;

	

	/**
	 * Id 18 gets only a left command, every other id also a right soft key sending event 66; only
	 * id 9 creates the page buttons.
	 */
	public ItemListScreen( Display2 parent, int id ) {
		super( parent, 4, id );

		if ( id == 18 ) {
			mode = 2;
			setLeftCommand( StringTable.strings[139] );
		} else {
			mode = 1;
			setSoftKeys( StringTable.strings[139], (short)0, StringTable.strings[145], (short)66 );
		}
		setWrapAround( true );
		
		if ( id == 26 || id == 27 ) {
			title = id == 26 ? "Sélectionnez une thématique" : "Sélectionnez une activité";
		}
		
		listWidget = MenuList.create( this );
		addItem( listWidget );
		
		if ( id == 9 ) {
			// add button headers
			prevButton = new Button( this, (Fonts.touchscreen ? "" : "[1] " ) 
					+ StringTable.strings[221], (short)117 );

			nextButton = new Button( this, StringTable.strings[220] 
					+ (Fonts.touchscreen ? "" : " [3]" ), (short)118 );

			addItem( prevButton );
			addItem( nextButton );
		}
	}

	

	/**
	 * beginWait(500) is called on the first frame only.
	 */
	public void onFrame( int n ) {
		if ( n == 1 ) {
			beginWait( 500 );
		}
	}


	/**
	 * The list fills the area between the insets, and shrinks when page buttons are shown. Example
	 * with width 240: bw = (240 - 16) / 2 = 112, so the previous button sits at x 4 and the next
	 * at 240 - 4 - 112 = 124, and the list loses 8 plus one button line, plus one more for its
	 * bottom line.
	 */
	public boolean shouldRebuild() {
		int w = getContentWidth();
		int y = leftInset + 1;
		int h = height - y - 1 - rightInset;
		int buttonY = height - rightInset - Fonts.selectedLine - 4;
		// Reset on every pass so the bottom line only shows while a page button is visible.
		listWidget.showBottomLine = false;

		if ( prevButton != null ) {
			prevButton.visible = false;
			nextButton.visible = false;

			if ( source instanceof Site ) {
				Site poiSource = (Site)source;
				int c = poiSource.lineWidth;
				int l = poiSource.lineColor;
				// Previous appears from page 2 on, next while the current page is below the last
				// one.
				prevButton.visible = c > 1;
				nextButton.visible = l > c;
				
				if ( prevButton.visible || nextButton.visible ) {
					int bw = (w - 16) / 2;
					prevButton.setBounds( 4, buttonY, bw, Fonts.selectedLine );
					nextButton.setBounds( w - 4 - bw, buttonY, bw, Fonts.selectedLine );
					h -= 4 * 2 + Fonts.selectedLine;
					if ( ! listWidget.showBottomLine ) {
						listWidget.showBottomLine = true;
						h--;
					}
				}
			}
		}
			
		listWidget.setBounds( 0, y, w, h );
		return true;
	}


	private void updateTitle() {
		String s = null;
		// The CameraSite wins over the TrafficInfo when both are set.
		if ( source != null ) s = source.toString();
		else if ( sourceList != null ) s = sourceList.toString();
		setTitle( s );
	}
	

	public void setSource( CameraSite cs, int src ) {
		setItemId( src );
		source = cs;
		updateTitle();

		int idx = 0;
		listWidget.clear();
		listWidget.typeAhead = cs.currentIndex == 0;
		listWidget.firstSearchIndex = 1;
		// Selection is restored by identity with cs.selected; if no row matches, the first row is
		// selected.
		for ( int i = 0; i < cs.size(); i++ ) {
			PlaceItem air = cs.get( i );
			listWidget.addItem( air );
			if ( cs.selected == air ) {
				idx = i;
			}
		}
		listWidget.setSelectedIndex( idx );
		shouldRebuild();
	}

	
	/**
	 * The title comes from site.iconUrl, and the right soft key becomes event 22, which
	 * handleEvent treats like event 1.
	 */
	public void setDataSource( Site site ) {
		source = site;
		IconItem air[] = site.attachments;
		listWidget.clear();
		for ( int i = 0; i < air.length; i++ ) {
			listWidget.addItem( air[i] );
		}
		listWidget.setSelectedIndex( 0 );
		title = site.iconUrl;
		setTitleAndSubtitle( title, null );
	
		// The map panel placeholder is filled only while screen 12 is the current screen.
		if ( Lightpilot.getCurrentScreenId() == 12 && title != null ) {
			MapUtil.fillPlaceholder( panel, title );
		}
		setSoftKeys( StringTable.strings[139], (short)0, StringTable.strings[163], (short)22 );
	}


	public void setSourceList( TrafficInfo ct ) {
		sourceList = ct;
		updateTitle();
		listWidget.clear();
		for ( int i = 0; i < ct.size(); i++ ) {
			listWidget.addItem( ct.get( i ) );
		}
		listWidget.setSelectedIndex( 0 );
		shouldRebuild();
	}

	

	
	public void paintItems( Graphics g ) {
		// mode follows the alignment of whichever item has focus, refreshed before each paint.
		mode = getFocusedItem().getAlignment();
		super.paintItems( g );
	}



	public Vector collectCommands() {
		Vector cmds = new Vector();
		
		// For mode2 9 the route command needs an area on the source, save and share need a
		// connection, and the language menu is left out only for a Site whose visible flag is
		// false.
		if ( mode2 == 9 ) {
			PlaceItem pi = (PlaceItem)listWidget.getSelectedItem();
			boolean online = isOnline();
			if ( source != null && source.getArea() != null ) {
				cmds.addElement( new MenuItem( StringTable.strings[130], (short)3 ) );
			}
			
			if ( online ) {
				pi.addSaveAction( cmds );
				pi.addShareAction( cmds );
			}
			
			boolean visible = true;
			if ( source instanceof Site ) {
				Site poiSource = (Site)source;
				visible = poiSource.visible;				
			}
			if ( visible ) {
				MapUtil.addLanguageMenu( cmds, source.currentIndex );
			}
		} else if ( mode2 != 12 && mode2 != 10 && mode2 != 26 && mode2 != 27 && mode2 == 18 ) {
		}
		
		return cmds;
	}
	

	// selected item in item screen
	private PlaceItem selectedItem() {
		Object o = listWidget.getSelectedItem();
		PlaceItem air = null;
		if ( o instanceof PlaceItem ) {
			air = (PlaceItem)o;
		} 
		return air;
	}

	
	
	
	/**
	 * The selected place is read once before the switch; it is null when the selected row is not a
	 * PlaceItem.
	 */
	public void handleEvent( short event, Object arg ) {
		final PlaceItem sel = selectedItem();
		switch ( event ) {
			case 0:
				Lightpilot.goBack();
				break;
			
			case 1:
			case 22:
				// With the list focused the result depends on mode2: 9 runs the place's action, 12
				// requests details of the chosen attachment for screen 11, 10 hands the place to
				// subScreen and goes back, and any other value except 26 and 27 opens the traffic
				// message pager.
				if ( getFocusedItem() == listWidget ) {
					if ( mode2 == 9 ) {
						if ( sel != null ) {
							sel.performAction( mode2, getItemId(), false, null );
						}
					} else if ( mode2 == 12 ) {
						Site site = (Site)source;
						IconItem icon = (IconItem)listWidget.getSelectedItem();
					
						ServerRequest poi = ServerRequest.createPoiRequest( new Site( site, icon.details ), 0, Lightpilot.getScreen( 11 ) );
						Lightpilot.startRequest( StringTable.strings[250], poi );
					} else if ( mode2 == 10 ) {
						if ( subScreen instanceof AddressSearchScreen ) {
							AddressSearchScreen mdr = (AddressSearchScreen)subScreen;
							mdr.fillFromResult( sel );
						} else if ( subScreen instanceof SpeedListener ) {
							SpeedListener sl = (SpeedListener)subScreen;
							sl.showResult( sel );
						}
						Lightpilot.goBack();
					} else {
						if ( mode2 != 26 && mode2 != 27 ) {
							ItemPagerScreen.showPlace( (TrafficMessage)listWidget.getSelectedItem(), false );
						}
					}
				} else {
					// the buttons have focus
					dispatchKey( 8, false );
				}
				break;
	
			// Mode2 9 sends the source as a route to map screen 3; every other mode adds a marker
			// for the traffic list's area.
			case 3:
				if ( mode2 == 9 ) {
					if ( source.getArea() != null ) {
						((MapScreen)Lightpilot.getScreen( 3 )).setRoute( source );
					}
				} else {
					((MapScreen)Lightpilot.getScreen( 3 )).addMarker( sourceList.getArea(), null );
				}
				break;

			case 8:
			case 13:
			case 148:
			case 179:
				if ( sel != null ) {
					sel.runAction( event, (Object)null );
				}
				break;

			case 34:
			case 35:
				// Event 34 stores 1 and event 35 stores 0; the setting is saved before being
				// applied to the source, and setSource then rebuilds the rows with the stored
				// selection.
				Settings.mapDetail = event == 34 ? 1 : 0;

				Lightpilot.saveSettings();
				source.setIndex( Settings.mapDetail );
				listWidget.typeAhead = source.currentIndex == 0;
				setSource( source, getItemId() );
				updateTitle();
				refreshDisplay( false );
				break;

			case 39:
				break;

			case 117:
			case 118: {
				Site oi = (Site)source;
				// Asks for the page next to the current one, e.g. lineWidth 2 gives page 3 for
				// event 118 and page 1 for event 117; this screen is the callback, so onResult
				// shows the page.
				ServerRequest poi = 
					ServerRequest.createPoiRequest( oi, oi.lineWidth + (event == 118 ? 1 : -1), this );
				Lightpilot.startRequest( StringTable.strings[250], poi );
				break;
			}
				
			default:
				super.handleEvent( event, arg );
				break;
		}
	}
	

	
	/**
	 * With no modal widget the key is first mapped by MapUtil.passThrough, and keys 5 and 2 are
	 * forced to the character codes of '3' and '1'. Page keys act only on a first press and only
	 * while their button is visible; a handled key returns false without reaching the base class.
	 */
	public boolean dispatchKey( int key, boolean repeat ) {
		int mapped = key;
		if ( modalWidget == null ) {
			mapped = MapUtil.passThrough( key );
			// keys 5 and 2 act as the digit keys of the page buttons
			if ( key == 5 ) {
				mapped = 51;
			} else if ( key == 2 ) {
				mapped = 49;
			}
		}
		
		if ( ! repeat && mapped == 51 )
			if ( nextButton != null && nextButton.visible ) {
				handleEvent( (short)118, null );
				return false;
			}
		if ( ! repeat && mapped == 49 )
			if ( prevButton != null && prevButton.visible ) {
				handleEvent( (short)117, null );
				return false;
			}
		// This key runs action 142 on the selected place when it has extraInfo, and is consumed
		// even when it does not.
		if ( !repeat && key == 268435207 ) {
			PlaceItem sel = selectedItem();
			if ( sel != null && sel.extraInfo != null ) {
				sel.runAction( (short)142, null );
			}
			return false;
		}
		return super.dispatchKey( key, repeat );
	}



	/**
	 * arg is the Site of the requested page; the screen keeps its item id and the progress
	 * indicator is closed after the list is refilled.
	 */
	public void onResult( ServerRequest req, int res, Object arg ) {
		Site ot = (Site)arg;
		setSource( ot, getItemId() );
		Lightpilot.hideProgress();
	}
	

}
