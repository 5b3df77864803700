package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.GpsListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextInputField;

public class ReportSettings extends BaseScreen {

	private ChoiceField intervalField;
	private ChoiceField pinField;
	private TextBlock infoText;

	private int intervalIndex = 0;
	public String infoMessage = null;

	public ReportSettings(MainCanvas parent) {
		super(parent, 4, 24);

		scrollbarVisible = true;
		commands = new MenuCommand[4];
		commands[0] = MenuCommand.create("Välj", (short) 22, 1);
		commands[1] = MenuCommand.create("Spara", (short) 8, 2);

		intervalField = new ChoiceField(this, "Rapportintervall", true);
		addWidget(intervalField);

		pinField = ChoiceField.create(this, "PIN-kod", true, ChoiceField.INPUT_PIN);
		// The PIN is shown in clear text.
		if (pinField instanceof TextInputField) {
			((TextInputField) pinField).masked = false;
		}
		addWidget(pinField);


		title = "*";
		setFocusIndex(0);
	}

	public boolean layout() {
		int x = 6;
		int w = width - 2 * x;
		int y = 26 + (Fonts.labelFont.height + 3) + 0;

		// The text block is rebuilt on every layout from infoMessage, empty when null. paint needs
		// it, so layout must run first, as onShow does.
		infoText = new TextBlock(infoMessage == null ? "" : infoMessage, Fonts.labelFont, width - 2 * 3);
		y += infoText.getHeight2() + 3;

		intervalField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + (Fonts.labelFont.height + 3) + 0;

		pinField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + 3;

		contentHeight = y;
		return true;
	}

	public void handleCommand(short action) {
		switch (action) {
			case 22:
				if (popup == null && getFocusIndex() == 1 && intervalField.getItemCount() > 1) {
					performAction(5, false);
				} else performAction(8, false);
				break;
			case 0:
				if (popup != null) {
					popup = null;
					refresh(false);
				} else if (!handleBack()) {
					// Leaving with unsaved changes asks first. "Ja" sends 105, which goes back
					// without saving.
					if (hasChanges()) {
						Lightpilot.showDialog(new ConfirmDialog("Information", "Du har ändringar som inte är sparade. \n\nVill du ändå gå tillbaka?", "Ja", "Nej", this, (short) 105, (short) -1, (short) -1, null));
					} else Lightpilot.goBack();
				}
				break;
			case 8: // save settings
				// An open popup is closed first. Save happens only with no popup.
				if (popup != null) {
					popup = null;
					refresh(false);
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

	public void onShow() {
		long interval = Settings.reportInterval;

		Vector intervals = new Vector();
		intervals.addElement("Ingen rapportering");
		intervals.addElement("30 sek");
		intervals.addElement("1 min");
		intervals.addElement("5 min");
		intervals.addElement("15 min");

		intervalIndex = 0;
		// Maps the stored interval to the nearest choice. Under 45 s gives 30 sek, under 2 min
		// gives 1 min, under 10 min gives 5 min, under 1 h gives 15 min. Anything longer,
		// including Long.MAX_VALUE, means no reporting. For example, 60000 gives index 2.
		if (interval < 45000) {
			intervalIndex = 1;
		} else if (interval < 120000) {
			intervalIndex = 2;
		} else if (interval < 600000) {
			intervalIndex = 3;
		} else if (interval < 3600000) {
			intervalIndex = 4;
		}

		intervalField.setItems(intervals, intervalIndex, (short) 1);
		// With no stored PIN the field shows "0000".
		pinField.setText((Settings.reportPin == null) ? "0000" : Settings.reportPin);

		layout();
	}

	private boolean hasChanges() {
		return intervalIndex != intervalField.getSelectedIndex() || !pinField.getText().trim().equals(Settings.reportPin);
	}

	private void saveSettings() {
		boolean fetchPositions = false;
		String pinString = pinField.getText().trim();
		switch (intervalField.getSelectedIndex()) {
			case 0:
				// Long.MAX_VALUE stands for "no reporting", and onShow maps it back to index 0.
				Settings.reportInterval = Long.MAX_VALUE;
				// Positions are fetched only when reporting is off and the PIN changed.
				fetchPositions = !pinString.equals(Settings.reportPin);
				break;
			case 1:
				Settings.reportInterval = 30000;
				break;
			case 2:
				Settings.reportInterval = 60000;
				break;
			case 3:
				Settings.reportInterval = 300000;
				break;
			case 4:
				Settings.reportInterval = 900000;
				break;
		}			
		Settings.reportPin = pinString;
		Lightpilot.storeSettings();

		if (fetchPositions) {
			Lightpilot.startRequest("Hämtar data", ServerRequest.createReportPositionRequest((Vector) null, (GpsListener) this));
		}
	}

	public void paint(Graphics g) {
		g.setColor(Palette.colors[3]);
		infoText.paintContent(g, 3, 26 + 3 - scrollY);
		super.paint(g);
	}

	public void onResponse(int id, Object response) {
		Lightpilot.requestDone();
	}
}
