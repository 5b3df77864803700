package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RichText;

/**
 * Screen 22. Shows text and image entries received one reply at a time for a waypoint's location.
 */
public class ImageChooserScreen extends BaseScreen
{	
	private MapItem waypoint = null;
	private ServerRequest pendingRequest = null;
	
	private RichText photoList;
	private Vector items;
	
	private interface Photo
	{
		String getText();
		Image getImage();
	}
	
	public ImageChooserScreen(GameView view)
	{
		super(view, 7, 22);
		setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
	}
	
	public boolean layoutContent()
	{
		// Rebuilding here makes the text width follow the current content width.
		rebuildList();
		return true;
	}

	public static void showFor(MapItem item)
	{
		ImageChooserScreen wc = (ImageChooserScreen) Lightpilot.getScreen(22);
		wc.waypoint = item;
		Lightpilot.navigateTo(22, true);
	}

	public void onIdle(int elapsed)
	{
		scrollOffset = 0;
		// Old entries are dropped before the new request, so replies append to an empty list.
		items = null; 
		// The 20 matches the 10 pixel margins each side used in rebuildList and paintContent.
		int width = getScrollExtent() - 20;
		pendingRequest = ServerRequest.createWeatherRequest(waypoint.location, 5, width, 
				WidgetPanel.scrollStyle.size, Colors.palette[3], true, this);
		Lightpilot.showFormDefault(TextTable.texts[281], pendingRequest);
		setTitle(TextTable.texts[470]);
	}

	public void handleCommand(short command, Object source)
	{
		switch(command)
		{
			case 0:
				Lightpilot.popHistory();
				break;
		}
	}

	public void onEvent(ServerRequest source, int eventID, Object data)
	{
		switch(eventID)
		{
			case 31:
				if(data != null)
				{
					if(items == null) items = new Vector();
					// Slot 0 is an optional title, slot 2 the text and slot 3 the image. Slot 1 is
					// not read.
					Object array[] = (Object[])data;
					String title = (String) array[0];
					final String text = (String) array[2];
					final Image image = (Image) array[3];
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
					if(title != null) setTitle(title);
					rebuildList();
					// The first reply closes the loading form. Later replies only repaint.
					if(Lightpilot.isFormShown())
						Lightpilot.closeCurrentForm();
					else
						repaint2(false);
				}
				else
				{
					// Null data marks the end of the reply sequence.
					pendingRequest = null; // End of transmission
				}
				break;
		}
	}

	private void rebuildList()
	{
		photoList = new RichText(WidgetPanel.scrollStyle, getContentEnd() - 20);
		if(items != null)
		{
			for(int i = 0; i < items.size(); i++)
			{
				Photo photo = (Photo)items.elementAt(i);
				addItem(photo.getText(), photo.getImage());
			}
		}
	}

	public void onEventWithCode(ServerRequest source, int eventID, int errorCode,
			Object data)
	{
		pendingRequest = null;
		// A failed request leaves the screen.
		if(eventID == 31)
			Lightpilot.popHistory();
		super.onEventWithCode(source, eventID, errorCode, data);
	}

	public void paintContent(Graphics g)
	{
		if(photoList != null)
		{
			g.setColor(Colors.palette[3]);
			photoList.paintItems(g, 10, padding + 10 - scrollOffset);
		}
		super.paintContent(g);
	}
	
	private void addItem(String text, Image icon)
	{
		// The spacer goes between entries, never before the first.
		if(photoList.getHeight2() > 0) photoList.addSpacer(10);
		photoList.addLink(text, true);
		photoList.addImage(icon, 1);
		// A spacer of the image's height moves later content below the image.
		photoList.addSpacer(icon.getHeight());
		contentSize = padding + photoList.getHeight2() + 20;
		scrollable = true;
	}
	
	public boolean handleAction(int action, boolean pushed)
	{
		switch(action)
		{
			case 8:
				// Action 8 is consumed and never reaches the base screen.
				return true;
		}
		return super.handleAction(action, pushed);
	}
}
