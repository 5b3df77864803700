/*
 * Supplies the active colour palette and lazily loaded PNG images for the day or night look.
 * applySkin picks the palette from Settings.nightMode and empties the image cache; getImage then
 * loads each image on first request, adding "_n" to the resource name in night mode. The cache is
 * guarded by imageLock, and each load also holds Lightpilot.resourceLock inside it.
 */
package se.pridatra.lp;

import javax.microedition.lcdui.Image;

/**
 * Provides methods and constants for the skin used in the program.
 */

public class Skin {
    /**
     * Cache parallel to imageNames, one slot per index 0..13; null means not yet loaded or failed
     * to load.
     */
    private static Image[] images = new Image[14];
    private static String[] imageNames = {
        "logo",
        "iconFavourite",
        "iconAddress",
        "iconCompass",
        "iconInfo",
        "iconPhone",
        "iconContactHome",
        "iconContactWork",
        "iconDistance",
        "arrowicon",
        "cbChecked",
        "arrowSide",
        "arrowDown",
        "pictBg"
    };
    /**
     * Refers to an image only while it is being created inside the locks.
     */
    private static Image loadingImage = null;
    private static Object imageLock = new Object();

    /**
     * Colour values indexed by colour slot; the night table uses the same slots, so callers read
     * palette[n] without knowing which table is active.
     */
    private static final int[] dayPalette = {
        13369344, 13369344, 16777215, 4737096, 16777215, 3233444, 3355647,
        16777215, 16777215, 3233444, 16777215, 13232127, 3233444, 0, 13369344,
        16777215, 0, 0, 14869218, 11842740, 0, 0, 16777215, 16777215, 11842740,
        10987431, 16777215, 13232127, 13395558, 16777215, 4737096, 4737096,
        16777215, 0, 1019791, 16777215, 4737096, 4737096, 16777215, 12369084,
        16711680, 4737096, 16777215, 4737096, 4737096, 15395562, 13369344,
        4737096, 14475748, 5592405, 0, 0, 16777215, 4737096, 4737096, 0,
        16777215, 0, 0, 0, 12632256, 16711680, 10027008, 13399808, 3355545,
        10066380, 16764057, 16040850, 8694523, 7908469, 13408563, 16724787,
        51200, 37888, 0, 16777215, 16776960, 39168, 16777215, 0, 721034, 7365883,
        16777215, 13369344, 13157320, 0, 16777215, 16777215, 15531, 23295,
        11842740, 12323081, 0, 16777215, 4605510, 10027008, 16711680, 11053224,
        13369344, 16777215, 0, 13395558, 13369344, 13369344, 16777215, 16764960,
        12369084, 16634138
    };

    private static final int[] nightPalette = {
        0, 0, 0, 65280, 16777215, 3233444, 3368703, 16777215, 16777215, 16777215,
        0, 0, 0, 0, 0, 65280, 65280, 0, 0, 21248, 65280, 65280, 7936, 65280, 21248,
        21248, 0, 0, 65280, 0, 65280, 65280, 0, 65280, 35840, 0, 65280, 65280, 0,
        65280, 16711680, 65280, 0, 65280, 65280, 65280, 0, 65280, 0, 0, 65280,
        65280, 0, 35840, 65280, 65280, 0, 65280, 65280, 65280, 12632256, 65280,
        65280, 16776960, 3355545, 10066380, 5197647, 3618615, 1315964, 2776858,
        13408563, 10372257, 407296, 407296, 1357824, 0, 10053120, 39168, 16777215,
        0, 16762368, 15793920, 197379, 16711680, 10263196, 65280, 0, 16777090,
        16777090, 16764006, 21248, 0, 16777090, 16777090, 21248, 10027110,
        16711782, 11053224, 13828219, 0, 65280, 65280, 52224, 52224, 52224,
        65280, 10066329, 10066329
    };

    /**
     * Starts as the day table; applySkin replaces the reference.
     */
    public static int[] palette = dayPalette;

    /**
     * Toggles night mode setting.
     */
    public static void toggleNightMode() {
        Settings.nightMode = !Settings.nightMode;
        // Lightpilot is notified before applySkin swaps the palette and clears the images.
        Lightpilot.onSkinChanged();
        applySkin();
    }

    public static void applySkin() {
        palette = Settings.nightMode ? nightPalette : dayPalette;
        // A wrong length is only logged; the palette is still used.
        if (palette.length != 108) Lightpilot.logError("Wrong skin length", null);

        synchronized (imageLock) {
            // A new empty array forces every image to reload with the file suffix for the current
            // mode.
            images = new Image[14];
        }

        /* Make sure that these are loaded right now. */
        getImage(0);
        // Images 0 and 9 are loaded now rather than on their first use.
        getImage(9);
    }

    /**
     * Loads a certain image from built-in resource and returns it.
     * @param index Index of the image.
     * @return The loaded image.
     */
    public static Image getImage(int index) {
        // Fast path without locking; a miss is checked again under imageLock so that two threads
        // do not both load the same image.
        Image image = images[index];
        if (image != null) return image;

        synchronized (imageLock) {
            image = images[index];
            if (image != null) return image;

            try {
                // For example, index 9 in night mode gives "/arrowicon_n.png".
                String filename = "/" + imageNames[index] + (Settings.nightMode ? "_n" : "") + ".png";

                // Image creation shares the application's resource lock.
                synchronized (Lightpilot.resourceLock) {
                    loadingImage = Image.createImage(filename);
                }
                images[index] = loadingImage;
                image = loadingImage;
                loadingImage = null;
            } catch (Throwable oom) {
                Lightpilot.logError("getImg", oom);
            }
        } //sync
        return image;
    }
}
