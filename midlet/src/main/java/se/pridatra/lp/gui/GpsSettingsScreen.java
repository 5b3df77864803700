/*
 * Lets the user pick how often the position is stored and enter a PIN, then writes both to
 * Settings. onShow maps Settings.reportIntervalMs onto one of five choices and keeps that index.
 * isDirty compares against it to warn about unsaved edits before leaving. Saving turns the index
 * back into milliseconds and saves the settings. When storing is off and the PIN changed, it also
 * sends a position report request without positions, and its answer only clears the dialog.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * Settings screen for storing GPS positions
 * for later retrieval.
 * 
 */
public class GpsSettingsScreen extends Page {
	private SelectBox intervalChoice;
	private SelectBox pinField;
	private TextBlock infoRenderer;
	/**
	 * Choice index as loaded in onShow, used as the clean state for isDirty.
	 */
	private int savedIntervalIndex = 0;
	public String text = null;
	private Button saveButton;
	
	public GpsSettingsScreen(MainCanvas parent) {
		super(parent, 4, 20);
		scrolling = true;
		
		// Add fields
		intervalChoice = new SelectBox(this,
				"Opslaan interval", true);
		addItem(intervalChoice);
		
		pinField = SelectBox.create(this,
				"PIN code", true, SelectBox.NUMERIC);
		// The PIN field stays numeric when the widget supports mode switching.
		if (pinField instanceof TextInputWidget)
			((TextInputWidget) pinField).modeSwitchable = false;
		addItem(pinField);
		
		saveButton = new Button(this, "Opslaan", (short) 8);
		addItem(saveButton);
		
		// Done
		title = "Positie opslaan";
		menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1) };
		setFocus(0);
	}
	
	public void layout() {
		int xpos = 10;
		int ypos = 26 + xpos + ListScreen.scrollMetrics.lineHeight;
		int width = this.width - 2 * xpos;
		
		// Rebuilt on every layout so new text shows; paint draws it, so layout must run before the
		// first paint.
		infoRenderer = new TextBlock(text == null ? "" : text, ListScreen.scrollMetrics,
				this.width - 10);
		ypos += infoRenderer.getHeight() + 5;
		
		intervalChoice.setBounds(xpos,
				ypos, width, ListScreen.spacing);
		ypos += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;
		
		pinField.setBounds(xpos,
				ypos, width, ListScreen.spacing);
		ypos += ListScreen.spacing + 5;
		
		width = Math.max(ListScreen.scrollMetrics.measureWidth(saveButton.label) + 6, this.width / 3);
		xpos = (this.width - width) / 2;
		// The button sits one line plus 50 pixels above the bottom unless the fields already end
		// lower.
		ypos = Math.max(height - ListScreen.lineHeight - 50, ypos);
		saveButton.setBounds(xpos, ypos, width, ListScreen.lineHeight);
		contentHeight = ypos + ListScreen.lineHeight + 10;
	}
	
	public void onCode(short cmd) {
		switch (cmd) {
			// Save first closes an open popup; otherwise it saves and leaves.
			case 8:
				if (overlay != null) {
					// Dismiss popup
					overlay = null;
					updateDisplay(false);
					break;
				}
				saveSettings();
				Lightpilot.popHistory();
				break;
			case 0:
				if (overlay != null) {
					// Dismiss popup
					overlay = null;
					updateDisplay(false);
					break;
				}
				if (isClosable())
					break;
				
				// Unsaved edits ask first; "Ja" sends 105, which leaves without saving.
				if (isDirty())
					Lightpilot.showDialog(new ConfirmPopup(
							"Informatie",
							"U heeft uw wijzigingen nog niet opgeslagen."
							+ "\n\nWilt u deze wijzigingen negeren en doorgaan?",
							"Ja", "Nee", this, (short) 105, (short) -1, (short) -1, null));
				else Lightpilot.popHistory();
				break;
			case 105:
				Lightpilot.popHistory();
				break;
		}
	}
	
	public void onShow() {
		// Populate fields with values from Settings
		long max = Settings.reportIntervalMs;
		
		Vector choices = new Vector();
		choices.addElement("Positie wordt niet opgeslagen");
		choices.addElement("30 sec");
		choices.addElement("1 min.");
		choices.addElement("5 min.");
		choices.addElement("15 min.");
		
		savedIntervalIndex = 0;
		// Thresholds fall between the choices; e.g. 60000 ms is not below 45000 but is below
		// 120000, so it gives index 2. Long.MAX_VALUE passes none and stays 0.
		if (max < 1000 * 45)
			savedIntervalIndex = 1;
		else
			if (max < 1000 * 120)
				savedIntervalIndex = 2;
			else
				if (max < 1000 * 60 * 10)
					savedIntervalIndex = 3;
				else
					if (max < 1000 * 60 * 60)
						savedIntervalIndex = 4;
		
		intervalChoice.setItems(choices, savedIntervalIndex,
				(short) 1);
		
		// A missing PIN is shown, and compared in isDirty, as "0000".
		pinField.setValue(Settings.reportPin == null ? "0000"
				: Settings.reportPin);
		
		layout();
	}
	
	private boolean isDirty() {
		if (savedIntervalIndex != intervalChoice.getSelectedIndex()
				|| !pinField.getText().trim()
				.equals(Settings.reportPin == null ? "0000" : Settings.reportPin))
			return true;
		else
			return false;
	}
	
	private void saveSettings() {
		boolean changedPin = false;
		String newPIN = pinField.getText().trim();
		
		switch (intervalChoice.getSelectedIndex()) {
			case 0:
				// Long.MAX_VALUE maps back to index 0 in onShow.
				Settings.reportIntervalMs = Long.MAX_VALUE;
				changedPin = !newPIN
					.equals(Settings.reportPin);
				break;
			case 1:
				Settings.reportIntervalMs = 30 * 1000L;
				break;
			case 2:
				Settings.reportIntervalMs = 2 * 30 * 1000L;
				break;
			case 3:
				Settings.reportIntervalMs = 5 * 60 * 1000L;
				break;
			case 4:
				Settings.reportIntervalMs = 3 * 5 * 60 * 1000L;
				break;
		}
		
		Settings.reportPin = newPIN;
		Lightpilot.saveSettings();
		
		if (changedPin){
			ServerRequest task = ServerRequest.createReportPositionRequest((Vector) null, this);
			Lightpilot.showRequest("Gegevens ophalen", task);
		}
	}
	
	public void paint(Graphics g) {
		g.setColor(Colors.palette[3]);
		// Drawn at y 31 minus scrollOffset so it scrolls with the fields, and before super.paint.
		infoRenderer.paintItems(g, 5, 26 + 5 - scrollOffset);
		
		super.paint(g);
	}
	
	public void onData(int eventType, Object eventData) {
		Lightpilot.clearDialog();
	}
}
