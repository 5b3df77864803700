/*
 * Shows saved destinations followed by recently used ones in one scrollable list, backed by a
 * DestinationList that the constructor loads from storage. onShow rebuilds the list from that
 * store each time it runs and restores the previous selection. handleCommand acts on the selected
 * entry to open, rename, delete or synchronize. A rename returns through onTextEntered, a delete
 * through a confirm dialog carrying command 38, and a server update through onDataDelivered, which
 * calls onShow again. Storage errors are logged rather than thrown.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ScreenWriter;
import se.pridatra.lp.widget.ListField;
import se.pridatra.lp.widget.TextInputListener;

/**
 * The favourites screen shows the saved and the recently used destinations.
 */
public class FavouritesScreen extends BaseScreen implements TextInputListener
{
	/** The destination list. */
	private DestinationList destinations = new DestinationList();



	/**
	 * Holds both sections in one sequence: indices below destinations.destinationCount() are saved
	 * entries, and the rest are recent entries offset by that count. onShow and the delete command
	 * both rely on this layout.
	 */
	private ListField destinationList;

	/**
	 * Creates the favourites screen.
	 * @param canvas
	 */
	public FavouritesScreen(MapCanvas canvas)
	{
		super(canvas, 3, 3);

		// commands
		commands = new Command2[4];
		commands[0] = null;
		commands[1] = null;
		commands[2] = null;
		// Only the sync command exists until onShow fills slots 0 to 2, and it does so only when
		// the store has entries.
		commands[3] = Command2.create("Synkronoi", (short) 11, 3);

		// full size destination list
		destinationList = new ListField(this, true);
		destinationList.scrollable = true;
		addField(destinationList);

		setFocus(0);

		try
		{
			// A failed load is logged, and the screen then shows whatever the DestinationList
			// holds.
			destinations.load();
		}
		catch (Exception ex)
		{
			Lightpilot.logError("Favourites", ex);
		}

		// set page title
		title = "Suosikit";
	}

	/**
	 * Sets the layout for this screen. Used when the screen is rotated etc.
	 */
	public void layout()
	{
		int y = 16;

		// The list fills everything below a 16-pixel top band, less one pixel at the bottom; for
		// example, a height of 200 gives a list height of 183.
		destinationList.setBounds(0, y, width, height - y - 1);
	}

	/**
	 * Add a destination to the new destinations list.
	 * @param destination
	 */
	public void addDestination(Destination destination)
	{
		try
		{
			// An IOException is only logged, so the caller cannot tell that the add failed.
			destinations.addDestination(destination);
		}
		catch (IOException ex)
		{

			Lightpilot.logError("addDestination", ex);
		}
	}

	/**
	 * Write destinations to permanent storage.
	 */
	public void saveDestinations()
	{
		try
		{
			destinations.save();
		}
		catch (Exception ex)
		{
			Lightpilot.logError("saveDestinationList", ex);
		}
	}

	/**
	 * Re-number the destination list from 0.
	 */
	public void resetAndRenumber()
	{
		try
		{
			destinations.assignIds();
		}
		catch (Exception e)
		{
			Lightpilot.logError("resetAndRenumberDestinationList", e);
		}
	}

	/**
	 * Add destination to the recent searches cache.
	 * @param destination
	 */
	public void cacheDestination(Destination destination)
	{
		try
		{
			destinations.addRecent(destination);
		}
		catch (IOException ex)
		{
			Lightpilot.logError("addToCache", ex);
		}
	}

	public void onShow()
	{
		// Show destination list.
		Destination selected = (Destination) destinationList.getSelected();
		Destination dest;

		destinationList.clear();

		int count = destinations.destinationCount();
		for (int i = 0; i < count; i++)
		{
			dest = destinations.getDestination(i);
			destinationList.append(dest);
			if (dest == selected)
			{
				destinationList.select(i);
			}
		}

		count = destinations.recentCount();
		// The scroll position is reset only when recent entries will follow saved ones that are
		// already in the list.
		if ((count > 0) && (destinationList.getSize() > 0))
		{
			destinationList.resetScroll();
		}

		for (int i = 0; i < count; i++)
		{
			dest = destinations.getRecent(i);
			destinationList.append(dest);
			if (dest == selected)
			{
				// Recent rows sit after the saved rows; for example, with 3 saved entries, recent
				// i=1 becomes list index 4.
				destinationList.select(i + destinations.destinationCount());
			}

		}

		// Falls back to the first row when the previous selection is no longer present.
		if ((destinationList.getSelectedIndex() == -1) && (destinationList.getSize() > 0))
		{
			destinationList.select(0);
		}

		count = destinations.destinationCount();
		count += destinations.recentCount();

		// With no entries, the select, rename and delete commands are removed, so nothing can act
		// on a missing selection.
		if (count == 0)
		{
			commands[0] = null;
			commands[1] = null;
			commands[2] = null;
		}
		else
		{
			commands[0] = Command2.create("Valitse", (short) 1, 1);
			commands[1] = Command2.create("Nimeä uudelleen", (short) 9, 3);
			commands[2] = Command2.create("Poista", (short) 12, 3);
		}
	}

