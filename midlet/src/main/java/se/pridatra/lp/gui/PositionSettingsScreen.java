/*
 * Edits the position reporting interval and PIN. onShow maps the stored interval in milliseconds
 * onto one of five choices, loads the PIN with "0000" standing for none, and runs layout, which
 * builds the preview text that paint draws. Back compares the fields with the stored values and
 * asks for confirmation before discarding changes. Save writes both values, saves settings and may
 * start a position report request, whose reply in onData only clears the dialog.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class PositionSettingsScreen extends Page {

	private SelectBox intervalField;
	private SelectBox pinField;
	private TextBlock previewText;
	private int savedInterval = 0;
	
	/**
	 * Text shown above the fields; layout reads it, so a change appears only after the next
	 * layout.
	 */
	public String message = null; 
	
	public PositionSettingsScreen(MainCanvas display) {
		super(display, 4, 24);
		scrolling = true;
        
        menuItems = new ActionCommand[4];
        menuItems[0] = ActionCommand.create("Wählen", (short) 22, 1);
        menuItems[1] = ActionCommand.create("Speichern", (short) 8, 2);
        
        intervalField = new SelectBox(this, "Sendeintervall", true); 
		addItem(intervalField);

		pinField = SelectBox.create(this, "PIN Code", true, SelectBox.NUMERIC);
		if(pinField instanceof TextInputWidget)
			((TextInputWidget) pinField).modeSwitchable = false;
		addItem(pinField);

		title = "Position senden";
        setFocus(0);
	}
	
	public void layout() {
		int x = 6;
		int w = width - 6 * 2;
		int y = 26 + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		// previewText is created here and used by paintBackground, so layout must run before the
		// first paint. onShow does this.
		previewText = new TextBlock(message == null ? "" : message, ListScreen.scrollMetrics, width - 3 - 3);
		// The preview height pushes both fields down, and contentHeight ends below the PIN field
		// for scrolling.
		y += previewText.getHeight() + 3;
		
		intervalField.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		pinField.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + 3;
		
		contentHeight = y;
	}
	
	public void onCode(short id) {
		switch (id) {
			case 0:
				if(overlay != null) {
					overlay = null;
					updateDisplay(false);
				} else {
					// With unsaved changes the dialog's "Ja" sends command 105, which leaves the
					// screen; without changes it leaves directly.
					if (isClosable() == false) {
						if (hasUnsavedChanges() == true) {
							Lightpilot.showDialog(new ConfirmDialog("Information", "Es gibt\u00a0nicht gespeicherte Änderungen.\n\nSollen diese Änderungen verworfen werden?", "Ja", "Nein", this, (short)105, (short)-1, (short)-1, null));
						} else {
							Lightpilot.popHistory();
						}
					}
				}
				break;
			case 22:
				// With focus index 1 and more than one interval item, key 5 is dispatched,
				// otherwise 8.
				if(overlay == null && getFocusIndex() == 1 && intervalField.getItemCount() > 1) {
					dispatchKey(5, false);
				} else {
					dispatchKey(8, false);
				}
				break;
			case 8:
				if(overlay != null) {
					overlay = null;
					updateDisplay(false);
				} else {
					saveSettings();
					Lightpilot.popHistory();
				}
				break;
			case 105:
				Lightpilot.popHistory();
				break;
		}
	}
	
	public void onShow() {
		long interval = Settings.reportIntervalMs;
		Vector items = new Vector();
		items.addElement("Keine Positionsmeldung");
		items.addElement("30 Sek");
		items.addElement("1 min");
		items.addElement("5 min");
		items.addElement("15 min");
		savedInterval = 0;
		// Thresholds lie between option values, e.g. 60000 is not below 45000 but is below 120000,
		// so choice 2; Long.MAX_VALUE passes no test and stays 0.
		if (interval < 30000 * 1.5f) {
			savedInterval = 1;
		} else if (interval < 60000 * 2f) {
			savedInterval = 2;
		} else if (interval < 300000 * 2f) {
			savedInterval = 3;
		} else if (interval < 900000 * 4f) {
			savedInterval = 4;
		}
		intervalField.setItems(items, savedInterval, (short)1);
		pinField.setValue(Settings.reportPin == null ? "0000" : Settings.reportPin);
		layout();
	}
	
	private boolean hasUnsavedChanges() {
		if(savedInterval != intervalField.getSelectedIndex()) {
			return true;
		} else {
			String pin = pinField.getText().trim();
			// A null stored PIN compares as "0000", matching what onShow puts into the field.
			if(pin.equals(Settings.reportPin == null ? "0000" : Settings.reportPin) == false)
				return true;
		}
		return false;
	}
	
	private void saveSettings() {
		// isChanged is set only under choice 0 when the PIN differs from the stored one, and only
		// then is the report request sent.
		boolean isChanged = false;
		String pin = pinField.getText().trim();
		switch(intervalField.getSelectedIndex()) {
			case 0:
				// Long.MAX_VALUE marks "no position reporting" and maps back to choice 0 in
				// onShow.
				Settings.reportIntervalMs = Long.MAX_VALUE;
				if(pin.equals(Settings.reportPin) == false)
					isChanged = true;
				break;
			case 1: Settings.reportIntervalMs = 30000; break;
			case 2: Settings.reportIntervalMs = 60000; break;
			case 3: Settings.reportIntervalMs = 300000; break;
			case 4: Settings.reportIntervalMs = 900000; break;
		} 
		// The trimmed PIN is stored for every choice, before settings are saved.
		Settings.reportPin = pin;
		Lightpilot.saveSettings();
		if(isChanged == true) 
			Lightpilot.showRequest("Daten laden", ServerRequest.createReportPositionRequest((Vector) null, (Listener) this));
	}
	
	public void paint(Graphics g) {
		g.setColor(Skin.palette[3]);
		// The preview text is drawn before the widgets and shifted by scrollOffset.
		previewText.paintItems(g, 3, 29 - scrollOffset);
		super.paint(g);
	}
	
	public void onData(int id, Object element) {
		// Any reply only removes the dialog opened by showRequest.
		Lightpilot.clearDialog();
	}
}
