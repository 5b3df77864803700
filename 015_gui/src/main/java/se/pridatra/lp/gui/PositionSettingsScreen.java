package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.com.RequestListener;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.TextInput;

/**
 * Settings for periodic position sending and its PIN. Changes are written only through Speichern.
 */
public class PositionSettingsScreen extends BaseScreen {

	private ChoiceBox intervalField;
	private ChoiceBox pinField;
	private TextLayout previewText;
	private int savedInterval = 0;
	
	public String message = null; 
	
	public PositionSettingsScreen(Display display) {
		super(display, 4, 24);
		scrollable = true;
        
        menuItems = new MenuItem[4];
        menuItems[0] = MenuItem.create("Wählen", (short) 22, 1);
        menuItems[1] = MenuItem.create("Speichern", (short) 8, 2);
        
        intervalField = new ChoiceBox(this, "Sendeintervall", true); 
		addWidget(intervalField);

		pinField = ChoiceBox.createTextField(this, "PIN Code", true, ChoiceBox.INPUT_PIN);
		// Prediction is turned off for the PIN field.
		if(pinField instanceof TextInput)
			((TextInput) pinField).predictive = false;
		addWidget(pinField);

		caption = "Position senden";
        setFocusIndex(0);
	}
	
	public void layoutFields() {
		int x = 6;
		int w = width - 6 * 2;
		int y = 26 + Fonts.normal.height + 3 + 0;
		
		// previewText is created here and used by paintBackground, so layout must run before the
		// first paint. refresh does this.
		previewText = new TextLayout(message == null ? "" : message, Fonts.normal, width - 3 - 3);
		y += previewText.getHeight() + 3;
		
		intervalField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.normal.height + 3 + 0;
		
		pinField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + 3;
		
		contentHeight = y;
	}
	
	public void handleCommand(short id) {
		switch (id) {
			case 0:
				if(openMenu != null) {
					openMenu = null;
					invalidate(false);
				} else {
					if (handleBack() == false) {
						if (hasUnsavedChanges() == true) {
							// Choosing Ja issues 105, which leaves without saving.
							Lightpilot.showDialog(new ConfirmDialog("Information", "Es gibt\u00a0nicht gespeicherte Änderungen.\n\nSollen diese Änderungen verworfen werden?", "Ja", "Nein", this, (short)105, (short)-1, (short)-1, null));
						} else {
							Lightpilot.goBack();
						}
					}
				}
				break;
			case 22:
				if(openMenu == null && getFocusIndex() == 1 && intervalField.getItemCount() > 1) {
					handleGameAction(5, false);
				} else {
					handleGameAction(8, false);
				}
				break;
			case 8:
				// An open menu is closed first. Otherwise the settings are saved and the screen
				// leaves.
				if(openMenu != null) {
					openMenu = null;
					invalidate(false);
				} else {
					saveSettings();
					Lightpilot.goBack();
				}
				break;
			case 105:
				Lightpilot.goBack();
				break;
		}
	}
	
	public void refresh() {
		long interval = Config.positionInterval;
		Vector items = new Vector();
		items.addElement("Keine Positionsmeldung");
		items.addElement("30 Sek");
		items.addElement("1 min");
		items.addElement("5 min");
		items.addElement("15 min");
		savedInterval = 0;
		// Maps the stored millisecond interval to a choice: below 45000 gives 1, below 120000
		// gives 2, below 600000 gives 3, below 3600000 gives 4, and anything larger, such as
		// Long.MAX_VALUE, gives 0.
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
		// With no stored PIN, "0000" is shown.
		pinField.setText(Config.pinCode == null ? "0000" : Config.pinCode);
		layoutFields();
	}
	
	private boolean hasUnsavedChanges() {
		if(savedInterval != intervalField.getSelectedIndex()) {
			return true;
		} else {
			String pin = pinField.getText().trim();
			if(pin.equals(Config.pinCode) == false)
				return true;
		}
		return false;
	}
	
	private void saveSettings() {
		boolean isChanged = false;
		String pin = pinField.getText().trim();
		switch(intervalField.getSelectedIndex()) {
			case 0:
				// Long.MAX_VALUE marks "no position reporting" and maps back to choice 0 in
				// refresh.
				Config.positionInterval = Long.MAX_VALUE;
				// A request is sent only when choice 0 is saved together with a PIN different from
				// the stored one.
				if(pin.equals(Config.pinCode) == false)
					isChanged = true;
				break;
			case 1: Config.positionInterval = 30000; break;
			case 2: Config.positionInterval = 60000; break;
			case 3: Config.positionInterval = 300000; break;
			case 4: Config.positionInterval = 900000; break;
		} 
		// The PIN is stored whatever interval is chosen.
		Config.pinCode = pin;
		Lightpilot.saveSettings();
		if(isChanged == true) 
			Lightpilot.startRequest("Daten laden", RemoteRequest.sendPosition((Vector) null, (RequestListener) this));
	}
	
	public void paintBackground(Graphics g) {
		g.setColor(Colors.palette[3]);
		previewText.paint(g, 3, 29 - scrollY);
		super.paintBackground(g);
	}
	
	public void handleResult(int id, Object element) {
		// The result content is not used. Only the progress display is closed.
		Lightpilot.hideProgress();
	}
}
