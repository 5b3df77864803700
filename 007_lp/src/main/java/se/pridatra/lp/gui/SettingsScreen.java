/*
 * Lets the user edit settings held in Constants, using check boxes grouped under two painted
 * headings. loadSettings copies Constants into the widgets, and command 0 copies them back, saves
 * the settings and closes the screen. Only three boxes are created in the constructor; the other
 * widgets are checked for null before each use.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Constants;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ItemList;
import se.pridatra.lp.widget.Widget;

/**
 * Screen for various settings.
 */
public class SettingsScreen extends BaseScreen {

	private CheckBox speedWarningBox;
	private CheckBox firstOptionBox;
	private CheckBox secondOptionBox;
	private CheckBox tcpPortBox;
	private CheckBox rerouteBox;
	private ItemList volumeSlider;

	/**
	 * Screen constructor.
	 * 
	 * @param canvas
	 *            main graphics canvas
	 */
	public SettingsScreen(MainCanvas canvas) {
		super(canvas, 8, 15);

		this.title = "Inst\u00e4llningar";

		final int lmarg = 6;
		// Rows start below the title and move down by incY each time.
		int y = 18 + Style.boldFont.height;

		final int incY = Style.margin + 3;

		speedWarningBox = new CheckBox(this, "Fartkameravarningar");
		speedWarningBox.setBounds(lmarg, y, Style.margin, Style.margin);
		addWidget(speedWarningBox);

		y += incY;

		tcpPortBox = new CheckBox(this, "Alternativ TCP-port");
		tcpPortBox.setBounds(lmarg, y, Style.margin, Style.margin);
		addWidget(tcpPortBox);

		y += incY;

		// After the first group, extra space for the "Navigation:" heading is added before the
		// reroute box.
		if (y > 18 + Style.boldFont.height)
			y += 3 + Style.boldFont.height; // add group title

		rerouteBox = new CheckBox(this, "Automatisk omruttning");
		rerouteBox.setBounds(lmarg, y, Style.margin, Style.margin);
		addWidget(rerouteBox);

		y += incY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.pridatra.lp.gui.BaseScreen#layout()
	 */
	public void layout() {
	}

	/**
	 * Loads settings and updates GUI.
	 */
	public void loadSettings() {
		if (firstOptionBox != null) {
			firstOptionBox.setChecked(Constants.firstOption);
			secondOptionBox.setChecked(Constants.secondOption);
		}

		if (tcpPortBox != null)
			tcpPortBox.setChecked(Constants.alternativePort);

		rerouteBox.setChecked(Constants.autoReroute);
		speedWarningBox.setChecked(Constants.speedCameraWarnings);
		
		if (volumeSlider != null)
			volumeSlider.setSelected(Constants.volume / 10);
	}

	/**
	 * Sets settings to fit the current state of the GUI.
	 */
	public void onCommand(short action) {
		switch (action) {
		case 0:
			if (firstOptionBox != null) {
				Constants.firstOption = firstOptionBox.isChecked();
				Constants.secondOption = secondOptionBox.isChecked();
			}

			if (tcpPortBox != null)
				Constants.alternativePort = tcpPortBox.isChecked();

			Constants.autoReroute = rerouteBox.isChecked();
			Constants.speedCameraWarnings = speedWarningBox.isChecked();
			
			if (volumeSlider != null)
				Constants.volume = (byte)(volumeSlider.getSelected() * 10);
			
			Lightpilot.saveSettings();
			Lightpilot.popScreen();
			break;
		}
	}

	public void paint(Graphics g) {
		g.setColor(Resources.colors[3]);

		// Each group heading is drawn one font height above its first box and 3 pixels to its
		// left.
		Widget startWidget = null; // First check box
		
		if (speedWarningBox != null)
			startWidget = speedWarningBox;
		else if (secondOptionBox != null)
			startWidget = secondOptionBox;
		else if (tcpPortBox != null)
			startWidget = tcpPortBox;
		
		if (startWidget != null)
			Style.boldFont.drawString(g, "\u00d6vergripande:", startWidget.x - 3,
				startWidget.y - Style.boldFont.height);

		Style.boldFont.drawString(g, "Navigation:", rerouteBox.x - 3, rerouteBox.y
				- Style.boldFont.height);

		if (volumeSlider != null)
			Style.titleFont.drawString(g, "Ljudvolym:", rerouteBox.x, volumeSlider.y + 3);

		super.paint(g);
	}
}
