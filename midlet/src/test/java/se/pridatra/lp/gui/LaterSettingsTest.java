package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ListBox;

/** 011's later-generation settings pages (speed alert, map layers, language) on the start's canvas, with a plain string table. */
public class LaterSettingsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start("se.pridatra.lp.Lightpilot");
        assertTrue(Emulator.waitFor(10000, () -> Lightpilot.currentView != null));
        StringTable.strings = new String[618];
        for (int i = 0; i < StringTable.strings.length; i++) StringTable.strings[i] = "text" + i;
    }

    @Test
    public void speedAlertBackStoresTheChangedWarning() throws Exception {
        Settings.vibrate = true;
        Lightpilot.navigateTo(13, true);
        SpeedAlertScreen screen = new SpeedAlertScreen(Lightpilot.currentView.midlet);
        screen.onShow();
        CheckBox enable = (CheckBox) screen.getItem(0);
        assertTrue(enable.isChecked());
        enable.setChecked(false);
        screen.onCode((short) 0);
        assertFalse(Settings.vibrate);
    }

    @Test
    public void languageDownloadsListOnlyLanguagesNotInstalled() throws Exception {
        Settings.languageList = new String[][] {{"en", "English"}, {"xx", "Xish"}};
        LanguageScreen screen = new LanguageScreen(Lightpilot.currentView.midlet);
        screen.onTick(0);
        ListBox installed = (ListBox) screen.getItem(0);
        // The downloads row comes first, then every installed language.
        assertEquals(Language.languages.length + 1, installed.getCount());
        assertEquals("text449", installed.getItem(0).toString());
        installed.setSelectedIndex(0);
        screen.onCode((short) 1);
        ListBox downloads = (ListBox) screen.getItem(0);
        assertEquals("text448", screen.title);
        assertEquals(1, downloads.getCount());
        assertEquals("Xish", downloads.getItem(0).toString());
        screen.onCode((short) 0);
        assertEquals("text447", screen.title);
    }

    @Test
    public void mapLayersBackStoresTheTrafficMask() throws Exception {
        Settings.replacementChar = 0x2;
        Lightpilot.navigateTo(13, true);
        OptionsForm screen = new OptionsForm(Lightpilot.currentView.midlet);
        screen.onShow();
        CheckBox traffic = (CheckBox) screen.getItem(0), roadWorks = (CheckBox) screen.getItem(1);
        assertFalse(traffic.isChecked());
        assertTrue(roadWorks.isChecked());
        traffic.setChecked(true);
        roadWorks.setChecked(false);
        screen.onCode((short) 0);
        // The first box stands for every traffic bit but road works (2) and congestion (0x10).
        assertEquals(0xFFED, Settings.replacementChar);
    }
}