	/**
	 * Paint this screen.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		// The placeholder text appears only for an empty list, centred within width-6 starting at
		// x=3.
		if (destinationList.getSize() == 0)
		{
			g.setColor(Skin.colors[3]);
			ScreenWriter help = new ScreenWriter("Ei suosikkeja", FormBase.smallFont, width - 6);
			help.centered = true;
			help.draw(g, 3, 45);
		}
	}

	public void handleCommand(short cmd)
	{
		Destination dest;

		// dest stays null for an empty list; commands 1, 12 and 9 check for this before using it.
		if (destinationList.getSize() > 0)
		{
			dest = (Destination) destinationList.getSelected();
		}
		else
		{
			dest = null;
		}

		switch (cmd)
		{
			case 0:
				Lightpilot.goBack();
				break;

			case 1:
			case 22:
				// The first time an entry is opened it is marked visited and saved, so the save
				// happens only once per entry.
				if (dest != null)
				{
					if (!dest.visited)
					{
						dest.visited = true;
						saveDestinations();
					}
					ResultListScreen.showResult(dest, false);
				}
				break;

			case 12:
			{
				if (dest != null)
				{
					String message;

					message = "Haluatko poistaa määränpään nimeltä";

					message = Formatter.format(message, dest.getName());
					// The dialog carries command 38, which this method handles below as the actual
					// delete.
					Lightpilot.showDialog(new ConfirmScreen("Poista määränpää", message, "OK", "Keskeytä", this, (short) 38, null));
				}
			}
			break;

			case 9:
			{
				if (dest != null)
				{
					// The edited name comes back through onTextEntered under id 9.
					Lightpilot.openTextInput(this, (short) 9, "Aseta määränpää", 0, 80, "OK", dest.getName());
				}
			}
			break;

			case 11:
			{
				InfoClient client = InfoClient.request(!destinations.isModified(), destinations.getVisibleDestinations(), this);
				Lightpilot.showRequest("Tietoja haetaan", client);

			}
			break;

			case 38:
			{
				// The index is read before deleting, both to pick the section and to reselect the
				// same position afterwards.
				int index = destinationList.getSelectedIndex();

				// Delete from datastore.
				try
				{
					((DestinationDatabase) (Lightpilot.getScreen(4))).delete(dest);

					// Remove from list.
					if (index < destinations.destinationCount())
					{
						// Example: with 3 saved entries, index 2 removes saved entry 2, while
						// index 4 removes recent entry 1.
						destinations.removeDestination(index);
					}
					else
					{
						destinations.removeRecent(index - destinations.destinationCount());
					}

				}
				catch (IOException e)
				{
					Lightpilot.logError("deleteDestination", e);
					// If deletion fails, the confirmation message is skipped and the selection is
					// left unchanged.
					break;
				}

				Lightpilot.showMessage("Tietoja", "Määränpää on poistettu.", null).scheduleUpdate(5000L);
				destinationList.setSelectedIndex(index);
			}
			break;
		}
	}

	public void onResult(int status, Object cmd)
	{

	}

	public void onDataDelivered(int reqFlags, int destCount, int recentCount, Destination[] updates)
	{
		try
		{
			// applyUpdate returns the text that the message shows.
			String message = destinations.applyUpdate(reqFlags, destCount, recentCount, updates);
			Lightpilot.showMessage("Tietoja", message, null);
		}
		catch (IOException ex)
		{
			Lightpilot.logError("deliverData", ex);
		}

		// refresh list
		onShow();
	}

	/**
	 * On success update the place label with the new name.
	 * @param pressed
	 * @param name
	 */
	public void onTextEntered(short pressed, String name)
	{
		if (destinationList.getSize() > 0)
		{
			Destination dest = (Destination) destinationList.getSelected();
			String newName = name;
			// A saved entry whose name changes first has its name cleared. An unsaved entry is
			// instead passed to addDestination below.
			if (dest.isSaved() && !newName.equals(dest.getName()))
			{
				dest.clearName();
			}
			dest.setName(name);

			if (dest.isSaved())
			{
				// Sorted before save.
				destinations.sortAll();
				try
				{
					destinations.save();
				}
				catch (IOException ex)
				{
					Lightpilot.logError("setText", ex);
				}
				onShow();
			}
			else
			{
				addDestination(dest);
			}
			// This message is shown even if saving failed, because the error is only logged.
			Lightpilot.showMessage("Tietoja", "Määränpää on nimetty uudelleen.", null).scheduleUpdate(5000L);
		}
	}
}
