/*
 * Edits the speed alert settings. onIdle copies Settings into the widgets, paintContent positions
 * the widgets while drawing them, and command 0 or 8 writes the checkbox back and saves only when
 * hasChanges finds a difference. Because layout happens during paint, contentSize is only known
 * after a paint has run.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;

public class SpeedAlertScreen extends BaseScreen {

	private ChoiceBox speedAlertWidget;
	private ChoiceBox alternateWidget;
	private CheckBox optionWidget;
	
	public static boolean isSupported() {
		return true;
	}
			
	public SpeedAlertScreen(GameView parentScreen) {
		// cacheMode 33 selects the second background cache.
		super(parentScreen, 11, 33);
		scrollable = true;
		
		optionWidget = new CheckBox(this, TextTable.texts[571], true);
		addWidget(optionWidget);
		
		setCaption(TextTable.texts[157]);
		setTitle(TextTable.texts[557]);
	}
	
	public void onIdle(int tickCount) {
		// The widgets are reset from Settings on every idle call.
		if (optionWidget != null) {
			optionWidget.setCheckedState(Settings.speedAlertEnabled);
		}
		if (speedAlertWidget != null) {
			speedAlertWidget.selectIndex(Settings.speedAlertMode);
			alternateWidget.selectIndex(Settings.speedAlertUnit);
		}
	}
	

		
	public boolean layoutContent() {
		// layout is done while painting
		return true;
	}
	
	public boolean	handleAction(int keyCode, boolean repeat) {
		switch (keyCode) {

		default:
			return super.handleAction(keyCode, repeat);
		}
	}
	
	private boolean hasChanges() {
		boolean changes = false;
		if (optionWidget != null) {
			// Differences are combined with |=. The unit is compared only while its widget is
			// visible.
			changes |= Settings.speedAlertEnabled != optionWidget.isChecked();
		}
		if (speedAlertWidget != null) {
			changes |= Settings.speedAlertMode != speedAlertWidget.getSelectedIndex();
			if (alternateWidget.visible) {
				changes |= Settings.speedAlertUnit != alternateWidget.getSelectedIndex();
			}
		}
		return changes;
	}

	public void handleCommand(short command, Object param) {
		switch (command) {
		case 0: // close menu
		case 8: // action "set"
			// An open extra widget is closed first, and nothing is saved on that press.
			if (extraWidget != null) {
				extraWidget = null;
				repaint2(false);
				return;
			}
			if (hasChanges()) {
				// save settings
				if (optionWidget != null) {
					Settings.speedAlertEnabled = optionWidget.isChecked();
				}
				Lightpilot.saveSettings();
			}
			Lightpilot.popHistory();
			break;
		case 22:
			// Command 22 is redirected to action 8.
			performAction(8, false);
			break;
		default:
			break;
		}
	}
	
	public void paintContent(Graphics g) 
	{
		g.setColor(Colors.palette[3]);
		int maxX = getContentEnd();
		// topY collects the positions of the heading, the widgets and the info text.
		// super.paintContent runs last, so widgets are drawn at the bounds set in this same pass.
		int topY = padding + 10;
		int dlgWidth = maxX - 20;
		if (speedAlertWidget != null) {
			buttonStyle.drawText(g, "Speed alert:", 5, topY - scrollOffset);
			topY += (buttonStyle.lineHeight + 5) + scrollStyle.lineHeight;

			speedAlertWidget.visible = true;
			speedAlertWidget.setBounds(10, topY, dlgWidth, screenWidth);
			topY += (screenWidth + 5);
			// The second choice box is shown only when the first has a selection other than index
			// 0.
			if (speedAlertWidget.getSelectedIndex() != 0) {
				topY += (scrollStyle.lineHeight + 5 + 3);
				alternateWidget.visible = true;
				alternateWidget.setBounds(10, topY, dlgWidth, screenWidth);
				topY += (screenWidth + 5);
			} else {
				alternateWidget.visible = false;
			}
			if (optionWidget != null) {
				topY += 5;
				buttonStyle.drawText(g, TextTable.texts[571] + ":", 5, topY - scrollOffset);
				topY += (buttonStyle.lineHeight + 5);
			}
		} 
		if (optionWidget != null) {
			optionWidget.setBounds(10, topY, dlgWidth, optionWidget.height);

			topY += (optionWidget.height + 10);
			RichText infoText = new RichText(TextTable.texts[436], bodyStyle, dlgWidth);
			// The info text is rebuilt on every paint; the height returned by paintItems moves
			// topY down.
			topY += (infoText.paintItems(g, 10, topY - scrollOffset) + 5);
		}
		
		// Removes the trailing 5-pixel gap and adds a 10-pixel bottom margin.
		contentSize = topY - 5 + 10; // adjust for excess spacings
		
		super.paintContent(g);
	}

}
