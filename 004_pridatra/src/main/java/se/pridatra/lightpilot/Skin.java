/*
 * Keeps two 105-entry color tables, one for day and one for night, and points the public colors
 * array at one of them depending on Settings.vibrate, which toggleNightMode flips. It also loads
 * PNG images from /pic on first use and caches them by id, adding a "_n" suffix to the file name
 * while the night flag is set. toggleNightMode flips the flag, updates the display and then calls
 * reloadSkin. reloadSkin swaps the color table, drops every cached image so they reload under the
 * new names, and preloads images 0 and 9.
 */
package se.pridatra.lightpilot;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.util.Utils;

/**
 * Day and night color schemes and the cached images of the current scheme. */
public class Skin {

    /**
     * Reads the cache without locking, then checks again under Skin.lock, so only one thread loads
     * a missing slot. If loading fails the slot stays null and the method returns null, so a later
     * call tries again. The id must be 0..13, the size of both arrays.
     */
    public static Image getImage(int image_id) {
        Image img = Skin.img[image_id];

        if (img == null) {
            synchronized (Skin.lock) {
                img = Skin.img[image_id];

                if (img == null) {
                    try {
                        // For example, id 3 with the night flag set loads
                        // "/pic/iconCompass_n.png".
                        String name = "/pic/" + iconFilenames[image_id] + (Settings.vibrate ? "_n" : "") + ".png";

                        // Resource loading is also serialized on Lightpilot.resourceLock, so it
                        // does not overlap other code that holds that lock.
                        synchronized (Lightpilot.resourceLock) {
                            Skin.lock_img = Image.createImage(name);
                        }

                        if (image_id == 0) {
                        	// Cut 1px off the left and right side of the logo
                            Skin.lock_img = Utils.cropImage(Skin.lock_img, 1, 0, Skin.lock_img.getWidth() - 2, Skin.lock_img.getHeight(), 0x0002);
                        }

                        // lock_img is a shared static scratch reference; it is only touched while
                        // Skin.lock is held, and it is cleared once the image is stored.
                        Skin.img[image_id] = Skin.lock_img;
                        img = Skin.lock_img;
                        Skin.lock_img = null;
                    }

                    catch (Throwable e) {
                        // Catching Throwable also covers errors such as running out of memory;
                        // they are logged and null is returned.
                        Lightpilot.logError("getImg", e);
                    }
                }
            }
        }

        return img;
    }

    /**
     * One slot per entry of iconFilenames; the image id is the index into both arrays.
     */
    private static Image[] img = new Image[14];
    private static String[] iconFilenames = new String[] {
            "logo", "iconFavourite", "iconAddress", "iconCompass", "iconInfo",
            "iconPhone", "iconContactHome", "iconContactWork", "iconDistance",
            "arrowicon", "cbChecked", "arrowSide", "arrowDown", "pictBg",
    };
    private static Image lock_img = null;
    private static Object lock = new Object();

    public static void toggleNightMode() {
        Settings.vibrate = !Settings.vibrate; // night/day
        Lightpilot.updateDisplay();
        Skin.reloadSkin();
    }

    public static void reloadSkin() {
            // A table of the wrong length is only logged; it is still used.
            Skin.colors = (Settings.vibrate ? Skin.nightColors : Skin.dayColors);
            if (Skin.colors.length != 105) {
                Lightpilot.logError("Wrong skin length", (Throwable) null);
            }
            // The cache is replaced under the same lock, so it cannot be swapped while a load is
            // writing into it.
            synchronized (Skin.lock) {
                Skin.img = new Image[14];
            }
            Skin.getImage(0);
            Skin.getImage(9);
    }


    /**
     * Colors are read by position, for example index 3 for labels and 83 to 87 for route labels,
     * so both tables must keep the same order.
     */
    private static final int[] dayColors = new int[] {
    13567590, 13567590, 16448250, 4737096, 16777215, 3233444, 3355647, 16777215,
    16777215, 3233444, 16777215, 13232127, 3233444, 0, 13828219, 16777215, 0, 0, 14869218, 11842740, 0, 0,
    16777215, 16777215, 11842740, 10987431, 16777215, 13232127, 12369084, 16777215, 4737096, 4737096, 16777215,
    0, 1019791, 16777215, 4737096, 4737096, 16777215, 12369084, 16711680, 4737096, 16777215, 4737096, 4737096,
    15395562, 13828219, 4737096, 14475748, 5592405, 0, 0, 16777215, 4737096, 4737096, 0, 16777215, 0, 0, 0,
    12632256, 13567590, 11666776, 13399808, 16764057, 16040850, 8694523, 7908469, 13408563, 16724787, 51200, 0,
    16777215, 16776960, 39168, 16777215, 0, 721034, 7365883, 16777215, 16711680, 13157320, 0, 16777215,
    16777215, 15531, 23295, 11842740, 12323081, 0, 16777215, 4605510, 10027110, 16711782, 11053224, 13828219,
    16777215, 0, 3233444, 13828219, 13828219, 16777215, 16764960, 12369084, 16634138,
	};

    private static final int[] nightColors = new int[] {
    0, 0, 0, 65280, 16777215, 3233444, 3368703, 16777215, 16777215, 16777215, 0, 0, 0,
    0, 0, 65280, 65280, 0, 0, 21248, 65280, 65280, 7936, 65280, 21248, 21248, 0, 0, 65280, 0, 65280, 65280, 0,
    65280, 35840, 0, 65280, 65280, 0, 65280, 16711680, 65280, 0, 65280, 65280, 65280, 0, 65280, 0, 0, 65280,
    65280, 0, 35840, 65280, 65280, 0, 65280, 65280, 65280, 12632256, 65280, 65280, 16776960, 5197647, 3618615,
    1315964, 2776858, 13408563, 10372257, 407296, 1357824, 0, 10053120, 39168, 16777215, 0, 16762368, 15793920,
    197379, 16711680, 10263196, 65280, 0, 16777090, 16777090, 16764006, 21248, 0, 16777090, 16777090, 21248,
    10027110, 16711782, 11053224, 13828219, 0, 65280, 65280, 52224, 52224, 52224, 65280, 10066329, 10066329,
	};


    /**
     * Starts on the day table until reloadSkin runs.
     */
    public static int[] colors = Skin.dayColors;
}
