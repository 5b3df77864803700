/*
 * Shows a scrollable list of check boxes for map symbols and writes the user's choices back when
 * the screen is left. refreshState copies the stored values from the static Settings fields and
 * from the route-info state object into the boxes. It labels and shows the alert and speed-camera
 * boxes only when there is data for them, then calls layoutWidgets to stack the boxes and set
 * contentHeight. On the back or save command, handleAction compares the boxes with the stored
 * values and writes them back. It persists and confirms only if something differed, then returns
 * to the previous screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.AlertList;
import se.pridatra.lp.widget.CheckBox;

public class MapSettingsScreen extends BaseScreen
{
	private CheckBox trafficInfoWidget;
	private CheckBox roadWorkWidget;
	private CheckBox roadConditionWidget;
	private CheckBox favoritesWidget;
	private CheckBox alertWidget, speedCameraWidget;
	/**
	 * Route-info state object shared with other screens; its alertsEnabled flag is both shown and
	 * written here, and its alertList decides whether the alert box appears.
	 */
	private RouteInfoScreen settings;
	
	public MapSettingsScreen(HostScreen host)
	{
		super(host, 11, 32);
		smoothScroll = true;
		settings = (RouteInfoScreen) Lightpilot.getState(3);
		
		trafficInfoWidget = new CheckBox(this, "Trafikinfo", false);
		addWidget(trafficInfoWidget);
		roadWorkWidget = new CheckBox(this, "V\u00e4garbete", false);
		addWidget(roadWorkWidget);
		roadConditionWidget = new CheckBox(this, "V\u00e4glag", false);
		addWidget(roadConditionWidget);
		favoritesWidget = new CheckBox(this, "Favoriter", false);
		addWidget(favoritesWidget);
		// The alert and speed-camera boxes start with empty labels; refreshState gives them text
		// and makes them visible only when there is something to show.
		alertWidget = new CheckBox(this, "", false);
		addWidget(alertWidget);
		speedCameraWidget = new CheckBox(this, "", false);
		addWidget(speedCameraWidget);
		setSoftKey("Backa", (short) 0, null, (short) -1);
		setRightSoftKey("Kartinst\u00e4llningar", "settingsMap");
	}

	public void refreshState()
	{
		// Traffic info counts as on when any bit outside 2 and 16 is set, which is the same 65517
		// (0xffed) mask that computeFlags writes, so the three boxes cover disjoint bits.
		trafficInfoWidget.setChecked((Settings.mapFlags&0xffed) != 0);
		roadWorkWidget.setChecked((Settings.mapFlags&2) != 0);
		roadConditionWidget.setChecked((Settings.mapFlags&0x10) != 0);
		if (favoritesWidget != null)
		{
			favoritesWidget.setChecked(Settings.favoritesEnabled);
		}
		
		// Hidden first so that a missing or empty alert list leaves no blank row; layoutWidgets
		// skips invisible boxes.
		alertWidget.visible = false;
		alertWidget.setChecked(settings.alertsEnabled);
		AlertList alertList = settings.alertList;
		if (alertList != null)
		{
			if (alertList.getCount() > 0)
			{
				alertWidget.setLabel(alertList.getSummary());
				alertWidget.visible = true;
			}
		}

		speedCameraWidget.visible = false;
		speedCameraWidget.setChecked(Settings.speedCamerasEnabled);
		if (Navigator.speedCameras != null)
		{
			speedCameraWidget.setLabel("Fartkameror");
			speedCameraWidget.visible = true;
		}

		layoutWidgets();
	}
	
	public boolean layoutWidgets()
	{
		// The width given to each box is getAvailableHeight() minus the 10 px left inset and a 5
		// px right gap.
		final int contentWidth = getAvailableHeight();
		// Starts one font line below leftMargin+10, where paint draws the heading; each box then
		// adds its height plus a 5 px gap.
		int tmpTop = leftMargin+10+WidgetListScreen.font.height;

		trafficInfoWidget.setPosition(10, tmpTop, contentWidth-10-5, WidgetListScreen.anchorFlags);
		tmpTop += trafficInfoWidget.height+5;
		roadWorkWidget.setPosition(10, tmpTop, contentWidth-10-5, WidgetListScreen.anchorFlags);
		tmpTop += roadWorkWidget.height+5;
		roadConditionWidget.setPosition(10, tmpTop, contentWidth-10-5, WidgetListScreen.anchorFlags);
		tmpTop += roadConditionWidget.height+5;
		if (favoritesWidget != null)
		{
			favoritesWidget.setPosition(10, tmpTop, contentWidth-10-5, WidgetListScreen.anchorFlags);
			tmpTop += favoritesWidget.height+5;
		}
		if (alertWidget.visible)
		{
			alertWidget.setPosition(10, tmpTop, contentWidth-10-5, WidgetListScreen.anchorFlags);
			tmpTop += alertWidget.height+5;
		}
		if (speedCameraWidget.visible)
		{
			speedCameraWidget.setPosition(10, tmpTop, contentWidth-10-5, WidgetListScreen.anchorFlags);
			tmpTop += speedCameraWidget.height+5;
		}
		// The base class compares contentHeight with the visible area to decide on a scroll bar
		// and on scroll limits.
		contentHeight = tmpTop;
		return true;
	}
	
	private int computeFlags()
	{
		// The bits are disjoint, so the sum equals a bitwise OR: all three checked gives
		// 65517+2+16 = 65535, and traffic plus road work alone gives 65519.
		int flags = (trafficInfoWidget.isChecked() ? 65517 : 0)+
			(roadWorkWidget.isChecked() ? 2 : 0)+
			(roadConditionWidget.isChecked() ? 16 : 0);
		return flags;
	}
	
	public boolean handleKey(int keyCode, boolean repeated)
	{
		switch (keyCode)
		{
			// Takes over the key that the base class uses to open the popup menu, so here it saves
			// and leaves instead; returning false reports the key as not consumed.
			case 268435203: // save and leave
				handleAction((short) 8);
				return false;
		}
		return super.handleKey(keyCode, repeated);
	}

	private boolean hasChanges()
	{
		boolean changed = false;
		int flags = computeFlags();
		changed |= (Settings.mapFlags != flags);
		if (alertWidget != null)
		{
			changed |= (settings.alertsEnabled != alertWidget.isChecked());
		}
		if (speedCameraWidget != null)
		{
			changed |= (Settings.speedCamerasEnabled != speedCameraWidget.isChecked());
		}
		if (favoritesWidget != null)
		{
			changed |= (Settings.favoritesEnabled != favoritesWidget.isChecked());
		}
		return changed;
	}
	
	public void handleAction(short command)
	{
		switch (command)
		{
			case 0:
			case 8:
				// An open modal widget takes the first back press: it is closed, the screen is
				// repainted and the settings stay untouched.
				if (modalWidget != null)
				{
					modalWidget = null;
					refreshDisplay(false);
				}
				else
				{
					// Must run before the writes below, because afterwards every comparison would
					// be equal and nothing would be saved.
					boolean changed = hasChanges();
					int flags = computeFlags();
					if (Settings.mapFlags != flags)
					{
						Settings.mapFlags = flags;
					}
					if (alertWidget != null)
					{
						settings.alertsEnabled = alertWidget.isChecked();
					}
					if (speedCameraWidget != null && Settings.speedCamerasEnabled != speedCameraWidget.isChecked())
					{
						Settings.speedCamerasEnabled = speedCameraWidget.isChecked();
					}
					if (favoritesWidget != null && Settings.favoritesEnabled != favoritesWidget.isChecked())
					{
						Settings.favoritesEnabled = favoritesWidget.isChecked();
					}
					if (changed)
					{
						Lightpilot.saveSettings();
						Lightpilot.showMessage("Information", "Dina \u00e4ndringar har sparats.", null);
					}
					Lightpilot.goBack();
				}
				break;
			// Command 1 only repaints; command 22 is replayed as key code 8 through dispatchKey,
			// so a modal or focused box gets it first.
			case 1:
				refreshDisplay(false);
				break;
			case 22:
				dispatchKey(8, false);
				break;
		}
	}

	public void paint(Graphics g)
	{
		// The heading is shifted by scrollOffset so it scrolls with the boxes, and it is drawn
		// before super.paint so the widgets and the scroll bar paint over it.
		g.setColor(Palette.colors[4]);
		font.drawString(g, "Symboler i karta:", 5, leftMargin+10-scrollOffset);
		super.paint(g);
	}
}
