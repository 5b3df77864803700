/*
 * Shows a list of text-and-image entries streamed from a weather request for a chosen waypoint's
 * location. showFor stores the waypoint and navigates, and onShow resets state and sends the
 * request. Each non-null event 31 chunk adds a Photo that rebuildList lays into a TextBlock, and a
 * null chunk ends the stream. paint draws that block at y 36 minus the scroll offset.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;

public class ImageChooserScreen extends Page
{	
	private RouteItem waypoint = null;
	private ServerRequest pendingRequest = null;
	
	private TextBlock photoList;
	private Vector items;
	
	private interface Photo
	{
		String getText();
		Image getImage();
	}
	
	public ImageChooserScreen(MainCanvas view)
	{
		super(view, 7, 22);
		closable = true;
	}
	
	public void layout()
	{
		rebuildList();
	}

	public static void showFor(RouteItem item)
	{
		// The screen under id 22 is shared, so it keeps this waypoint for the next onShow.
		ImageChooserScreen wc = (ImageChooserScreen) Lightpilot.getView(22);
		wc.waypoint = item;
		Lightpilot.navigateTo(22, true);
	}

	public void onShow()
	{
		scrollOffset = 0;
		items = null; 
		int width = this.width - 20;
		// The request width leaves 10 pixels on each side, matching the TextBlock width and the x
		// offset used in paint.
		pendingRequest = ServerRequest.createWeatherRequest(waypoint.location, 5, width, 
				Colors.palette[3], true, this);
		Lightpilot.showRequest(TextTable.texts[281], pendingRequest);
		title = TextTable.texts[470];
	}

	public void onCode(short command)
	{
		switch(command)
		{
			case 0:
				Lightpilot.popHistory();
				break;
		}
	}

	public void onData(int eventID, Object data)
	{
		switch(eventID)
		{
			case 31:
				if(data != null)
				{
					if(items == null) items = new Vector();
					// Slot 0 is the text, slot 1 the position and slot 2 the image; the reply names
					// no station, so the title stays.
					Object array[] = (Object[])data;
					String title = null;
					final String text = (String) array[0];
					final Image image = (Image) array[2];
					// The final locals let the anonymous Photo capture this chunk's text and
					// image.
					items.addElement(new Photo()
					{
						public String getText()
						{
							return text;
						}
						
						public Image getImage()
						{
							return image;
						}
					});
					if(title != null) this.title = title;
					rebuildList();
					if(Lightpilot.currentDialog != null)
						Lightpilot.clearDialog();
					else
						updateDisplay(false);
				}
				else
				{
					pendingRequest = null; // End of transmission
					// With no chunks received, an empty list is still built and the progress
					// dialog closed.
					if(items == null)
					{
						rebuildList();
						if(Lightpilot.currentDialog != null)
							Lightpilot.clearDialog();
						else
							updateDisplay(false);
					}
				}
				break;
		}
	}

	private void rebuildList()
	{
		// Rebuilt from items on every layout, so the entries re-flow to the current width.
		photoList = new TextBlock(ListScreen.scrollMetrics, width - 20);
		if(items != null)
		{
			for(int i = 0; i < items.size(); i++)
			{
				Photo photo = (Photo)items.elementAt(i);
				addItem(photo.getText(), photo.getImage());
			}
		}
	}

	public void onEvent(int eventID, int errorCode,
			Object data)
	{
		pendingRequest = null;
		// An event 31 here pops the screen before the base handling runs.
		if(eventID == 31)
			Lightpilot.popHistory();
		super.onEvent(eventID, errorCode, data);
	}

	public void paint(Graphics g)
	{
		if(photoList != null)
		{
			g.setColor(Colors.palette[3]);
			photoList.paintItems(g, 10, 26 + 10 - scrollOffset);
		}
		super.paint(g);
	}
	
	private void addItem(String text, Image icon)
	{
		// Worked height: a TextBlock 200 high gives contentHeight 26 + 200 + 20 = 246. The spacing
		// equal to the icon's height makes the block's height include the image.
		if(photoList.getHeight() > 0) photoList.addSpacing(10);
		photoList.layoutText(text);
		photoList.addSpacing(5);
		photoList.addImage(icon);
		photoList.addSpacing(icon.getHeight());
		contentHeight = 26 + photoList.getHeight() + 20;
		scrolling = true;
	}
	
	public boolean handleKey(int action, boolean pushed)
	{
		switch(action)
		{
			case Canvas.FIRE:
				// FIRE is consumed and never reaches the base screen.
				return true;
		}
		return super.handleKey(action, pushed);
	}
}
