/*
 * Settings screen for the speed camera warning, built on BottomBarScreen with a single check box.
 * onShow copies Settings.speedCameraWarning into the box. paint lays out the box and an
 * explanatory text and sets contentHeight for scrolling. The back commands write a changed value
 * back, save the settings and report it before returning; mode 33 is nonzero, so the bottom bar
 * uses the second background cache.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;

public class SpeedAlertScreen extends BottomBarScreen
{
    private ChoiceBox speedAlertToggle;
    private ChoiceBox flashToggle;
    private CheckBox flashWarningBox;

    public static boolean isSupported()
    {
        return true;
    }

    public SpeedAlertScreen(ScreenHost owner)
    {
        super(owner, 11, 33);
        isVirtualScrollable = true;

        // Starts checked, but onShow overwrites it from Settings.
        flashWarningBox = new CheckBox(this, "Waarschuwing flitslocaties", true);
        addItem(flashWarningBox);
        // Replaces the base constructor's commands, keeping only back id 0.
        setLeftCommand("Terug", (short) 0, null, (short) -1);
        // Goes through setTitleWithIcon, so topMargin grows and paint's layout starts below the
        // enlarged title band.
        setTitle("Instellingen voor snelheidswaarschuwingen", "settingsSpeedAlert_28x28");
    }

    public void onShow()
    {
        if (flashWarningBox != null) {
            flashWarningBox.setValue(Settings.speedCameraWarning);
        }
        
        if (speedAlertToggle != null) {
        	speedAlertToggle.setSelectedIndex(Settings.speedAlertMode);
        	flashToggle.setSelectedIndex(Settings.speedAlertLevel);
        }
    }

    public boolean layoutContent() {
        return true;
    }   

    public boolean handleKey(int keyCode, boolean longPress)
    {
        switch (keyCode)
        {
        // This key code is handled as command 8, which handleCommand treats the same as back (0).
        case 268435203:
            handleCommand((short) 8);
            return false;
    	}
    	return super.handleKey(keyCode, longPress);
    }
    
    private boolean hasChanges()
    {
        // Differences accumulate with |=, so any single mismatch makes the result true.
        boolean changes = false;
        if (flashWarningBox != null) {
            changes |= (Settings.speedCameraWarning != flashWarningBox.getValue());
        }
        if (speedAlertToggle != null)
        {
        	changes |= (Settings.speedAlertMode != speedAlertToggle.getSelectedIndex());
        	if (flashToggle.visible) {
        		changes |= (Settings.speedAlertLevel != flashToggle.getSelectedIndex());
        	}
        }
        return changes;
    }

    public void handleCommand(short cmdId)
    {
        switch (cmdId)
        {
        case 0:
        case 8:
            // An open overlay is closed first and the screen stays; a second back then leaves.
            if (overlay != null)
            {
                overlay = null;
                setBacklight(false);
                return;
            }
            else if (hasChanges())
            {
            	// Only the check box value is written back before Lightpilot.saveSettings; with no
            	// changes the screen goes back without saving or a message.
            	if (flashWarningBox != null) {
            		Settings.speedCameraWarning = flashWarningBox.getValue();
            	}
            	Lightpilot.saveSettings();
                Lightpilot.showMessage("Informatie", "Uw wijzigingen zijn opgeslagen.", null);
            }
            Lightpilot.goBack();
            break;
        case 22:
            // Command 22 is turned into key 8 through dispatchKey.
            dispatchKey(8, false);
            break;
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(Colors.palette[3]);
        // Layout is recomputed on every paint; bounds use unscrolled y, while text drawing
        // subtracts scrollY.
        int y = topMargin;
        int x = 10;
        int w = getContentWidth() - x * 2;
        y += 10;

        if (speedAlertToggle != null) {
        	font.drawString(g, "Speed alert:", 5, y - scrollY);
            y += font.height + 5 + scrollUnits.height;

            speedAlertToggle.visible = true;
            speedAlertToggle.setBounds(x, y, w, statusBarHeight);
            y += statusBarHeight + 5;

            if (speedAlertToggle.getSelectedIndex() != 0) {
	        	y += 5 + scrollUnits.height + 3;
	            flashToggle.visible = true;
	            flashToggle.setBounds(x, y, w, statusBarHeight);
	            y += statusBarHeight + 5;
            } else {
            	flashToggle.visible = false;
            }            
            
            if (flashWarningBox != null) {
            	y += 5;
            	font.drawString(g, "Waarschuwing flitslocaties:", 5, y - scrollY);
            	y += font.height + 5;            	
            }
        }

        if (flashWarningBox != null) {
            flashWarningBox.setBounds(x, y, w, flashWarningBox.height);
            y += flashWarningBox.height + 10;
            
            TextLayout layout = new TextLayout(
                    "Als de flitspaalwaarschuwing is geactiveerd, wordt u gewaarschuwd wanneer u met " +
                    "te hoge snelheid een flitspaal nadert.\n\n" +
                    "Deze functie werkt in de ondersteunde landen op voorwaarde dat RouteBuddy is " +
                    "ingeschakeld en dat u GPS-ontvangst heeft.",
                    menuFont, w);
            // draw's result is added to y, so y moves past the wrapped text plus 5.
            y += layout.draw(g, x, y - scrollY) + 5;
        }
        // The last y plus 5. E.g. topMargin 59, a 20-high box and 100 pixels of text give y 69,
        // 99, 204 and contentHeight 209.
        contentHeight = (y - 5) + 10;
        
        // The base paint runs only after the content is drawn and contentHeight is set.
        super.paint(g);
    }
}
