/*
 * Settings page holding a checkbox bound to Settings.confirmExit, with layout for two choice boxes
 * bound to Settings.pinMode and Settings.mapTheme when speedLimitWidget exists. onFrame loads the
 * stored values into the widgets; leaving with event 0 or 8 first closes any modal widget, and
 * otherwise, if hasChanges finds a difference, copies the checkbox state back and saves settings.
 * paintItems does the layout itself and sets contentHeight.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;

public class SpeedAlertScreen extends BaseScreen {

	
	/**
	 * Always returns true, so SettingsScreen always adds the speed alert row.
	 */
	public static boolean isSupported() {
		int i = 0;
		return true;
	}
	
	private ChoiceBox speedLimitWidget;
	private ChoiceBox alertWidget;
	private CheckBox nameWidget;
	

	public SpeedAlertScreen( Display2 parent ) {
		super( parent, 11, 33 );
		smoothScroll = true;

		nameWidget = new CheckBox( this, StringTable.strings[528], true );
		addItem( nameWidget );

		setLeftCommand( StringTable.strings[139] );
	
		setTitle( StringTable.strings[514] );
	}



	public void onFrame( int n ) {
		if ( nameWidget != null ) {
			nameWidget.setChecked( Settings.confirmExit );
		}
		
		if ( speedLimitWidget != null ) {
			speedLimitWidget.selectIndex( Settings.pinMode );
			alertWidget.selectIndex( Settings.mapTheme );
		}
	}
	

	
	public boolean shouldRebuild() {
		return true;
	}
	
	
	public boolean handleKey( int key, boolean repeat ) {
		return super.handleKey( key, repeat );
	}
	

	/**
	 * mapTheme is compared only while alertWidget is visible, which paintItems sets when the first
	 * choice box is not at index 0.
	 */
	private boolean hasChanges() {
		boolean changed = false;
		if ( nameWidget != null ) {
			changed |= Settings.confirmExit != nameWidget.getChecked();
		}
		if ( speedLimitWidget != null ) {
			changed |= Settings.pinMode != speedLimitWidget.getSelectedIndex();
			if ( alertWidget.visible ) {
				changed |= Settings.mapTheme != alertWidget.getSelectedIndex();
			}
		}
		return changed;
	}
	
	
	
	public void handleEvent( short event, Object arg ) {
		switch ( event ) {
			case 0:
			case 8:
				// A first back press only closes an open modal widget; the screen stays.
				if ( modalWidget != null ) {
					modalWidget = null;
					refreshDisplay( false );
					break;
				}
				if ( hasChanges() ) {
					if ( nameWidget != null ) {
						Settings.confirmExit = nameWidget.getChecked();
					}
					Lightpilot.saveSettings();
				}
				Lightpilot.goBack();
				break;
			case 22:
				dispatchKey( 8, false );
				break;
			default:
				break;
		}
	
	}
	

	
	/**
	 * A margin of 8 is kept on each side, so a content width of 240 leaves 224 for the widgets.
	 * Positions are stored unscrolled while drawn text subtracts scrollOffset.
	 */
	public void paintItems( Graphics g ) {
		g.setColor( Colors.palette[3] );
		int width = getContentWidth();
		int y = leftInset + 8;
		ChoiceBox cb;
		
		int x0 = 8;
		
		width -= 2 * x0;
		
		if ( speedLimitWidget != null ) {
			Fonts.boldFont.drawString( g, "Speed alert:", x0/2, y - scrollOffset );
			y += Fonts.boldFont.height + 4 + Fonts.scrollMetrics.height;
			cb = this.speedLimitWidget;
			cb.visible = true;
			cb.setBounds( x0, y, width, Fonts.lineHeight );
			y += Fonts.lineHeight + 4;
			// The second choice box is shown, with its label space, only when the first is not at
			// index 0.
			if ( cb.getSelectedIndex() != 0 ) {
				y += Fonts.scrollMetrics.height + 4 + 3;
				alertWidget.visible = true;
				alertWidget.setBounds( x0, y, width, Fonts.lineHeight );
				y += Fonts.lineHeight + 4;
			} else {
				alertWidget.visible = false;
			}
			if ( nameWidget != null ) {
				y += 4;
				Fonts.boldFont.drawString( g, StringTable.strings[528] + ":", x0/2, y - scrollOffset );
				y += Fonts.boldFont.height + 4;
			}
		}
		
		if ( nameWidget != null ) {
			nameWidget.setBounds( x0, y, width, nameWidget.height );
			y += nameWidget.height + x0;
			// The help text is wrapped to the widget width in the small font, and its drawn height
			// extends the content.
			ItemList list = new ItemList( StringTable.strings[413], Fonts.smallFont, width );
			y += list.drawItems( g, x0, y - scrollOffset ) + 4;
		}
		
		// Drops the last 4-pixel gap and adds the bottom margin.
		contentHeight = y - 4 + x0;
		super.paintItems( g );
	}

}
