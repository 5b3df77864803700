/*
 * Lists settings categories as ChoiceRows whose command ids each open one sub-screen through
 * handleEvent. Other code calls openSettingsTab to open this screen with a given row focused: the
 * row's command id is stored in targetCommand and used up on the next refreshLayout. The general
 * and speed alert rows are added only when their screens report support.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;

public class SettingsScreen extends BaseScreen {


	private CellLayout menuItems = new CellLayout( false );
	
	// command of the row that gets focus on the next layout
	private int targetCommand = -1;


	/**
	 * Command 3 focuses the row with id 128, commands 4 and 13 the row with id 126, and any other
	 * command leaves targetCommand at -1 so no row is preset.
	 */
	public static void openSettingsTab( int cmd ) {
		SettingsScreen scr = (SettingsScreen)Lightpilot.getScreen( 29 );

		int x = -1;
		switch ( cmd ) {
		case 3:
			x = 128;
			break;
		case 4:
		case 13:
			x = 126;
			break;
		default:
			break;
		}

		scr.targetCommand = x;
		Lightpilot.showScreen( 29, false );
	}
	

	
	/**
	 * When a target is pending, the matching row is selected and the base layout refresh is
	 * skipped for that call; the target is then cleared so this happens once. If no row matches,
	 * nothing is selected.
	 */
	public void refreshLayout() {
		if ( targetCommand != -1 ) {
			// focus on menu item
			for ( int i = 0; i < menuItems.size(); i++ ) {
				if ( menuItems.getItem( i ).commandId == targetCommand ) {
					selectItem( i );
				}
			}
			targetCommand = -1;
		} else {
			super.refreshLayout();
		}
	}
	
	

	public SettingsScreen( Display2 parent ) {
		super( parent, 10, 29 );
		smoothScroll = true;
		setWrapAround( true );
		
		if ( GeneralSettingsScreen.isSupported() ) {
			menuItems.addItem( new ChoiceRow( this, "settingsGeneral_40x40", StringTable.strings[507], null, (short)125, 2 ) );
		}
		
		if ( SpeedAlertScreen.isSupported() ) {
			menuItems.addItem( new ChoiceRow( this, "settingsSpeedAlert_40x40", StringTable.strings[509], null, (short)127, 2 ) );
		}
	
		menuItems.addItem( new ChoiceRow( this, "settingsNavigation_40x40", StringTable.strings[508], null, (short)126, 2 ) );
		menuItems.addItem( new ChoiceRow( this, "settingsMap_40x40", StringTable.strings[505], null, (short)128, 2 ) );
		menuItems.addItem( new ChoiceRow( this, "settingsGps_40x40", StringTable.strings[506], null, (short)30, 2 ) );
		menuItems.addItem( new ChoiceRow( this, "settingsLanguage_40x40", StringTable.strings[510], null, (short)167, 2 ) );
	
		// Rows are added to the screen in the order they were added to the layout.
		menuItems.addAllTo( this );
		
		setLeftCommand( StringTable.strings[139] );
		setTitle( StringTable.strings[172] );
	}

	
	
	public boolean shouldRebuild() {
		// The cell layout positions every row from y 0 and returns the total height used for
		// scrolling.
		contentHeight = menuItems.layoutItems( this, 0 );
		return true;
	}
	



	public void handleEvent( short event, Object arg ) {
		switch ( event ) {
			case 0:
				Lightpilot.goBack();
				break;
			// Event 22 is turned into key 8 so the focused row runs its command.
			case 22:
				dispatchKey( 8, false );
				break;
			case 30:
				Lightpilot.showScreen( 5, true );
				break;
			case 125:
				Lightpilot.showScreen( 30, true );
				break;
			case 126:
				Lightpilot.showScreen( 31, true );
				break;
			case 127:
				Lightpilot.showScreen( 33, true );
				break;
			case 128:
				Lightpilot.showScreen( 32, true );
				break;
			case 167:
				Lightpilot.showScreen( 34, true );
				break;
			default:
				break;
		}
		
	}
	
	

}
