package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ActionHandler;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.SpecialField;

/**
 * Settings screen for storing GPS positions
 * for later retrieval.
 * 
 */
public class GpsSettingsScreen extends BottomBarScreen {
	private ChoiceBox intervalChoice;
	private ChoiceBox pinField;
	private TextLayout infoRenderer;
	private int savedIntervalIndex = 0;
	public String text = null;
	private Button saveButton;
	
	public GpsSettingsScreen(ScreenHost parent) {
		super(parent, 4, 20);
		scrollable = true;
		
		// Add fields
		intervalChoice = new ChoiceBox(this,
				"Opslaan interval", true);
		addItem(intervalChoice);
		
		pinField = ChoiceBox.create(this,
				"PIN code", true, ChoiceBox.NUMERIC);
		if (pinField instanceof SpecialField)
			((SpecialField) pinField).predictive = false;
		addItem(pinField);
		
		saveButton = new Button(this, "Opslaan", (short) 8);
		addItem(saveButton);
		
		// Done
		setTitle("Positie opslaan", "settingsGps_28x28");
		setSelectedIndex(0);
	}
	
	/**
	 * The info text is laid out again on each call, and paint draws that layout. contentHeight
	 * ends 10 px below the save button.
	 */
	public boolean layoutContent() {
		int xpos = 10;
		int ypos = topMargin + xpos + ListScreen.scrollUnits.height;
		int width = getContentWidth() - 2 * xpos;
		
		infoRenderer = new TextLayout(text == null ? "" : text, ListScreen.scrollUnits,
				getContentWidth() - 10);
		ypos += infoRenderer.getHeight() + 5;
		
		intervalChoice.setBounds(xpos,
				ypos, width, ListScreen.statusBarHeight);
		ypos += ListScreen.statusBarHeight + ListScreen.scrollUnits.height + 5 + 3;
		
		pinField.setBounds(xpos,
				ypos, width, ListScreen.statusBarHeight);
		ypos += ListScreen.statusBarHeight + 5;
		
		width = saveButton.getPreferredWidth(getContentWidth() / 3);
		xpos = (getContentWidth() - width) / 2;
		ypos = Math.max(viewHeight - ListScreen.headerHeight - 50, ypos);
		saveButton.setBounds(xpos, ypos, width, ListScreen.headerHeight);
		contentHeight = ypos + ListScreen.headerHeight + 10;
		
		return true;
	}
	
	public void handleCommand(short cmd) {
		switch (cmd) {
			// The first press only closes an open popup. A second press saves and leaves.
			case 8:
				if (overlay != null) {
					// Dismiss popup
					overlay = null;
					setBacklight(false);
					break;
				}
				saveSettings();
				Lightpilot.goBack();
				break;
			case 0:
				if (overlay != null) {
					// Dismiss popup
					overlay = null;
					setBacklight(false);
					break;
				}
				if (hasCustomMenu())
					break;
				
				// Leaving with unsaved changes asks first. "Ja" sends 105, which leaves without
				// saving.
				if (isDirty())
					Lightpilot.showPopup(new ConfirmPopup(
							"Informatie",
							"U heeft uw wijzigingen nog niet opgeslagen."
							+ "\n\nWilt u deze wijzigingen negeren en doorgaan?",
							"Ja", "Nee", this, (short) 105, (short) -1, (short) -1, null));
				else Lightpilot.goBack();
				break;
			case 105:
				Lightpilot.goBack();
				break;
		}
	}
	
	public void onShow() {
		// Populate fields with values from Settings
		long max = Settings.positionInterval;
		
		Vector choices = new Vector();
		choices.addElement("Positie wordt niet opgeslagen");
		choices.addElement("30 sec");
		choices.addElement("1 min.");
		choices.addElement("5 min.");
		choices.addElement("15 min.");
		
		savedIntervalIndex = 0;
		// Stored milliseconds are mapped to the nearest choice. Under 45 s (0 included) gives 30
		// sec, under 2 min gives 1 min, under 10 min gives 5 min and under 60 min gives 15 min.
		// Anything longer, such as Long.MAX_VALUE, means not stored. For example, 60000 gives
		// index 2.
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
		
		intervalChoice.setChoices(choices, savedIntervalIndex,
				(short) 1);
		
		pinField.setText(Settings.pin == null ? "0000"
				: Settings.pin);
		
		layoutContent();
	}
	
	/**
	 * The trimmed field is compared with the stored PIN, so added spaces alone do not count as a
	 * change.
	 */
	private boolean isDirty() {
		if (savedIntervalIndex != intervalChoice.getSelectedIndex()
				|| !pinField.getText().trim()
				.equals(Settings.pin))
			return true;
		else
			return false;
	}
	
	private void saveSettings() {
		boolean changedPin = false;
		String newPIN = pinField.getText().trim();
		
		// Long.MAX_VALUE stands for "not stored". Index 2 is 60000 ms and index 4 is 900000 ms.
		switch (intervalChoice.getSelectedIndex()) {
			case 0:
				Settings.positionInterval = Long.MAX_VALUE;
				changedPin = !newPIN
					.equals(Settings.pin);
				break;
			case 1:
				Settings.positionInterval = 30 * 1000L;
				break;
			case 2:
				Settings.positionInterval = 2 * 30 * 1000L;
				break;
			case 3:
				Settings.positionInterval = 5 * 60 * 1000L;
				break;
			case 4:
				Settings.positionInterval = 3 * 5 * 60 * 1000L;
				break;
		}
		
		Settings.pin = newPIN;
		Lightpilot.storeSettings();
		
		// Data is fetched only when "not stored" is chosen and the PIN differs from the stored
		// one.
		if (changedPin){
			RequestTask task = RequestTask.fetchData((Vector) null, (ActionHandler) this);
			Lightpilot.startRequest("Gegevens ophalen", task);
		}
	}
	
	public void paint(Graphics g) {
		g.setColor(Colors.palette[3]);
		infoRenderer.draw(g, 5, topMargin + 5 - scrollY);
		
		super.paint(g);
	}
	
	/**
	 * The progress indicator is hidden whatever the request outcome.
	 */
	public void onEvent(RequestTask t, int eventType, Object eventData) {
		Lightpilot.hideProgress();
	}
}
