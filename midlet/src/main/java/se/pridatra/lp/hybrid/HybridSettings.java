/*
 * Holds the hybrid map settings as static state persisted in record 13. The first accessor call
 * loads the record once, setters change values and mark them dirty, and saveSettings writes them
 * back only when something changed. The record is a binary stream of a leading int, two booleans,
 * the path, the last-update text and the entry list, written and read in the same order.
 */
package se.pridatra.lp.hybrid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.StringIo;

public final class HybridSettings
{
    /**
     * Set after the first load attempt even if reading failed, so the record is read at most once.
     */
    private static boolean settingsLoaded;
    private static boolean settingsDirty;

    private static boolean enabled;
    /**
     * When false the stored path is ignored and getPath returns null, which keeps
     * GeoMapManager.start2 from loading.
     */
    private static boolean pathOverride;
    private static String lastUpdate = "";

    private static String[] entries;
    private static String path;


    public synchronized static void saveSettings()
    {
        // A failed write leaves settingsDirty set, so the next call tries again.
        if (!settingsDirty)
            return;

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bs);
        try
            {
            out.writeInt(0);

            // read back by loadSettings()
            out.writeBoolean(enabled);
            out.writeBoolean(pathOverride);
            // The path is stored only when overridden; otherwise an empty string takes its place
            // so the reader still finds a string there.
            StringIo.writeByteString(out, pathOverride ? path : "");
            StringIo.writeByteString(out, lastUpdate);
            // Null entries are written as an empty array, which loadSettings turns back into null.
            StringIo.writeStringArray(out, entries != null ? entries : new String[0]);

            Lightpilot.saveRecord(13, bs.toByteArray(), true);
            settingsDirty = false;
            }
        catch (Exception e)
            {
            Lightpilot.log("Save hybrid settings failed; " + e.getMessage());
            }
    }


    /**
     * Not synchronized itself, but every caller is a synchronized static method of this class, so
     * it runs under the class lock.
     */
    private static void loadSettings()
    {
        if (!settingsLoaded)
            {
            byte[] bytes = Lightpilot.loadRecord(13);
            if (bytes != null)
                {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                StringIo io = new StringIo(false);
                try
                    {
                    // read the prefs
                    in.readInt();
                    // The leading int is skipped. All values go into locals first, so a truncated
                    // or bad record leaves every field at its default rather than half updated.
                    boolean enabled2 = in.readBoolean();
                    boolean pathOverride2 = in.readBoolean();
                    String path2 = io.readByteString(in);
                    String lastUpdate2 = io.readByteString(in);
                    String[] entries2 = io.readStringArray(in);

                    // update the properties
                    entries = entries2.length > 0 ? entries2 : null;
                    pathOverride = pathOverride2;
                    path = pathOverride ? path2 : null;
                    lastUpdate = lastUpdate2;
                    enabled = enabled2;
                    }
                catch (Exception e)
                    {
                    Lightpilot.log("Read hybrid settings failed; " + e.getMessage());
                    }
                }
            settingsLoaded = true;
            }
    }


    public synchronized static boolean isEnabled()
    {
        loadSettings();
        return enabled;
    }


    public synchronized static void setEnabled(boolean value)
    {
        loadSettings();
        enabled = value;
        settingsDirty = true;
    }


    public synchronized static String getPath()
    {
        loadSettings();
        return pathOverride ? path : null;
    }


    public synchronized static void setPath(String value)
    {
        loadSettings();
        // Null is ignored, so this method cannot clear an override once set.
        if (value != null)
            {
            pathOverride = true;
            path = value;
            settingsDirty = true;
            }
    }


    public synchronized static String getLastUpdate()
    {
        loadSettings();
        return lastUpdate;
    }


    public synchronized static void touchLastUpdate()
    {
        loadSettings();
        // Stores the current date as formatted by NavigationUtils; it is only persisted by a later
        // saveSettings.
        lastUpdate = NavigationUtils.formatDate(Calendar.getInstance(), false);
        settingsDirty = true;
    }


    public synchronized static String[] getEntries()
    {
        loadSettings();
        return entries;
    }


    public synchronized static void setEntries(String[] value, boolean save)
    {
        loadSettings();
        entries = value;
        settingsDirty = true;
        // With save false the change stays in memory until saveSettings is called.
        if (save)
            saveSettings();
    }

}
