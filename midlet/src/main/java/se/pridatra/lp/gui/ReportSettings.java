/*
 * Edits the position-reporting interval and PIN kept in Settings.reportIntervalMs and
 * Settings.reportPin. onShow maps the stored milliseconds to one of five choices and remembers
 * that index, which hasChanges compares against when Back is pressed. Saving writes both values
 * and stores the settings. If reporting is turned off and the PIN changed, a position request is
 * sent after saving, and its reply only clears the dialog. infoMessage is drawn above the fields
 * and rebuilt on every layout.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

public class ReportSettings extends Page {

	private SelectBox intervalField;
	private SelectBox pinField;
	private TextBlock infoText;

	/**
	 * Set by onShow; serves as the baseline for hasChanges.
	 */
	private int intervalIndex = 0;
	/**
	 * Set from outside; null is shown as empty text.
	 */
	public String infoMessage = null;

	public ReportSettings(MainCanvas parent) {
		super(parent, 4, 24);

		scrolling = true;
		menuItems = new ActionCommand[4];
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
		menuItems[1] = ActionCommand.create("Spara", (short) 8, 2);

		intervalField = new SelectBox(this, "Rapportintervall", true);
		addItem(intervalField);

		pinField = SelectBox.create(this, "PIN-kod", true, SelectBox.NUMERIC);
		if (pinField instanceof TextInputWidget) {
			((TextInputWidget) pinField).modeSwitchable = false;
		}
		addItem(pinField);


		title = "*";
		setFocus(0);
	}

	public void layout() {
		int x = 6;
		int w = width - 2 * x;
		int y = 26 + (ListScreen.scrollMetrics.lineHeight + 3) + 0;

		// Rebuilt on each layout so a new infoMessage shows up; paint uses infoText, so layout
		// must run before the first paint.
		infoText = new TextBlock(infoMessage == null ? "" : infoMessage, ListScreen.scrollMetrics, width - 2 * 3);
		y += infoText.getHeight() + 3;

		intervalField.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + (ListScreen.scrollMetrics.lineHeight + 3) + 0;

		pinField.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + 3;

		contentHeight = y;
	}

	public void onCode(short action) {
		switch (action) {
			case 22:
				if (overlay == null && getFocusIndex() == 1 && intervalField.getItemCount() > 1) {
					dispatchKey(5, false);
				} else dispatchKey(8, false);
				break;
			case 0:
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
				} else if (!isClosable()) {
					// With unsaved changes a confirmation opens, and "Ja" answers with action 105.
					if (hasChanges()) {
						Lightpilot.showDialog(new ConfirmDialog("Information", "Du har ändringar som inte är sparade. \n\nVill du ändå gå tillbaka?", "Ja", "Nej", this, (short) 105, (short) -1, (short) -1, null));
					} else Lightpilot.popHistory();
				}
				break;
			case 8: // save settings
				// An open overlay is closed first. Save happens only with no overlay.
				if (overlay != null) {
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

		Vector intervals = new Vector();
		intervals.addElement("Ingen rapportering");
		intervals.addElement("30 sek");
		intervals.addElement("1 min");
		intervals.addElement("5 min");
		intervals.addElement("15 min");

		intervalIndex = 0;
		// Thresholds sit between the choices, e.g. 60000 is below 120000 and gives index 2 ("1
		// min"); Long.MAX_VALUE falls through and stays at 0.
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
		// A missing PIN shows as "0000", the same default hasChanges uses, so an untouched field
		// does not count as a change.
		pinField.setValue((Settings.reportPin == null) ? "0000" : Settings.reportPin);

		layout();
	}

	private boolean hasChanges() {
		return intervalIndex != intervalField.getSelectedIndex() || !pinField.getText().trim().equals((Settings.reportPin == null) ? "0000" : Settings.reportPin);
	}

	private void saveSettings() {
		boolean fetchPositions = false;
		String pinString = pinField.getText().trim();
		switch (intervalField.getSelectedIndex()) {
			case 0:
				// "Off" is stored as Long.MAX_VALUE, which onShow maps back to index 0.
				Settings.reportIntervalMs = Long.MAX_VALUE;
				// The PIN is compared before Settings.reportPin is overwritten below.
				fetchPositions = !pinString.equals(Settings.reportPin);
				break;
			case 1:
				Settings.reportIntervalMs = 30000;
				break;
			case 2:
				Settings.reportIntervalMs = 60000;
				break;
			case 3:
				Settings.reportIntervalMs = 300000;
				break;
			case 4:
				Settings.reportIntervalMs = 900000;
				break;
		}			
		Settings.reportPin = pinString;
		Lightpilot.saveSettings();

		if (fetchPositions) {
			// This page is the listener, so the reply arrives in onData.
			Lightpilot.showRequest("Hämtar data", ServerRequest.createReportPositionRequest((Vector) null, (Listener) this));
		}
	}

	public void paint(Graphics g) {
		// The info text is drawn in palette colour 3 and moves with scrollOffset.
		g.setColor(Skin.palette[3]);
		infoText.paintItems(g, 3, 26 + 3 - scrollOffset);
		super.paint(g);
	}

	public void onData(int id, Object response) {
		// Both id and response are ignored.
		Lightpilot.clearDialog();
	}
}
