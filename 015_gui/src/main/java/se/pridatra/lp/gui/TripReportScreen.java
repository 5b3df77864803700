/*
 * Drives one recorded trip from start to saving, using an odometer field and a notes field.
 * refreshCommands rebuilds the start, pause, resume, stop and save commands from the trip flags in
 * Config, then calls layout, which places the fields and shows the odometer field only while no
 * trip is active. onCommand calls GpsManager for each trip step. Its confirm dialogs call back
 * into onCommand with 112, 111 or 89, and readInputs copies the fields into Config before a trip
 * starts, stops or is saved. When the save request ends, onRequestDone clears the fields and
 * resets the trip.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.EditBox;

public class TripReportScreen extends BaseScreen {
	private ChoiceBox notesField;
	private ChoiceBox mileageField;
	/**
	 * This is the top of the text drawn below the fields; paint uses the value from the last
	 * layout.
	 */
	private int notesY;
	public String label;
	
	public TripReportScreen(Display owner) {
		super(owner, 4, 25);
		
		formScreen = true;
		
		commands = new MenuItem[4];
		title = "Fahrbericht";
		commands[0] = MenuItem.create("W\u00E4hlen", (short) 22, 1);
		
		mileageField = ChoiceBox.create(this, "Kilometerz\u00E4hler Ablesung", true, ChoiceBox.TYPE_NUMERIC);
		notesField = ChoiceBox.create(this, "Notizen zur Fahrt", true, ChoiceBox.TYPE_TEXT);
		
		if(mileageField instanceof EditBox) {
			((EditBox) mileageField).multiline = false;
		}

		mileageField.placeholder = notesField.placeholder = "Nicht ben\u00F6tigt";
		
		addWidget(mileageField);
		addWidget(notesField);
		
		setFocus(0);
	}
	
	public void refreshCommands() {
		// Slot 1 holds stop or save and slot 2 holds start, pause or resume; slot 1 is empty when
		// no trip is active and tripStartTime is not above zero.
		if(Config.tripActive) {
			commands[1] = MenuItem.create("Beenden", (short) 87, 3);
			
			if(Config.tripPaused) {
				commands[2] = MenuItem.create("Weiterf\u00FChren", (short) 107, 2);
			}
			else {
				commands[2] = MenuItem.create("Pause", (short) 106, 4);
			}
		}
		else {
			if(Config.tripStartTime > 0) {
				commands[1] = MenuItem.create("Speichern", (short) 88, 3);
			}
			else {
				commands[1] = null;
			}
			
			commands[2] = MenuItem.create("Starten", (short) 86, 4);
		}
		
		updateCommands();
		
		layout();
	}
	
	public void layout() {
		// One field row is the field height plus a text-font line plus a 3-pixel gap.
		final int row = Fonts.fieldHeight + Fonts.textFont.height + 3 + 0;
		
		// Content starts below the title line, which is as tall as the icon strip or the title
		// font, whichever is larger; paint measures that line the same way.
		int y = 26 + Math.max(StringUtil.loadImage("/mainMenuIcons.png").getHeight(), Fonts.titleFont.height);
		int w = width - 12;
		int h = Fonts.fieldHeight;
		
		y += 9;
		y += Fonts.boldFont.height; //bold

		if(Config.tripActive == false) {
			mileageField.setBounds(6, y, w, h);
			mileageField.visible = true;
			
			y += (Fonts.boldFont.height + row);
		}
		else {
			mileageField.visible = false;
		}
		
		notesField.setBounds(6, y, w, h);

		y += row;
		y += 3;
		
		notesY = y;
	}
	
	public void onCommand(short a) {
		switch(a) {
		case 0://back
			if(popup != null) {
				popup = null;
				repaint(false);
			}
			else if(handleBack()) {
				;
			}
			else {
				Lightpilot.goBack();
			}
			break;
			
		case 86://Starten
			// With a popup open, the first start press only closes it.
			if(popup != null) {
				popup = null;
				repaint(false);
				break;
			}

			// A nonzero start time means an earlier trip was not reset. Confirming sends 112,
			// while declining sends 7, which has no case here and so does nothing.
			if(Config.tripStartTime != 0) {
				Lightpilot.showDialog(new ConfirmDialog("Starten", "Sie starten eine neue Fahrt ohne die vorherige beendet zu haben. Wenn sie fortfahren wird der bisherige Fahrtbericht gel\u00F6scht.\n\nWollen sie fortfahren?", "Ja", "Nein", this, (short) 112, (short) 7, (short) 7, null));
			}
			else {
				onCommand((short) 112);
			}
			
			break;
			
		case 112:
			if(readInputs()) {
				GpsManager.startTrip(false);
				refreshCommands();
				display.updateMenu();
				display.refresh(false);
			}
			
			break;
			
		case 87://stop
			// With no positions recorded, confirming sends 111 to drop the trip and leave the
			// screen; cancelling sends -1, which does nothing.
			if(Config.positionCount == 0) {
				Lightpilot.showDialog(new ConfirmDialog("Beenden", "Keine GPS Positionen verf\u00FCgbar seit Beginn der Fahrt.\n\nDiese Fahrt wird nicht ber\u00FCcksichtigt.", "Ok", "Abbrechen", this, (short) 111, (short) -1, (short) -1, null));
				break;
			}

			GpsManager.stopTrip();
			// refreshCommands runs layout, which sets the odometer field's visibility from the
			// current trip state, so readInputs below reads the odometer only if that field is
			// shown after stopping.
			refreshCommands();
			
			if(readInputs()) {
				// Valid inputs go straight to the save step, which reads them again and asks
				// before uploading.
				onCommand((short) 88);
			}
			else {
				display.updateMenu();
			}
			
			repaint(false);
			break;
			
		case 111:
			GpsManager.resetTrip();
			Lightpilot.goBack();
			break;
			
		case 88://save
			if(readInputs()) {
				Lightpilot.showDialog(new ConfirmDialog("Speichern", "Wollen sie diese Fahrt in Ihrem Webprofil speichern?", "Ja", "Nein", this, (short) 89, (short) 7, (short) 7, null));
			}
			
			break;
			
		case 106://Pause
			GpsManager.pauseTrip();
			refreshCommands();
			display.updateMenu();
			repaint(false);
			break;
			
		case 107://continue
			GpsManager.resumeTrip();
			refreshCommands();
			display.updateMenu();
			repaint(false);
			break;
			
		case 89://confirmed save
			RemoteRequest r = RemoteRequest.saveTrip(Config.tripReport, this);
			Lightpilot.startRequest("Daten laden", r);
			break;
		}
	}
	
	private boolean readInputs() {
		if(mileageField.visible) {
			String txt = mileageField.getText().trim();
			
			// Blank input means no reading and is stored as -1. Text is trimmed first, so " 1234 "
			// gives 1234, while "12a" shows a message and returns false before the notes are read.
			if(txt.length() == 0) {
				Config.odometer = -1;
			}
			else {
				try {
					Config.odometer = Integer.parseInt(txt);
				}
				catch(NumberFormatException ex) {
					Lightpilot.showMessage("Information", "Bitte geben sie eine g\u00FCltige Kilometer-Eingabe an.", null);
					return false;
				}
			}
		}
		
		if(notesField.visible) {
			Config.tripNotes = notesField.getText();
		}
		
		return true;
	}

	/**
	 * Runs when the save request ends; code and data are not checked.
	 */
	public void onRequestDone(int code, Object data) {//save
		Lightpilot.showMessage("Speichern", "Die Fahrt wurde in Ihrem Webportal gespeichert.\n\nUnter portal.example k\u00F6nnen sie Ihre Fahrten verwalten.", null);
		
		//clear input fields
		notesField.setText("");
		mileageField.setText("");
		
		GpsManager.resetTrip();

		Lightpilot.goBack();
	}
	
	public void paint(Graphics g) {
		int y = 32;
		Image icons = StringUtil.loadImage("/mainMenuIcons.png");
		int icon_h = icons.getHeight();
		// The icon image is a strip of 12 frames of equal width, and frame 11 is drawn before the
		// title.
		int icon_w = icons.getWidth() / 12;
		int text_h = Fonts.titleFont.height;
		int line_h = Math.max(text_h, icon_h);
		int line_w = icon_w + 6 + Fonts.titleFont.stringWidth(title);
		// Centres the icon and title as one line: with width 240, a 24-pixel icon and a 90-pixel
		// title, line_w is 120 and line_x is 60.
		int line_x = (width - line_w) / 2;

		g.setColor(Colors.palette[3]);
		StringUtil.drawFrame(g, icons, 11, icon_w, 0, line_x, (y + line_h / 2) - scrollY, 6);

		Fonts.titleFont.drawString(g, title, line_x + icon_w + 6, (y + 2 + (line_h - text_h) / 2) - scrollY);

		TextLayout layout = new TextLayout(Fonts.textFont, width - 6);
		
		// Before any trip, the label text is shown with its placeholder filled by the start
		// command's name; otherwise the info panel supplies the text.
		if(Config.tripActive == false && Config.tripStartTime == 0) {
			layout.addText(StringUtil.format(label == null ? "" : label, "Starten"));
		}
		else {
			infoPanel.fill(layout);
		}

		// Content height is notesY plus a 3-pixel gap plus the height of the drawn text.
		contentHeight = notesY + 3 + layout.draw(g, 3, notesY - scrollY);
		
		super.paint(g);
	}
}
