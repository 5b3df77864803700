package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * Editor screen for destinations.
 */
public class DestinationEditor extends Page {
	
	private RouteItem destination = null;
	private SelectBox nameField = null;
	private SelectBox folderField = null;
	private SelectBox newFolderField = null;
	private SelectBox phoneField = null;
	private SelectBox webField = null;
	private SelectBox infoField = null;
	private Button saveButton;
	
	public static void edit(RouteItem destination) {
		DestinationEditor s = (DestinationEditor)Lightpilot.getView(8);
		s.loadDestination(destination);
		
		Lightpilot.navigateTo(8, true);
	}
	
	private void loadDestination(RouteItem d) {
		destination = d;
		
		nameField.setValue(d.getName());
		phoneField.setValue((d.comment == null)? "" : d.comment);
		webField.setValue((d.url == null)? "www." : d.url);
		infoField.setValue((d.shortText == null)? "" : d.shortText);
		
		// Generate folder list.
		Vector tmp = new Vector();
		// Defaults to index 1, the main folder; it stays there when the item's folder is null or
		// is not in the list.
		int selected = 1;
		
		// Always add entry to create a new folder.
		tmp.addElement("Ny mapp");
		tmp.addElement("Huvudmappen");
		
		DestinationStore destinos = FavouritesScreen.destinations;
		int destinations = destinos.count();
		for (int i = 0; i < destinations; i++) {
			String folder = destinos.getDestination(i).folder;
			// Skips null folders and the "@@received" folder and adds each name once. For folders
			// "Work" and "Work" with d.folder "Work", the list is "Ny mapp", "Huvudmappen", "Work"
			// and selected is 2.
			if (folder != null && !folder.equals("@@received") 
					&& !tmp.contains(folder)) {
				tmp.addElement(folder);
				
				if (folder.equals(d.folder))
					selected = tmp.size() - 1;
			}
		}
		
		// Folder changes fire event 95, which shows or hides the new-folder field.
		folderField.setItems(tmp, selected, (short) 95);
		
		// Layout must follow the folder choice because the new-folder field's visibility depends
		// on it.
		layout();
	}
	
	/**
	 * Constructor
	 */
	public DestinationEditor(MainCanvas canvas) {
		super(canvas, 8, 8); 
		scrolling = true;
		
		// Menu
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1); 
		
		// Controls
		nameField = SelectBox.create(this, "Namn", true, SelectBox.CAPS_WORD);
		newFolderField = SelectBox.create(this, "Ny mapp", true, SelectBox.CAPS_WORD);
		phoneField = SelectBox.create(this, "Telefon", true, SelectBox.PHONE_NUMBER);
		webField = SelectBox.create(this, "Webbadress", true, SelectBox.CAPS_WORD);
		folderField = new SelectBox(this, "Mapp", true);
		infoField = new SelectBox(this, "Info", true, SelectBox.CAPS_SENTENCE);
		
