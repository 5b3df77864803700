/*
 * Asks for a coordinate pair in a small dialog and shows the result on the map. Search sends both
 * field texts unchanged as a coordinate request. onData gets a GeoPoint back, wraps it as a map
 * position item and passes it to the map view through selectItem with centering. The dialog is 20
 * pixels narrower than the width given, and its height is built up as the fields are laid out.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.SelectBox;

public class SearchPositionScreen extends DialogScreen
{
	private SelectBox longitudeField=null;
	private SelectBox latitudeField=null;
	
	public SearchPositionScreen(int w)
	{
		super(4, "Sök position");
		
		width=w-20;
		// Height accumulates top-down: each field is placed at the current height, which then
		// grows by the field's spacing and line heights.
		height=DialogScreen.titleHeight+ListScreen.scrollMetrics.lineHeight+3;
		
		longitudeField=SelectBox.create(this, "Longitud / X", true, SelectBox.MODE_COMPACT);
		longitudeField.hint="T.ex. E 11 57.740";
		longitudeField.setBounds(6, height, width-12, ListScreen.spacing);

		addItem(longitudeField);
		
		height+=ListScreen.spacing+ListScreen.scrollMetrics.lineHeight+3+ListScreen.selectedStyle.lineHeight;
		
		latitudeField=SelectBox.create(this, "Latitud / Y", true, SelectBox.MODE_COMPACT);
		latitudeField.hint="T.ex. N 57 42.223";
		latitudeField.setBounds(6, height, width-12, ListScreen.spacing);

		addItem(latitudeField);
		
		height+=ListScreen.spacing+3+ListScreen.selectedStyle.lineHeight;
		
		menuItems=new ActionCommand[2];
		
		// In full screen, search and cancel are shown as buttons and menu entry 0 stays null;
		// otherwise search is a menu command.
		if(Lightpilot.isFullScreen())
		{
			addButtons("Sök", (short)18, "Avbryt", (short)0);
		}
		else
		{
			menuItems[0]=ActionCommand.create("Sök", (short)18, 1);
		}
		
		menuItems[1]=ActionCommand.create("Rensa", (short)19, 2);
	}
	
	public boolean handleKey(int keyCode, boolean isRepeatEvent)
	{
		switch (keyCode)
		{
			case 268435203:
			{
				onCode((short)18);
				return false;
			}
			
			case 268435204:
			{
				onCode((short)0);
				return false;
			}
			
			default:
				return super.handleKey(keyCode, isRepeatEvent);
		}
	}
	
	public void onCode(short actionCode)
	{
		switch(actionCode)
		{
			case 0: // back
			{
				// Back closes the dialog only when isClosable returns false.
				if(!isClosable())
				{
					Lightpilot.clearDialog();
				}
				break;
			}
			
			case 18: // search
			{
				Lightpilot.showRequest("Hämtar data", ServerRequest.createCoordRequest(longitudeField.getText(), latitudeField.getText(), this));
				break;
			}
				
			case 19: // clear
			{
				longitudeField.setValue("");
				latitudeField.setValue("");
				break;
			}
			
			default:
				break;
		}
	}
	
	public void onData(int type, Object data)
	{
		// The dialog is closed before the map is shown; data is cast to GeoPoint whatever the
		// type.
		Lightpilot.clearDialog();
		
		RouteItem target=new RouteItem((byte)3, "Kartposition", null, (GeoPoint)data);
		
		((MapScreen)Lightpilot.getView(3)).selectItem(target, true);
	}
	
	public void onEvent(int type, int subType, Object data)
	{
		Lightpilot.dispatchCommand(subType, data, this);
	}
	
	public void paintExtra(Graphics g)
	{
	}
}
