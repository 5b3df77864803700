/*
 * Builds a settings screen of checkboxes plus a two-item screen-light choice. It loads their
 * states from the static Settings fields when shown, stacks them vertically in layout, and writes
 * them back and saves when command 0 arrives. Every block tests its widget for null, so a widget
 * that was never created is skipped alike in loading, layout, saving and painting. paint draws
 * section headings at the positions layout assigned and sets contentHeight, so layout has to run
 * before paint.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.Slider;
import se.pridatra.lp.widget.Widget;
import se.pridatra.lp.util.TextBlock;

public class SettingsScreen extends BaseScreen
{
	private CheckBox flashWarning;
	private CheckBox warningPrimary;
	private CheckBox warningSecondary;
	private CheckBox autoRecalc;
	private CheckBox trafficInfo;
	private CheckBox routeToggle;
	private CheckBox nightView;
	private Slider   volumeSlider;
	private ChoiceField screenLightChoice;
	private TextBlock   lightAlwaysOnHint;
	private TextBlock   lightAutoHint;

	public SettingsScreen (Navigator navigator)
	{
		super(navigator, 11, 13);
		title = "Instellingen";
		fullscreen = true;

		// The width matches layout, which places widgets at x = 6 and makes them width - 6 wide.
		int w = width - 6;
		menuItems = new Command2 [3];
		menuItems [0] = Command2.create ("In- en uitschakelen", (short) 22, 1);
		menuItems [2] = Command2.create ("Test com.", (short) 57, 3);

		flashWarning = new CheckBox (this, "Waarschuwing flitslocaties", true, w);
		addWidget (flashWarning);

		autoRecalc = new CheckBox (this, "Automatische herberekening", true, w);
		addWidget (autoRecalc);

		trafficInfo = new CheckBox (this, "Verkeersinfo langs route", true, w);
		addWidget (trafficInfo);

		nightView = new CheckBox (this, "Automatische nachtweergave", true, w);
		addWidget (nightView);

		screenLightChoice = new ChoiceField (this, "Schermverlichting", false);
		Vector items = new Vector ();
		items.addElement ("altijd aan");
		items.addElement ("automatisch");
		screenLightChoice.setItems (items, 0, (short) 1);
		addWidget (screenLightChoice);
		// The hint text is wrapped to width - 12 because paint draws it at x = 6, which leaves a
		// 6-pixel margin on each side.
		lightAlwaysOnHint = new TextBlock ("Schermverlichting is altijd aan met een verbonden GPS en tijdens navigatie.",
			UiFonts.smallFont, width - 12);
		lightAutoHint = new TextBlock ("Schermverlichting licht op bij een naderende manoeuvre en dimt na de manoeuvre.",
			UiFonts.smallFont, width - 12);
	}

	public void onShow ()
	{
		if (warningPrimary != null) {
			warningPrimary.setChecked (Settings.warningPrimary);
			warningSecondary.setChecked (Settings.warningSecondary);
		}
		autoRecalc.setChecked (Settings.autoRecalc);
		if (flashWarning != null) {
			flashWarning.setChecked (Settings.flashWarning);
		}
		if (trafficInfo != null) {
			trafficInfo.setChecked (Settings.trafficInfo);
		}
		if (routeToggle != null) {
			routeToggle.setChecked (Settings.routeToggle);
		}
		if (nightView != null) {
			nightView.setChecked (Settings.autoNightView);
		}
		if (volumeSlider != null) {
			// The slider works in tenths of the stored volume, and integer division truncates: a
			// volume of 75 shows as 7 and is saved back as 70.
			volumeSlider.setValue (Settings.volume/10);
		}
		if (screenLightChoice != null) {
			screenLightChoice.setSelectedIndex (Settings.screenLightAlwaysOn ? 0:1);
			// Command 1 only turns fullscreen off, so each time the screen is shown it leaves
			// fullscreen mode.
			onCommand ((short) 1);
		}
	}

	public void layout ()
	{
		// Starts one body-font line plus 29 pixels down, which leaves room for the "Algemeen:"
		// heading that paint draws above the first widget.
		int y = 29 + UiFonts.bodyFont.height;
		int first = y;
		int w = width - 6;
		int x = 6;

		if (flashWarning != null) {
			flashWarning.setBounds (x, y, w, flashWarning.height);
			y += flashWarning.height + 3;
		}

		if (warningSecondary != null) {
			warningSecondary.setBounds (x, y, w, warningSecondary.height);
			y += warningSecondary.height + 3;
			warningPrimary.setBounds (x, y, w, warningPrimary.height);
			y += warningPrimary.height + 3;
		}
		// The gap for the "Navigatie:" heading is added only if some widget was placed above. For
		// example, with a body height of 14, first is 43; a 20-high flashWarning moves y to 66,
		// and this step moves it to 83.
		if (y > first) {
			y += 3 + UiFonts.bodyFont.height;
		}

		autoRecalc.setBounds (x, y, w, autoRecalc.height);
		y += autoRecalc.height + 3;
		if (trafficInfo != null) {
			trafficInfo.setBounds (x, y, w, trafficInfo.height);
			y += trafficInfo.height + 3;
		}
		if (routeToggle != null) {
			routeToggle.setBounds (x, y, w, routeToggle.height);
			y += routeToggle.height + 3;
		}
		if (nightView != null) {
			nightView.setBounds (x, y, w, nightView.height);
			y += nightView.height + 3;
		}

		if (volumeSlider != null) {
			// The slider starts 3 pixels after the width of the "Volume:" label and ends 6 pixels
			// before the right edge.
			int xx = x + UiFonts.smallFont.stringWidth ("Volume:") + 3;
			volumeSlider.setBounds (xx, y, width-xx - 6, UiFonts.sliderHeight);
			y += UiFonts.sliderHeight + 3;
		}

		if (screenLightChoice != null) {
			// This leaves a gap one heading high for the "Schermverlichting:" label that paint
			// draws above the choice.
			y += 3 + UiFonts.bodyFont.height;
			screenLightChoice.setBounds (x, y, width - x*2, UiFonts.choiceHeight);
			y += UiFonts.choiceHeight + 3;

			// rebuild the hint texts for the current screen width
			lightAlwaysOnHint = new TextBlock ("Schermverlichting is altijd aan met een verbonden GPS en tijdens navigatie.",
				UiFonts.smallFont, width - 12);
			lightAutoHint = new TextBlock ("Schermverlichting licht op bij een naderende manoeuvre en dimt na de manoeuvre.",
				UiFonts.smallFont, width - 12);
		}
	}

	public void onCommand (short code)
	{
		switch (code) {
		case 57:
			Lightpilot.show (new ConfirmDialog ("Test com.",
				"Wilt u de gegevensoverdracht testen?\n\nDit kan enkele minuten duren.", "Ja", "Nee", this,
				(short) 83, (short) 7, (short) 7, null));
			break;
		case 83:
			SetupForm.showConnectionTest ();
			break;
		case 22:
			// The menu item with code 22 is forwarded as key 8, so it behaves the same as pressing
			// that key.
			handleKey (8, false);
			break;
		case 0:
			// While a popup is open, command 0 only closes it and does not save the settings.
			if (popup != null) {
				popup = null;
				setFullscreen (false);
				break;
			}
			if (warningPrimary != null) {
				Settings.warningPrimary = warningPrimary.isChecked ();
				Settings.warningSecondary = warningSecondary.isChecked ();
			}
			Settings.autoRecalc = autoRecalc.isChecked ();
			if (flashWarning != null) {
				Settings.flashWarning = flashWarning.isChecked ();
			}
			if (trafficInfo != null) {
				Settings.trafficInfo = trafficInfo.isChecked ();
			}
			if (routeToggle != null) {
				Settings.routeToggle = routeToggle.isChecked ();
			}
			if (nightView != null) {
				boolean on = nightView.isChecked ();
				// lastCheck on the map view is reset only when the night-view setting really
				// changes; an unchanged value leaves it untouched.
				if (Settings.autoNightView != on) {
					Settings.autoNightView = on;
					Lightpilot.mapView.lastCheck = 0;
				}
			}
			if (volumeSlider != null) {
				Settings.volume = (byte) (volumeSlider.getValue () * 10);
			}
			if (screenLightChoice != null) {
				Settings.screenLightAlwaysOn = screenLightChoice.getSelectedIndex () == 0;
			}
			// The settings are saved first and applied after that, so applySettings sees the
			// values that were just stored.
			Lightpilot.saveSettings ();
			Lightpilot.applySettings ();
			break;
		case 1:
			setFullscreen (false);
			break;
		}
	}

	public void paint (Graphics g)
	{
		g.setColor (Colors.palette [3]);
		Widget top = null;
		// bot ends up as the lowest created checkbox in the navigation group, and its x is also
		// used to place the "Volume:" label.
		Widget bot = autoRecalc;
		if (nightView != null) {
			bot = nightView;
		} else if (routeToggle != null) {
			bot = routeToggle;
		} else if (trafficInfo != null) {
			bot = trafficInfo;
		}
		int y2 = bot.y + bot.height;
		if (flashWarning != null) {
			top = flashWarning;
		} else if (warningSecondary != null) {
			top = warningSecondary;
		}
		if (top != null) {
			// Headings are drawn one body-font line above their widget and moved by scrollOffset,
			// the same as the widgets.
			UiFonts.bodyFont.drawString (g, "Algemeen:", top.x-3, top.y - UiFonts.bodyFont.height - scrollOffset);
		}
		UiFonts.bodyFont.drawString (g, "Navigatie:", autoRecalc.x - 3, autoRecalc.y - UiFonts.bodyFont.height - scrollOffset);
		if (volumeSlider != null) {
			UiFonts.smallFont.drawString (g, "Volume:", bot.x, volumeSlider.y + 3 - scrollOffset);
		}
		if (screenLightChoice != null) {
			UiFonts.bodyFont.drawString (g, "Schermverlichting:", screenLightChoice.x-3, screenLightChoice.y - UiFonts.bodyFont.height - scrollOffset);
			y2 = screenLightChoice.y + UiFonts.choiceHeight;
			(screenLightChoice.getText ().equals ("altijd aan") ? lightAlwaysOnHint : lightAutoHint).paint (g, 6, y2 + 3 - scrollOffset);
			// contentHeight allows for the taller of the two hints, so the scroll range stays the
			// same when the choice switches between them.
			contentHeight = y2 + Math.max (lightAlwaysOnHint.getHeight (), lightAutoHint.getHeight ()) + 3;
		}

		super.paint (g);
	}
}