		addItem(nameField);
		addItem(folderField);
		addItem(newFolderField);
		addItem(phoneField);
		addItem(webField);
		addItem(infoField);
		saveButton = new Button(this, "Spara", (short) 8);
		addItem(saveButton);
	}
	 
	/**
	 * layout screen contents
	 */
	public void layout() {
		final int xpadding = 6;
		int y = 26 + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		// Field width: screen width minus left padding, the scroll stripe and 4 more pixels.
		int w = width - xpadding - ListScreen.stripeWidth - 1 - 3;
		
		nameField.setBounds(xpadding, y, w, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		folderField.setBounds(xpadding, y, w, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		// Shown only when "Ny mapp" (index 0) is selected; before the first load the list is null
		// and the field stays hidden.
		newFolderField.visible = (folderField.list != null && folderField.getSelectedIndex() == 0);
		if (newFolderField.visible) {
			newFolderField.setBounds(xpadding, y, w, ListScreen.spacing);
			y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		}
		
		phoneField.setBounds(xpadding, y, w, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		webField.setBounds(xpadding, y, w, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		infoField.setBounds(xpadding, y, w, ListScreen.spacing);
		y += ListScreen.spacing + 3;
	
		int bw = Math.max(ListScreen.scrollMetrics.measureWidth(saveButton.label) + xpadding, width / 3);
		y += 3;
		saveButton.setBounds((width - bw) / 2, y, bw, ListScreen.lineHeight);
		
		y += ListScreen.lineHeight + 3;
	
		// contentHeight follows the content and is never less than the screen height.
		contentHeight = Math.max(y, height);
		if (y > height) {
			scrolling = true;
		}
	}
	
	private String getFolderName() throws IllegalArgumentException {
		final int pos = folderField.getSelectedIndex();
		// Index 0 needs a non-blank new name and throws otherwise. Index 1 is the main folder,
		// stored as null. Any other index is an existing folder name.
		if (pos == 0) {
			// New folder
			String folder = newFolderField.getText().trim();
			if (folder.length() == 0)
				// Invalid
				throw new IllegalArgumentException();
			
			return folder;
		} else if (pos == 1) {
			// Main folder
			return null;
		} else {
			return folderField.getText();
		}
	}
	
	private boolean hasChanges() {
		// Check if anything has changed
		if (!nameField.getText().trim().equals(destination.getName()))
			return true;
		
		try {
			// new folder name, if any..
			if (!NavigationUtils.isEqual(destination.folder, getFolderName()))
				return true;
		} catch (Exception e) {
			return true;
		}
		
		String newPhone = phoneField.getText().trim();
		if (!NavigationUtils.isEqual((newPhone.length() == 0)? null : newPhone, destination.comment))
			return true;

		newPhone = webField.getText().trim();
		if (!NavigationUtils.isEqual((newPhone.length() == 0 || newPhone.equals("www."))? null : newPhone, destination.url))
			return true;

		newPhone = infoField.getText().trim();
		if (!NavigationUtils.isEqual((newPhone.length() == 0)? null : newPhone, destination.shortText))
			return true;
		
		return false;
	}
	
	public void onCode(short event) {
		switch (event) {
			case 0:
				if (overlay != null) {
					// Close the combo-box, if any.
					overlay = null;
					updateDisplay(false);
				} else if (!isClosable()) {
					if (hasChanges()) {
						Lightpilot.showDialog(new ConfirmDialog("Information", "Du har ändringar som inte är sparade. \n\nVill du ändå gå tillbaka?", "Ja", "Nej",
							this, (short) 105, (short) -1, (short) -1, null));
					} else {
						Lightpilot.popHistory();
					}
				}
				break;
			case 8:
				boolean confirm = false;
			
				// An existing favourite is written and replaced only when it has changes; the
				// message and popHistory still run when nothing changed.
				if (destination.hasCount()) {
					// An already existing favourite.
					if (hasChanges()) {
						// A failed validation returns early and keeps the editor open.
						if (!saveInput())
							return;
						
						destination.updateTimestamp();
						DestinationScreen.replaceDestination(destination);
						confirm = true;
					}
				} else {
					// New favourite
					if (!saveInput())
						return;
					
					// A new favourite whose iconType is not 4 is copied as type 4, and the copy
					// replaces the original before it is added.
					if (destination.iconType != 4) {
						RouteItem newDestination = new RouteItem(destination, 
							(byte) 4);
						DestinationScreen.replaceDestination(newDestination);
						
						destination = newDestination;
					}
					((FavouritesScreen)Lightpilot.getView(2)).addDestination(destination);
					
					confirm = true;
					// When the map (view 3) is the previous view, the saved item is selected
					// there.
					if (Lightpilot.peekPreviousHistory() == 3)
						((MapScreen)Lightpilot.getView(3)).selectItem(destination, false);
				}
				
				Lightpilot.showMessage("Information", "Destinationen har blivit sparad i favoritlistan.", null).scheduleAt(5000L);
			
				Lightpilot.popHistory();
				break;
			case 105:
				Lightpilot.popHistory();
				break;
			case 95:
				boolean createFolder = (folderField.getSelectedIndex() == 0);
				// Relayout only when visibility would actually change; focus moves into the
				// new-folder field when it appears.
				if (newFolderField.visible != createFolder) {
					layout();
					if (createFolder)
						focusItem(newFolderField);
					updateDisplay(false);
				}
				break;
			case 22:
				dispatchKey(8, false);
				break;
		}
	}
	
	private boolean saveInput() {
		// Name and folder are checked before any field is written, so a failed check leaves the
		// destination unchanged.
		String newName = nameField.getText().trim();
		if (newName.length() == 0) {
			Lightpilot.showMessage("Information", "Ange ett namn.", null);
			return false;
		}
		 
		String folderName = null;
		try {
			folderName = getFolderName();
		} catch (IllegalArgumentException e) {
			Lightpilot.showMessage("Information", "Ange ett foldernamn.", null);
			return false;
		} 
		
		destination.setName(newName);
		destination.folder = folderName;
		
		String newPhone = phoneField.getText().trim();
		destination.comment = (newPhone.length() == 0)? null : newPhone;
		
		newPhone = webField.getText().trim();
		destination.url = (newPhone.length() == 0 || newPhone.equals("www."))? null : newPhone;
		
		newPhone = infoField.getText().trim();
		destination.shortText = (newPhone.length() == 0)? null : newPhone;
		
		return true;
	}
}
