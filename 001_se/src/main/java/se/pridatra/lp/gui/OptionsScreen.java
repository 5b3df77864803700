/*
 * Shows a scrollable page of check boxes for connection flags, the two-server option, route
 * following and push, and writes the choices back when the page is closed. On each idle call,
 * onIdle reloads every box from Settings and from the shared navigation screen. It also decides
 * which optional boxes are visible and re-runs layoutContent, which stacks only the visible boxes.
 * On command 0 or 8, settingsChanged compares the boxes with the stored values before they are
 * copied back. Settings are saved only if something differed, and the history is then popped.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.widget.CheckBox;

public class OptionsScreen extends BaseScreen
{
	private CheckBox httpOption;
	private CheckBox sockOption;
	private CheckBox proxyOption;
	private CheckBox serverOption;
	private CheckBox autoOption;
	private CheckBox pushOption;

	/**
	 * Fetched once from screen slot 3, so the route state read in onIdle and written on close
	 * belongs to that shared instance.
	 */
	private NavigationScreen mainScreen;
	private RichText infoText;
	private int infoY;


	public OptionsScreen(GameView owner)
	{
		super(owner, 11, 32);

		scrollable = true;

		mainScreen = (NavigationScreen) Lightpilot.getScreen(3);

		proxyOption = new CheckBox(this,TextTable.texts[646], false);
		addWidget(proxyOption);

		httpOption = new CheckBox(this,TextTable.texts[638], false);
		addWidget(httpOption);
		sockOption = new CheckBox(this,TextTable.texts[639], false);
		addWidget(sockOption);
		serverOption = new CheckBox(this,TextTable.texts[145], false);
		addWidget(serverOption);
		// Starts with empty text; onIdle puts the route name here whenever the route list has
		// entries.
		autoOption = new CheckBox(this,"",false);
		addWidget(autoOption);
		pushOption = new CheckBox(this,TextTable.texts[63], false);
		addWidget(pushOption);

		setLeftLabel(TextTable.texts[157]);

		setRightLabel(TextTable.texts[554]);
	}


	public void onIdle(int delta)
	{
 		// The HTTP box is checked if any bit of the 65021 mask is set; that mask shares no bits
 		// with 2 or 512. For example, comFlags 514 (2|512) gives HTTP unchecked, socket checked
 		// and proxy checked.
 		httpOption.setChecked((Settings.comFlags & 65021)!=0);
		sockOption.setChecked((Settings.comFlags & 2)!=0);
		proxyOption.setChecked((Settings.comFlags & 512)!=0);
		if (serverOption!=null)
		{
			serverOption.setChecked(Settings.twoServers);
		}
		// Hidden by default and shown only for a non-empty route, so layoutContent gives it no
		// space otherwise.
		autoOption.visible = false;
		autoOption.setChecked(mainScreen.followingRoute);
		RouteLeg leg = mainScreen.routeList;
		if (leg!=null && leg.getCount()>0)
		{
			autoOption.setText(leg.getName());
			autoOption.visible = true;
		}
		pushOption.visible = false;
		pushOption.setChecked(Settings.pushEnabled);
		if (NavigationState.pushServer!=null)
			pushOption.visible = true;
		// Runs after the visibility flags are set, so hidden boxes leave no gap.
		layoutContent();
	}


	public boolean layoutContent()
	{
		int width = getContentWidth();
		// Each visible box sits 10 pixels in, one itemGap tall, with 1 pixel between boxes. With
		// contentTop 20 and box height 16, proxy is at 30, HTTP at 47 and socket at 64.
		int top = contentTop + 10;
		int right = width - 10;
		int buttonWidth = right - 5;
		proxyOption.setBounds(10, top, buttonWidth, WidgetPanel.itemGap);
		top += proxyOption.height+1;
		httpOption.setBounds(10, top, buttonWidth, WidgetPanel.itemGap);
		top += httpOption.height+1;
		sockOption.setBounds(10, top, buttonWidth, WidgetPanel.itemGap);
		top += sockOption.height+1;
		if (serverOption!=null)
		{
			serverOption.setBounds(10, top, buttonWidth, WidgetPanel.itemGap);
			top += serverOption.height+1;
		}
		if (autoOption.visible)
		{
			autoOption.setBounds(10, top, buttonWidth, WidgetPanel.itemGap);
			top += autoOption.height+1;
		}
		if (pushOption.visible)
		{
			pushOption.setBounds(10, top, buttonWidth, WidgetPanel.itemGap);
			top += pushOption.height+1;
		}
		contentHeight = top;
		// Scrolling is enabled only when the stacked boxes reach below the area above the bottom
		// bar.
		scrollable = contentHeight > screenHeight - bottomBarHeight;

		return true;
	}


	public void paintContent(Graphics g)
	{
		super.paintContent(g);
		if (infoText!=null)
		{
			g.setColor(Colors.palette[3]);
			infoText.paint(g, 10, infoY - scrollY);
		}
	}


	private int readOptionFlags()
	{
		// Checking HTTP ORs in the whole 65021 mask, so only bits inside the three masks come back
		// from the boxes. For example, HTTP plus proxy gives 65021|512 = 65533.
		int flags = 0;
		flags |= (httpOption.isChecked() ? 65021 : 0);
		flags |= (sockOption.isChecked() ? 2 : 0);
		flags |= (proxyOption.isChecked() ? 512 : 0);
		return flags;
	}


	public boolean handleAction(int key, boolean repeated)
	{
		switch(key)
		{
		default:
			return super.handleAction(key, repeated);
		}
	}


	/**
	 * Only compares and writes nothing, so it must run before the boxes are copied into Settings.
	 */
	private boolean settingsChanged()
	{
		int flags;
		boolean changed = false;
		flags = readOptionFlags();
		changed |= (Settings.comFlags != flags);
		if (autoOption!=null)
		{
			changed |= (mainScreen.followingRoute != autoOption.isChecked());
		}
		if (pushOption!=null)
		{
			changed |= (Settings.pushEnabled != pushOption.isChecked());
		}
		if (serverOption!=null)
		{
			changed |= (Settings.twoServers != serverOption.isChecked());
		}
		return changed;
	}


	public void handleCommand(short command, Object data)
	{
		switch (command)
		{
		case 1:
			invalidate(false);
			break;
		case 22:
			sendKey(8, false);
			break;
		case 0:
		case 8:
			// The first close only dismisses an open popup; a later close applies the choices.
			if (popup!=null)
			{
				popup = null;
				invalidate(false);
				break;
			}
			// Taken before the assignments below, because afterwards every stored value would
			// already equal its box.
			boolean changed = settingsChanged();

			int flags;
			flags = readOptionFlags();
			if (Settings.comFlags != flags)
			{
				Settings.comFlags = flags;
			}
			if (autoOption!=null)
				mainScreen.followingRoute = autoOption.isChecked();
			if (pushOption!=null && Settings.pushEnabled != pushOption.isChecked())
			{
				Settings.pushEnabled = pushOption.isChecked();
			}
			if (serverOption!=null && Settings.twoServers != serverOption.isChecked())
			{
				Settings.twoServers = serverOption.isChecked();
			}
			// The settings are saved only on a real difference, but the history is popped either
			// way.
			if (changed)
				Lightpilot.saveSettings();
			Lightpilot.popHistory();
			break;
		}
	}

}
