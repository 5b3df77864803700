package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Editor screen for destinations.
 */
public class DestinationEditor extends BaseScreen {
	
	private Destination destination = null;
	private ChoiceField nameField = null;
	private ChoiceField folderField = null;
	private ChoiceField newFolderField = null;
	private ChoiceField phoneField = null;
	private ChoiceField webField = null;
	private ChoiceField infoField = null;
	private ButtonWidget saveButton;
	
	/**
	 * Reuses the single editor instance registered as screen 8. Its fields must be filled before
	 * the screen is shown so the first paint already has the destination's values.
	 */
	public static void edit(Destination destination) {
		DestinationEditor s = (DestinationEditor)Lightpilot.getScreen(8);
		s.loadDestination(destination);
		
		Lightpilot.showScreen(8, true);
	}
	
	private void loadDestination(Destination d) {
		destination = d;
		
		nameField.setText(d.getName());
		phoneField.setText((d.phone == null)? "" : d.phone);
		webField.setText((d.url == null)? "www." : d.url);
		infoField.setText((d.info == null)? "" : d.info);
		
		// Generate folder list.
		Vector tmp = new Vector();
		// Defaults to the main-folder entry. A destination whose folder is null, or not found
		// among the listed folders, opens with "Huvudmappen" selected.
		int selected = 1;
		
		// Always add entry to create a new folder.
		tmp.addElement("Ny mapp");
		// Index 0 is always the new-folder entry and index 1 the main folder. getFolderName
		// depends on this order.
		tmp.addElement("Huvudmappen");
		
		DestinationList destinos = MapScreen.getDestinationList();
		int destinations = destinos.getCount();
		for (int i = 0; i < destinations; i++) {
			String folder = destinos.getDestination(i).folder;
			// Skips the "@@received" folder and folders already listed, so each folder name
			// appears once, in first-seen order.
			if (folder != null && !folder.equals("@@received") 
					&& !tmp.contains(folder)) {
				tmp.addElement(folder);
				
				if (folder.equals(d.folder))
					selected = tmp.size() - 1;
			}
		}
		
		// Selection changes raise event 95, which shows or hides the new-folder field.
		folderField.setChoices(tmp, selected, (short) 95);
		
		// Must follow setChoices, because layout reads the selected index to decide whether the
		// new-folder row takes space.
		layout();
	}
	
	/**
	 * Constructor
	 */
	public DestinationEditor(GameCanvas canvas) {
		super(canvas, 8, 8); 
		needsScroll = true;
		
		// Menu
		menuItems = new MenuItem[2];
		menuItems[0] = MenuItem.create("Välj", (short) 22, 1); 
		
		// Controls
		nameField = ChoiceField.createTextField(this, "Namn", true, ChoiceField.TYPE_TEXT);
		newFolderField = ChoiceField.createTextField(this, "Ny mapp", true, ChoiceField.TYPE_TEXT);
		phoneField = ChoiceField.createTextField(this, "Telefon", true, ChoiceField.TYPE_PHONE);
		webField = ChoiceField.createTextField(this, "Webbadress", true, ChoiceField.TYPE_TEXT);
		folderField = new ChoiceField(this, "Mapp", true);
		infoField = new ChoiceField(this, "Info", true, ChoiceField.TYPE_INFO);
		
		add(nameField);
		add(folderField);
		add(newFolderField);
		add(phoneField);
		add(webField);
		add(infoField);
		saveButton = new ButtonWidget(this, "Spara", (short) 8);
		add(saveButton);
	}
	 
