/*
 * Shows a pop-up list of menu commands over the active screen, with at most one nested submenu.
 * The constructor sizes the panel from label and command widths and stacks one MenuItem per
 * command through addItem. It then clamps the height and width to the screen. paintContent places
 * the menu from its anchors on each paint. Key and pointer events go to an open submenu first, and
 * handleCommand closes the menu before running a command, handling a fixed set itself and passing
 * the rest to the callback.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gps.LocationTracker;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.SelectBox;

public class PopupMenu extends TitledPanel
{

  private Listener callback = null;
  /**
   * Separator offsets that paintExtra reads up to the first -1; only index 0 is written, and it
   * holds -1, so no separator is drawn.
   */
  private int separatorRows[] = new int[3];
  /**
   * -1 in either anchor means not given: without x the menu sits at the left edge, or is
   * right-aligned on screens with a top margin; without y it is bottom-aligned.
   */
  private int anchorY = -1;
  private int anchorX = -1;

  private PopupMenu submenu = null;

  
  public PopupMenu(Listener callback, Vector commands, int selectedIndex, int x, int y, boolean noTitle)
  {
	super(commands.size(), null);

	growHeight(-2);

	// Without an x anchor, commands return to the displayable that was current when the menu
	// opened.
	if (x == -1)
		parentPanel = Lightpilot.currentDisplayable;
	
	this.callback = callback;
	anchorX = x;
	anchorY = y;
	
	pendingScroll = 2;
	backgroundColor = Colors.palette[259];
	drawBackground = false;
	WidgetPanel c = Lightpilot.activeScreen;
	
	// contentHeight holds the menu width here. It starts at the smaller of half the free height
	// and a third of the content width, grows to the widest label, and then grows by the widest
	// command text plus 2.
	contentHeight = Math.min((c.viewHeight - 26 - c.bottomMargin) / 2, c.getContentEnd() / 3);

	int maxLabelWidth = 0;
	int maxCmdWidth = 0;
	
	for (int iterator = 0; iterator < commands.size(); iterator++)
	{
		Object this_cmd = commands.elementAt(iterator);
		
		if (this_cmd instanceof MenuCommand)
		{
			MenuCommand menu_cmd = (MenuCommand) this_cmd;
			contentHeight = Math.max(contentHeight, MenuItem.getLabelWidth(menu_cmd));
			maxCmdWidth = Math.max(maxCmdWidth, MenuItem.getCommandWidth(menu_cmd));
		}
	}

	contentHeight += maxCmdWidth + 2;
	
	int iterator = 0;
	
	for (int iter = 0; iter < commands.size(); iter++)
	{
		Object this_cmd = commands.elementAt(iter);
		
		if (this_cmd instanceof MenuCommand)
			addItem((MenuCommand) this_cmd);
		else if (this_cmd.equals("sep"))
		{
			// separators are ignored
		}
	}
	
	separatorRows[iterator] = -1;
	growHeight(-1);

	final int screenHeight = ((Displayable) Lightpilot.getCanvas()).getHeight();
	int maxHeight = screenHeight - 2 - 26 - Lightpilot.activeScreen.bottomMargin;
	
	// If the menu is too tall for the screen, the full height goes to contentSize, the window is
	// clamped and made scrollable, and the width grows by borderWidth + 1.
	if (viewHeight > maxHeight)
	{
		contentSize = viewHeight;
		viewHeight = maxHeight;
		scrollable = true;
		contentHeight += WidgetPanel.borderWidth + 1;
	}

	// Example: a 250 px menu on a 240 px content area gives an overflow of 10, so each item loses
	// 10 px and the width becomes 240.
	int overflow = contentHeight - c.getContentEnd();

	// check if window is too small
	if (overflow > 0)
	{
		for (int i=0; i < getWidgetCount(); i++)
			((MenuItem) getWidget(i)).width -= overflow;

		contentHeight = c.getContentEnd();
	}

	// if no x is specified, put the menu to the right
	boolean usequick = anchorX == -1 && c.topMargin > 0;
	
	// Right-aligns the menu one pixel inside the content end.
	if (usequick)
		anchorX = c.getContentEnd() - contentHeight - 1;

	if (isBusy())
		setCaption(TextTable.texts[157]);
	else
		setMessage(TextTable.texts[157], (short) 0, null, (short) -1);

	// Index 0 is skipped, which leaves the panel's default selection.
	if (selectedIndex != 0)
		setSelectedIndex(selectedIndex);
  }

  
  private void addItem(MenuCommand cmd)
  {
	int xStart = 0;
	// Each item spans the menu width as it is at the time the item is added and sits at the
	// current viewHeight. viewHeight then grows by the row height plus 1, so rows stack with a 1
	// px gap.
	int cWidth = (contentHeight - 1) - xStart;
    int itemHeight = MenuItem.getRowHeight();
	
    MenuItem w = new MenuItem(this, cmd.iconName, cmd.getLabel(), cmd.subtitle, cmd.commandId, cmd.visible, cmd.submenu, cmd.layout, Colors.emptyString);

	if (cmd.modified)
		w.setChecked(cmd.checked);

    w.setBounds(xStart, viewHeight, cWidth, itemHeight);
    addWidget(w);
    
	growHeight(itemHeight + 1);
  }


  public void paintContent(Graphics alfa)
  {
	WidgetPanel c = Lightpilot.activeScreen;
	// The position is recomputed on every paint: x keeps the right edge inside the content area,
	// and y is bottom-aligned above the bottom margin.
	originX = (anchorX == -1) ? 0 : Math.min(anchorX, c.getContentEnd() - contentHeight - 1);
	originY = c.viewHeight - viewHeight - c.bottomMargin;
	
	if (anchorY != -1)
	{
		final int screenHeight = Lightpilot.activeScreen.viewHeight - Lightpilot.activeScreen.bottomMargin;
		final int MARGIN = 5;
		final int maxBottom = screenHeight - viewHeight - MARGIN;
		final int minTop = 26 + MARGIN;
		// With a y anchor the menu is centred on it, then kept 5 px above the bottom and no higher
		// than 31 px from the top: viewHeight 100 and anchorY 40 give -10, which is raised to 31.
		originY = anchorY - viewHeight / 2;
		
		if (originY > maxBottom)
			originY = maxBottom;
		else if (originY < minTop)
			originY = minTop;
	}
	
	alfa.setColor(Colors.palette[259]);
	alfa.fillRect(originX, originY, contentHeight, viewHeight);
	
	alfa.setColor(Colors.palette[265]);
	
	// A menu anchored in x gets a full frame; otherwise only the top and right edges are drawn.
	if (anchorX != -1)
		alfa.drawRect(originX - 1, originY, contentHeight + 1, viewHeight);
	else
	{
		alfa.drawLine(originX, originY, originX + contentHeight, originY); // top 
		alfa.drawLine(originX + contentHeight, originY, originX + contentHeight, originY + viewHeight - 1); // right
	}

	super.paintContent(alfa);
	
	// Painted after the parent so that the submenu lies on top.
	if (submenu != null)
	{
		submenu.originX = originX + 10;
		submenu.paintContent(alfa);
	}
  }
  

  public void paintExtra(Graphics alfa)
  {
	int row = 0;
	
	while (separatorRows[row] != -1)
	{
		// Offsets are relative to the menu top and shifted by scrollOffset; only lines strictly
		// inside the window are drawn.
		final int separatorY = originY + separatorRows[row] - scrollOffset;
		
		if (separatorY < (originY + viewHeight) && separatorY > originY)
		{
			alfa.setColor(Colors.palette[266]);
			alfa.drawLine(originX + 6, separatorY, originX + contentHeight - 6 - (scrollable ? WidgetPanel.borderWidth + 2 : 0), separatorY);
		}
		row++;
	}
  }
  

  public void handlePointer(int x, int y, int actionKey)
  {
	if (submenu != null)
	{
		// Events inside the submenu go to it alone. actionKey 2 outside it closes the submenu,
		// then this menu handles the same event, closing the form if the point is outside this
		// menu too.
		if (submenu.contains(x, y))
		{
			submenu.handlePointer(x, y, actionKey);
			return;
		}
		else if (actionKey == 2)
		{
			submenu = null;
			repaint2(false);
		}
	}
  
	if (contains(x, y))
		super.handlePointer(x - originX, y - originY, actionKey);
	else if (actionKey == 2)
		Lightpilot.closeCurrentForm();
	
  }


  public void openSubmenu(Vector commands, int index, String msg, MenuItem widget)
  {
  	// The submenu opens 10 px inside this menu's right edge, centred vertically on the chosen row
  	// in screen coordinates.
  	final int offsetY = widget.posY - scrollOffset + widget.height / 2;
  	submenu = new PopupMenu(callback, commands, index, originX + contentHeight - 10, originY + offsetY, false);
  	repaint2(true);
  }


  public boolean handleKey(int key, boolean down)
  {
  	if (submenu == null && key == 2)
  	{
		Lightpilot.closeCurrentForm();
		return true;
  	}

  	if (submenu != null)
  	{
  		// With a submenu open, keys 2, 268435204 and 268435205 close it on release, and select
  		// keys run its selected item's style through this menu's handleCommand. All other keys go
  		// to the submenu.
  		if (key == 2 || key == 268435204 || key == 268435205)
  		{
  			if (!down)
  			{
  				submenu = null;
  				repaint2(false);
  			}
	  	    	return false;
  		} else if (key == 8 || key == 268435203)
  		{
  	    		handleCommand(((MenuItem) submenu.getSelectedWidget()).style, null);
  	    		return false;
  	    	}
  	    	return submenu.handleKey(key, down);
  	}

	// Key 5 only opens a submenu, by acting as key 8; on a plain item it does nothing.
	if (key == 5)
	{
		final MenuItem selectedWidget = (MenuItem) getSelectedWidget();
		
		if (selectedWidget.subItems != null)
			return super.handleKey(8, down);
		
		return false;
	}

	if (key == 2)
		return false;
  	
    return super.handleKey(key, down);
  }
  

  public boolean handleAction(int action, boolean down)
  {
  	if (action == 268435203 && !down)
  	{
  		handleKey(8, false);
  		return false;
	}
	
	// Each item whose rightText equals the action's T9 digit is selected and activated as with key
	// 8, and the action then still reaches the panel.
	final String actString = "" + (char) DrawUtil.toT9Digit(action);
	
	for (int iterator = 0; iterator < getWidgetCount(); iterator++)
	{
		final MenuItem cButton = (MenuItem) getWidget(iterator);
		
		if (actString.equals(cButton.rightText))
		{
			selectWidget(cButton);
			cButton.keyPressed(8, false);
		}
	}

	return super.handleAction(action, down);
  }
  
  
  public boolean isClosable()
  {
  	return submenu == null;
  }
  

  public void handleCommand(short command, Object data)
  {
  	// Command 69 only repaints and leaves the menu open.
  	if (command == 69)
  	{
		super.repaint2(true);
  	}
  	else
  	{
  		// Every other command except 124 leaves the menu first, returning to parentPanel or
  		// closing the form, so any screen change made by the command comes afterwards.
  		if (command != 124)
  		{
  		if (parentPanel != null)
  			Lightpilot.setScreen(parentPanel);
  		else
  			Lightpilot.closeCurrentForm();
  		}

		// Commands 200 to 229 are forwarded to view 23.
		if (command >= 200 && command < 230)
		{
			Lightpilot.getView(23).onCode(command);
			return;
		}
  	
		switch (command)
		{
			case 0:
			case 189:
			{
				break;
			}
			case 30:
			{
				Lightpilot.navigateTo(6, false);
				break;
			}
			case 31:
			{
				SettingsScreen2.requestSettingsPage(Lightpilot.getViewType());
				break;
			}
			case 36:
			{
				Lightpilot.showDialog(new AboutScreen());
				break;
			}
			case 37:
			{
				Lightpilot.getView(0).onCode((short) 37);
				break;
			}
			case 65:
			{
				DrawUtil.openHelpPage();
				break;
			}
			case 86:
			{
				Lightpilot.showMessage(TextTable.texts[218], TextTable.texts[435], null);
            	((LocationTracker) Lightpilot.locator).refresh();
				break;
			}
			case 87:
			{
				Lightpilot.navigateTo(24, false);
				break;
			}
			case 93:
			{
				Lightpilot.showTextInput(
						(MainMenu) Lightpilot.getView(0),
						(short) 24,
						TextTable.texts[197],
						SelectBox.PHONE_NUMBER,
						20,
						TextTable.texts[182],
						null, "");					

				break;
			}
			case 97:
			{
				((LocationTracker) Lightpilot.locator).setForcedOff(false);
				break;
			}
			case 98:
			{
				((LocationTracker) Lightpilot.locator).setForcedOff(true);
				break;
			}
            case 108:
			{
            	ServicesScreen.openServices();
				break;
			}
			// 124 keeps the menu open and acts as key 8 on the selected item.
			case 124:
			{
				handleKey(8, false);
				break;
			}
            case 125:
			{
				Lightpilot.navigateTo(30, true);
				break;
			}
            case 126:
			{
				Lightpilot.navigateTo(31, true);
				break;
			}
            case 128:
			{
				Lightpilot.navigateTo(32, true);
				break;
			}
			case 153:
			{
				Lightpilot.navigateTo(24, true);
				break;
			}
			default:
			{
				// other commands (i.e. submenu events) go to original callback
				callback.onCode(command);
				break;
			}
		}
	}
  }
  
  


}
