package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * Edits a favorite. Name, folder, phone (comment), web (url) and info (shortText) map one-to-one
 * onto the RouteItem fields.
 */
public class FavoriteEditScreen extends Page {
	
	/**
	 * Set only by loadFavorite(). Saving an item without a count may replace it with a copy that
	 * has icon type 4.
	 */
	private RouteItem favorite = null;
	
	private SelectBox nameField = null;
	private SelectBox folderChooser = null;
	private SelectBox newFolderField = null;
	private SelectBox phoneField = null;
	private SelectBox webField = null;
	private SelectBox infoField = null;
	
	private Button saveButton;

	public FavoriteEditScreen(MainCanvas mc) {
		super(mc, 8, 8);
		scrolling = true;
		
		menuItems = new ActionCommand[2];
		// The "Välj" command reports code 22, which onCode() turns into dispatchKey(8, false).
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
		
		// Create the according components
		nameField = SelectBox.create(this, "Namn", true, SelectBox.CAPS_WORD);
		newFolderField = SelectBox.create(this, "Ny mapp", true, SelectBox.CAPS_WORD);
		phoneField = SelectBox.create(this, "Telefon", true, SelectBox.PHONE_NUMBER);
		webField = SelectBox.create(this, "Webbadress", true, SelectBox.CAPS_WORD);
		// Filled later by setItems(), which also makes every change of choice report code 95 to
		// onCode().
		folderChooser = new SelectBox(this, "Mapp", true);
		infoField = new SelectBox(this, "Info", true, SelectBox.CAPS_SENTENCE);
		
		addItem(nameField);
		addItem(folderChooser);
		addItem(newFolderField);
		addItem(phoneField);
		addItem(webField);
		addItem(infoField);

		saveButton = new Button(this, "Spara", (short) 8);
		addItem(saveButton);
		
	}

	/**
	 * Loading happens before navigating, so the screen is already filled and laid out when it
	 * appears.
	 */
	public static void open(RouteItem favorite) {
		((FavoriteEditScreen) Lightpilot.getView(8)).loadFavorite(favorite);
		Lightpilot.navigateTo(8, true);
	}
	
	private void loadFavorite(RouteItem favorite) {
		
		this.favorite = favorite;
		
		// Load into fields
		nameField.setValue(favorite.getName());
		
		// Phone and web address
		phoneField.setValue((favorite.comment == null) ? "" : favorite.comment);
		webField.setValue((favorite.url == null) ? "www." : favorite.url);

		// Info
		infoField.setValue((favorite.shortText == null) ? "" : favorite.shortText);
		
		// Folders
		Vector folders = new Vector();
		
		// Index 1 ("Huvudmappen") is the default and maps to a null folder in getFolderName().
		// Index 0 ("Ny mapp") asks for a new name.
		int selected = 1;
		
		folders.addElement("Ny mapp");
		folders.addElement("Huvudmappen");
		
		Lightpilot.getView(2);
		DestinationStore values = FavouritesScreen.destinations;
		int count = values.count();
		
		for (int i = 0; i < count; ++i) {
			String folder = values.getDestination(i).folder;
			// Null folders are covered by "Huvudmappen", "@@received" is never offered, and
			// contains() drops repeats. Example: stored folders Work, Home, Work with the
			// favourite in Home give Ny mapp, Huvudmappen, Work, Home and select index 3. An
			// unlisted folder keeps index 1.
			if (folder != null && !folder.equals("@@received") && !folders.contains(folder)) {
				folders.addElement(folder);
				if (folder.equals(favorite.folder)) {
					selected = folders.size() - 1;
				}
			}
		}
		
		folderChooser.setItems(folders, selected, (short) 95);
		
		// Runs after setItems() because the new-folder field's visibility depends on the restored
		// selection.
		layout();
	}

	public void layout() {
		
		// Each row advances by the field height plus the selected style's line height plus 3
		// pixels. The new-folder row takes space only while it is visible.
		int y = 26 + ListScreen.selectedStyle.lineHeight + 3 + 0;
		int x = 6;
		int w = width - 12;
		nameField.setBounds(x, y, w, ListScreen.lineHeight);

		y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		folderChooser.setBounds(x, y, w, ListScreen.lineHeight);

		y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		newFolderField.visible = (folderChooser.list != null) && (folderChooser.getSelectedIndex() == 0);
		if (newFolderField.visible) {
			newFolderField.setBounds(x, y, w, ListScreen.lineHeight);
			y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		}		
		
		phoneField.setBounds(x, y, w, ListScreen.lineHeight);

		y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		webField.setBounds(x, y, w, ListScreen.lineHeight);
		
		y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		infoField.setBounds(x, y, w, ListScreen.lineHeight);
		
		y += ListScreen.lineHeight + 3;
		
		// Position the save button below the fields
		int bh = ListScreen.spacing;
		
		// The button is a third of the width unless its label plus 6 pixels is wider. For example,
		// width 240 gives 80, but a 90-pixel label needs 96 and widens it to 120.
		int bw = (ListScreen.scrollMetrics.measureWidth(saveButton.label) + 6 > width / 3) ?
				(width / 2) : (width / 3);
		y += 3;
		
		saveButton.setBounds((width - bw) / 2, y, bw, bh);
		y += bh + 3;

		// contentHeight is raised only when the rows overflow the page.
		if (y > height) {
			scrolling = true;
			contentHeight = y;
		}
		

	}