	/**
	 * layout screen contents
	 */
	public boolean layout() {
		final int xpadding = 6;
		int y = 26 + Fonts.labelFont.height + 3 + 0;
		int w = width - xpadding - Fonts.scrollbarWidth - 1 - 3;
		
		nameField.setBounds(xpadding, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.labelFont.height + 3 + 0;
		
		folderField.setBounds(xpadding, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.labelFont.height + 3 + 0;
		
		// The new-folder row gets space only while entry 0 is selected. Every row below it moves
		// down by one field when it appears.
		newFolderField.visible = (folderField.choices != null && folderField.getSelectedIndex() == 0);
		if (newFolderField.visible) {
			newFolderField.setBounds(xpadding, y, w, Fonts.fieldHeight);
			y += Fonts.fieldHeight + Fonts.labelFont.height + 3 + 0;
		}
		
		phoneField.setBounds(xpadding, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.labelFont.height + 3 + 0;
		
		webField.setBounds(xpadding, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.labelFont.height + 3 + 0;
		
		infoField.setBounds(xpadding, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + 3;
	
		int bw = Math.max(Fonts.textFont.stringWidth(saveButton.caption) + xpadding, width / 3);
		y += 3;
		saveButton.setBounds((width - bw) / 2, y, bw, Fonts.buttonHeight);
		
		y += Fonts.buttonHeight + 3;
	
		// contentHeight is updated only when the content is taller than the screen.
		if (y > height) {
			needsScroll = true;
			contentHeight = y;
		}
		
		return true;
	}
	
	/**
	 * Returns null for the main folder, the trimmed new name for a new folder, and the shown text
	 * for an existing folder. Throws when a new folder is chosen but its name is blank.
	 */
	private String getFolderName() throws IllegalArgumentException {
		final int pos = folderField.getSelectedIndex();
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
			if (!Format.isEqual(destination.folder, getFolderName()))
				return true;
		} catch (Exception e) {
			// An invalid new-folder name counts as a change, so leaving the screen prompts instead
			// of silently discarding it.
			return true;
		}
		
		String newPhone = phoneField.getText().trim();
		if (!Format.isEqual((newPhone.length() == 0)? null : newPhone, destination.phone))
			return true;

		newPhone = webField.getText().trim();
		if (!Format.isEqual((newPhone.length() == 0 || newPhone.equals("www."))? null : newPhone, destination.url))
			return true;

		newPhone = infoField.getText().trim();
		if (!Format.isEqual((newPhone.length() == 0)? null : newPhone, destination.info))
			return true;
		
		return false;
	}
	
	public void onAction(short event) {
		switch (event) {
			case 0:
				if (openCombo != null) {
					// Close the combo-box, if any.
					openCombo = null;
					refresh(false);
				} else if (!handleBack()) {
					if (hasChanges()) {
						Lightpilot.showPopup(new ConfirmDialog("Information", "Du har ändringar som inte är sparade. \n\nVill du ändå gå tillbaka?", "Ja", "Nej",
							this, (short) 105, (short) -1, (short) -1, null));
					} else {
						Lightpilot.goBack();
					}
				}
				break;
			case 8:
				boolean confirm = false;
			
				// A stored destination is written only if something changed. A new one is always
				// validated and saved.
				if (destination.isStored()) {
					// An already existing favourite.
					if (hasChanges()) {
						// saveInput validates before writing, so a failed check leaves the
						// destination untouched and keeps the editor open.
						if (!saveInput())
							return;
						
						destination.markChanged();
						DestinationScreen.replaceDestination(destination);
						confirm = true;
					}
				} else {
					// New favourite
					if (!saveInput())
						return;
					
					// Destinations of another type are copied into a new type-4 destination. That
					// copy replaces the original and is what gets added as a favourite.
					if (destination.type != 4) {
						Destination newDestination = new Destination(destination, 
							(byte) 4);
						DestinationScreen.replaceDestination(newDestination);
						
						destination = newDestination;
					}
					((MapScreen)Lightpilot.getScreen(2)).addFavourite(destination);
					
					confirm = true;
					// When the editor was opened from screen 3, that screen is pointed at the
					// saved destination as well.
					if (Lightpilot.getPreviousScreenId() == 3)
						((BaseFrame)Lightpilot.getScreen(3)).setDestination(destination, false);
				}
				
				Lightpilot.showMessage("Information", "Destinationen har blivit sparad i favoritlistan.", null).setTimeout(5000);
			
				Lightpilot.goBack();
				break;
			case 105:
				Lightpilot.goBack();
				break;
			case 95:
				boolean createFolder = (folderField.getSelectedIndex() == 0);
				// Relayout only when the new-folder field must appear or disappear. Focus moves
				// into it when it appears.
				if (newFolderField.visible != createFolder) {
					layout();
					if (createFolder)
						setFocus(newFolderField);
					refresh(false);
				}
				break;
			case 22:
				// The "Välj" menu item sends 22, which is passed on as key 8.
				handleKeyEvent(8, false);
				break;
		}
	}
	
	private boolean saveInput() {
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
		// null means the main folder.
		destination.folder = folderName;
		
		String newPhone = phoneField.getText().trim();
		destination.phone = (newPhone.length() == 0)? null : newPhone;
		
		newPhone = webField.getText().trim();
		destination.url = (newPhone.length() == 0 || newPhone.equals("www."))? null : newPhone;
		
		newPhone = infoField.getText().trim();
		destination.info = (newPhone.length() == 0)? null : newPhone;
		
		return true;
	}
}
