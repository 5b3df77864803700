/*
 * Settings screen that mirrors fields of Settings in two choice boxes and a column of checkboxes.
 * onFrame copies the stored values into the widgets, shouldRebuild stacks the widgets vertically
 * and reserves room for a bold section label, and paintItems draws that label. Action 0 or 8
 * writes the widget state back into Settings and saves it. If the route type changed during
 * navigation, it then offers a route recalculation through action 600.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;

public class SettingsScreen2 extends BaseScreen
{
	/**
	 * routeChoice lists the names of route types 0 to 5; gpsChoice has two entries, and index 1
	 * means Settings.wideLayout.
	 */
	private ChoiceBox routeChoice, gpsChoice;
	private CheckBox trailBox, pausedBox, largeTextBox, trafficBox, portToggle, gridBox, keepScreenOnBox, speedBox, waypointsBox;

	/**
	 * Y of the bold label above the second checkbox group, or -1 when shouldRebuild placed no
	 * label; paintItems draws nothing on -1.
	 */
	private int valueY = -1;

	public SettingsScreen2(GameScreen display)
	{
		super( display, 12, 31);

		smoothScroll = true;


		// General
		routeChoice = new ChoiceBox( this, StringTable.strings[15], true);
		// Entries are matched back to type numbers by name in currentRouteIndex, not by list
		// position.
		Vector menuItems = new Vector();
		menuItems.addElement( Route.getTypeName( 0));
		menuItems.addElement( Route.getTypeName( 1));
		menuItems.addElement( Route.getTypeName( 2));
		menuItems.addElement( Route.getTypeName( 3));
		menuItems.addElement( Route.getTypeName( 4));
		menuItems.addElement( Route.getTypeName( 5));
		routeChoice.setItems( menuItems, 0, (short) 1);
		addItem( routeChoice);

		gpsChoice = new ChoiceBox( this, StringTable.strings[520], true);
		Vector infoPanel = new Vector();
		infoPanel.addElement( StringTable.strings[521]);
		infoPanel.addElement( StringTable.strings[522]);
		// Initial selection follows wideLayout: index 1 when it is set, 0 otherwise.
		gpsChoice.setItems(infoPanel, (Settings.wideLayout ? 1 : 0), (short) 1);
		addItem( gpsChoice);

		// Map
		trailBox = new CheckBox( this, StringTable.strings[530], true);
		addItem( trailBox);

		pausedBox = new CheckBox( this, StringTable.strings[534], true);
		addItem( pausedBox);

		largeTextBox = new CheckBox(this, StringTable.strings[535], true);
		addItem( largeTextBox);

		keepScreenOnBox = new CheckBox( this, StringTable.strings[532], true);
		addItem( keepScreenOnBox);

		portToggle = new CheckBox( this, StringTable.strings[536], true);
		addItem( portToggle);

		trafficBox = new CheckBox( this, StringTable.strings[531], true);
		addItem( trafficBox);

		gridBox = new CheckBox( this, StringTable.strings[229], true);
		addItem( gridBox);

		waypointsBox = new CheckBox( this, StringTable.strings[537], true);
		addItem( waypointsBox);

		setLeftCommand( StringTable.strings[139]);
		setTitle( StringTable.strings[513]);
	}

	public void onFrame( int elapsedTime)
	{
		// Map
		trailBox.setChecked( Settings.showTrail);
		if( keepScreenOnBox != null) keepScreenOnBox.setChecked( Settings.keepScreenOn);
		if( speedBox != null) speedBox.setChecked( Settings.showSpeed);
		if( pausedBox != null) pausedBox.setChecked( Settings.paused);
		if( largeTextBox != null) largeTextBox.setChecked( Settings.largeText);

		trafficBox.setChecked( Settings.showTraffic);
		if( gridBox != null) gridBox.setChecked( Settings.showGrid);
		if( waypointsBox != null) waypointsBox.setChecked( Settings.showWaypoints);

		// Checked only when the baud rate is exactly 5200; any other stored rate shows as
		// unchecked.
		portToggle.setChecked( Settings.baudRate == 5200);

		// General
		String routeName = Route.getTypeName( Settings.volume);
		// Finds the entry whose name matches the stored route type. If none matches, for example
		// for a stored type outside 0 to 5 with a different name, item 0 is selected.
		int selected = 0;
		for( int i=0; i<routeChoice.popup.getItemCount(); i++)
		{
			if( routeChoice.popup.getItem( i).equals( routeName))
			{
				selected = i;
				break;
			}
		}
		routeChoice.selectIndex( selected);

		gpsChoice.selectIndex( Settings.wideLayout ? 1 : 0);
	}

	public boolean shouldRebuild()
	{
		// Stacks widgets top-down from x = 8 and y = leftInset + 8, each spanning the content
		// width minus 16; each checkbox advances y by its height plus 1.
		int x = 8, y = leftInset + 8;
		int itemWidth = getContentWidth() - x*2;

		valueY = -1;

		trafficBox.visible = !GuidancePanel.isLandscape(); // hidden in landscape mode

		// General
		y += WidgetScreen.scrollMetrics.lineHeight;
		routeChoice.setBounds( x, y, itemWidth, WidgetScreen.lineHeight);

		// Layout general settings
		int offset = 4;
		// Gap below the route choice: its own line height, one more scroll line, and then 3 + 4
		// pixels.
		y += WidgetScreen.lineHeight+WidgetScreen.scrollMetrics.lineHeight+3+offset;

		gpsChoice.setBounds( x, y, itemWidth, WidgetScreen.lineHeight);
		y += WidgetScreen.lineHeight+8;

		trailBox.setBounds(x, y, itemWidth, trailBox.height);
		y += (trailBox.height + 1);
		if( pausedBox != null) { pausedBox.setBounds(x, y, itemWidth, pausedBox.height); y += (pausedBox.height + 1); }
		if( largeTextBox != null) { largeTextBox.setBounds(x, y, itemWidth, largeTextBox.height); y += (largeTextBox.height + 1); }

		// The label slot, a 4 px gap plus one bold line, is reserved only when at least one widget
		// of the second group will be laid out.
		if( keepScreenOnBox != null || portToggle != null || speedBox != null || trafficBox.visible || gridBox != null || waypointsBox != null)
		{
			y += 4;
			valueY = y;
			y += WidgetScreen.boldFont.lineHeight;
		}

		if( keepScreenOnBox != null) { keepScreenOnBox.setBounds(x, y, itemWidth, keepScreenOnBox.height); y += (keepScreenOnBox.height + 1); }
		if( portToggle != null) { portToggle.setBounds(x, y, itemWidth, portToggle.height); y += (portToggle.height + 1); }
		if( speedBox != null) { speedBox.setBounds(x, y, itemWidth, speedBox.height); y += (speedBox.height + 1); }
		if( trafficBox.visible) { trafficBox.setBounds( x, y, itemWidth, trafficBox.height);y += (trafficBox.height + 1); }
		if( gridBox != null) { gridBox.setBounds(x, y, itemWidth, gridBox.height); y += (gridBox.height + 1); }
		if( waypointsBox != null) { waypointsBox.setBounds(x, y, itemWidth, waypointsBox.height); y += (waypointsBox.height + 1); }

		// Drops the last row's 1 px gap and adds an 8 px bottom margin.
		contentHeight = y - 1 + 8;
		return true;
	}

	private int currentRouteIndex()
	{
		// Maps the selected name back to a type by trying -1 through 9 in order and returning the
		// first match, or 0 if none matches. Selecting the entry for type 3 returns 3, as long as
		// no lower type has the same name.
		String routeType = (String)routeChoice.getValue();
		int i = -1;
		do
		{
			if( Route.getTypeName( i).equals( routeType))
				return i;
			i++;
		} while( i < 10);

		return 0;
	}

	private int getPortValue()
	{
		// Pairs with the test in onFrame: checked saves 5200, unchecked saves 5100.
		return portToggle.getChecked() ? 5200 : 5100;
	}

	public boolean handleKey( int keycode, boolean b)
	{
		switch( keycode)
		{
			default:
			{
				return super.handleKey( keycode, b);
			}
		}
	}


	public void paintItems( Graphics g)
	{
		// Display label
		if( valueY != -1)
		{
			// In right-to-left locales the label is right-aligned 8 px from the edge; otherwise it
			// is drawn at x = 4. Both positions subtract scrollOffset, so the label scrolls with
			// the widgets.
			g.setColor( Colors.palette[4]);
			if( Settings.getLocale().rightToLeft)
			{
				WidgetScreen.boldFont.drawString( g, StringTable.strings[517] + ":", width-8-WidgetScreen.boldFont.measureWidth( StringTable.strings[517] + ":"), valueY-scrollOffset);
			}
			else
			{
				WidgetScreen.boldFont.drawText( g, StringTable.strings[517] + ":", 4, valueY-scrollOffset);
			}
		}

		super.paintItems( g);
	}

	public void handleEvent( short action, Object attached)
	{
		switch( action)
		{
			case 0:
			case 8:
			{
				// An open modal widget is closed first; that press only dismisses it and saves
				// nothing.
				if( modalWidget != null)
				{
					modalWidget = null;
					refreshDisplay( false);
					return;
				}

				int routeIndex = currentRouteIndex();
				boolean routeTypeChanged = (Settings.volume != routeIndex);

				// Route type 2 needs sound, so this turns sound on, saves, and shows a dialog with
				// action 8, which re-enters this case. soundOn is then true, so the second pass
				// goes on to apply all the settings.
				if( routeIndex == 2 && !Settings.soundOn)
				{
					Settings.soundOn = true;
					Lightpilot.saveSettings();
					Lightpilot.showPopup( new MessageDialog( StringTable.strings[3], StringTable.strings[366], StringTable.strings[143], StringTable.strings[149], this, (short) 8, (short) 7, (short) 7, null));
					return;
				}

				// apply the route type
				Settings.volume = routeIndex;
				Settings.showTrail = trailBox.getChecked();


				Settings.wideLayout = (gpsChoice.getSelectedIndex() == 1);
				if( keepScreenOnBox != null) Settings.keepScreenOn = keepScreenOnBox.getChecked();
				if( speedBox != null) Settings.showSpeed = speedBox.getChecked();
				if( pausedBox != null)
				{
					boolean paused = pausedBox.getChecked();
					// Only a real change of paused resets the receiver's lastUpdateTime to 0.
					if( Settings.paused != paused)
					{
						Settings.paused = paused;
						Lightpilot.gpsReceiver.lastUpdateTime = 0;
					}
				}
				if( largeTextBox != null) Settings.largeText = largeTextBox.getChecked();

				// The map on screen 4 is refreshed only when the grid setting actually changes.
				if( gridBox != null && Settings.showGrid != gridBox.getChecked())
				{
					Settings.showGrid = gridBox.getChecked();

					((GuidancePanel)Lightpilot.getScreen( 4)).refreshMap();
				}

				if( waypointsBox != null) Settings.showWaypoints = waypointsBox.getChecked();
				Settings.showTraffic = trafficBox.getChecked();

				Settings.baudRate = getPortValue();

				// Saving comes before the re-route prompt, so the new route type is stored whether
				// or not the user accepts it.
				Lightpilot.saveSettings();
				Lightpilot.processRequests();

				// Offers a recalculation only when the type changed, navigation is active and not
				// busy, and the new type is not -1; confirming sends action 600.
				if( routeTypeChanged && Lightpilot.navigation.isNavigating() && Settings.volume != -1 && !Lightpilot.navigation.isBusy())
				{
					Lightpilot.showPopup( new MessageDialog( StringTable.strings[138], StringTable.strings[408], StringTable.strings[141], StringTable.strings[142], this, (short) 600, (short) -1, (short) -1, Lightpilot.currentDialog));
				}
				break;
			}
			case 1:
			{
				refreshDisplay( false);
				break;
			}
			case 22:
			{
				// Turns action 22 into key 8 through dispatchKey, as the home screen does.
				dispatchKey( 8, false);
				break;
			}
			case 600:
			{
				if( Lightpilot.navigation.isNavigating())
				{
					// Recalculates the route to the current destination with the new type, then
					// blocks, calling processRequests until it returns 0, 3 or 4.
					Lightpilot.navigation.calculateRoute( Lightpilot.navigation.getRoute().getDestination(), Settings.volume, true);

					boolean done = false;
					while( !done)
					{
						int response = Lightpilot.processRequests();
						if( response == 0 || response == 4 || response == 3)
							done = true;
					}
				}
				break;
			}
			default:
			{
				super.handleEvent( action, attached);
			}
		}
	}
}