	/**
	 * Throws when "Ny mapp" is chosen but the trimmed name is blank. Callers turn that into a
	 * message or a modification.
	 */
	private String getFolderName() throws IllegalArgumentException {
		final int selIndex = folderChooser.getSelectedIndex();
		String folder = null;
		if (selIndex == 0) {
			folder = newFolderField.getText().trim();
			if (folder.length() == 0)
				throw new IllegalArgumentException();
		} else if (selIndex == 1) {
			folder = null;
		} else {
			folder = folderChooser.getText();
		}
		return folder;
	}
	
	private boolean isModified() {
		
		// Inverted comparison, used to check if the favorite has been modified
		
		if (!nameField.getText().trim().equals(favorite.getName()))
			return true;
		
		// A blank new-folder name throws here and counts as modified, so leaving still asks for
		// confirmation.
		try {
			if (!NavigationUtils.isEqualOrBothNull(favorite.folder, getFolderName()))
				return true;
		} catch (Exception e) {
			// An invalid folder name counts as a modification
			return true;
		}
		
		final String comment = phoneField.getText().trim();
		if (!NavigationUtils.isEqualOrBothNull((comment.length() == 0) ? null : comment, favorite.comment))
			return true;
		
		final String webAddress = webField.getText().trim();
		if (!NavigationUtils.isEqualOrBothNull((webAddress.length() == 0 || webAddress.equals("www.")) ? null : webAddress, favorite.url))
			return true;
		
		final String i = infoField.getText().trim();
		if (!NavigationUtils.isEqualOrBothNull((i.length() == 0) ? null : i, favorite.shortText))
			return true;
		
		return false;
	}
	
	public void onCode(short code) {
		switch (code) {
			
			// Back first closes an open overlay, and a closable page does nothing here. Otherwise
			// unsaved changes raise a yes/no dialog whose yes answer sends code 105.
			case 0:
				
				// Check if we are navigating back from a list in focus mode
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
				} else if (isClosable()) {
					
				} else {
					if (isModified()) {
						Lightpilot.showDialog(new ConfirmDialog(
								"Information",
								"Du har ändringar som inte är sparade. \n\n" +
								"Vill du ändå gå tillbaka?",
								"Ja", "Nej", this, (short) 105, (short) -1, (short) -1, null));
					} else {
						Lightpilot.popHistory();
					}
				}
				break;
				
			case 105:
				Lightpilot.popHistory();
				break;
				
			case 22:
				dispatchKey(8, false);
				break;
				
			case 95: // Choice in folder list was changed
	            int selected = folderChooser.getSelectedIndex();
	            boolean enable = (selected == 0);
	            
	            // Relayout if the new folder field is enabled or disabled
	            if (newFolderField.visible != enable) {
	            	layout();
	            	if (enable) {
		            	focusItem(newFolderField);
	            	}
	            	updateDisplay(false);
	            }
	            
	            break;
	            
			case 8: // Save changes
				
				// A counted item is rewritten and persisted only when something changed. An item
				// without a count is always saved, copied with icon type 4 if needed, and added to
				// the favourites. Failed validation returns before the confirmation message, so
				// the screen stays open.
				if (favorite.hasCount()) {
					if (isModified()) {
						if (!saveFields())
							return;
						favorite.updateTimestamp();
						DestinationScreen.replaceDestination(favorite);
						((FavouritesScreen) Lightpilot.getView(2)).saveDestinationList();
					}
				} else {
					if (!saveFields())
						return;
					
					if (favorite.iconType != 4) {
						favorite = new RouteItem(favorite, (byte) 4);
						DestinationScreen.replaceDestination(favorite);
					}

					// Add to favorites list
					((FavouritesScreen) Lightpilot.getView(2)).addDestination(favorite);
					
					// Refresh map markers if we came from the map
					if (Lightpilot.peekPreviousHistory() == 3) {
						((MapScreen) Lightpilot.getView(3)).selectItem(favorite, false);
					}
				}
				
				// Also reached for a counted item with no changes, so the message appears even
				// when nothing was written.
				Lightpilot.showMessage("Information", "Destinationen har blivit sparad i favoritlistan.", null).scheduleAt(5000L);
				Lightpilot.popHistory();
				break;
			
		}
	}
	
	/**
	 * Checks the name and then the folder before writing any field, so rejected input leaves the
	 * favourite unchanged.
	 */
	private boolean saveFields() {
		
		String name = nameField.getText().trim();
		if (name.length() == 0) {
			Lightpilot.showMessage("Information", "Ange ett namn.", null);
			return false;
		}
		String folder = null;
		
		try {
			folder = getFolderName();
		} catch (IllegalArgumentException e) {
			Lightpilot.showMessage("Information", "Ange ett foldernamn.", null);
			return false;
		}
		
		favorite.setName(name);
		favorite.folder = folder;
		
		String comment = phoneField.getText().trim();
		favorite.comment = (comment.length() == 0) ? null : comment;
		
		String web = webField.getText().trim();
		favorite.url = (web.length() == 0 || web.equals("www.")) ? null : web;
		
		String info = infoField.getText().trim();
		favorite.shortText = (info.length() == 0) ? null : info;

		return true;
	}

}
