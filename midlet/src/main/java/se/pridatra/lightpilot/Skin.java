/*
 * Holds the day and night colour palettes and a lazily loaded cache of icon images. colors points
 * at one palette, chosen by reloadSkin from Settings.nightMode. getImage loads each image once
 * from the resources, picking the night variant by a name suffix, and keeps it until reloadSkin
 * empties the cache. toggleNightMode flips the setting, saves it and reloads, so callers should
 * read colors and images again afterwards.
 */
package se.pridatra.lightpilot;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.NavigationUtils;

public class Skin {

	/**
	 * Cache slots match imageNames by index; a null slot means not loaded yet.
	 */
	private static Image[] images = new Image[14];
	private static String[] imageNames = new String[] {
		"logo",           // 00
		"iconFavourite",  // 01
		"iconAddress",    // 02
		"iconCompass",    // 03
		"iconInfo",       // 04
		"iconPhone",      // 05
		"iconContactHome",// 06
		"iconContactWork",// 07
		"iconDistance",   // 08
		"arrowicon",      // 09
		"cbChecked",      // 10
		"arrowSide",      // 11
		"arrowDown",      // 12
		"pictBg",         // 13
	};
	/**
	 * Holds an image between loading and caching, and is only used inside the imageLock block.
	 */
	private static Image pendingImage = null;
	/**
	 * Guards both replacing the cache array and loading into it.
	 */
	private static Object imageLock = new Object();

	// Day mode colors
	private static final int[] dayColors = new int[] {
		13567590, 13567590, 16448250, 4737096, 16777215, 3233444, 3355647, 16777215,
		16777215, 3233444, 16777215, 13232127, 3233444, 0, 13828219, 16777215, 0, 0, 14869218, 11842740, 0, 0,
		16777215, 16777215, 11842740, 10987431, 16777215, 13232127, 12369084, 16777215, 4737096, 4737096, 16777215,
		0, 1019791, 16777215, 4737096, 4737096, 16777215, 12369084, 16711680, 4737096, 16777215, 4737096, 4737096,
		15395562, 13828219, 4737096, 14475748, 5592405, 0, 0, 16777215, 4737096, 4737096, 0, 16777215, 0, 0, 0,
		12632256, 13567590, 11666776, 13399808, 3355545, 10066380, 16764057, 16040850, 8694523, 7908469, 13408563,
		16724787, 51200, 37888, 0, 16777215, 16776960, 39168, 16777215, 0, 721034, 7365883, 16777215, 16711680,
		13157320, 0, 16777215, 16777215, 15531, 23295, 11842740, 12323081, 0, 16777215, 4605510, 10027110, 16711782,
		11053224, 13828219, 16777215, 0, 3233444, 13828219, 13828219, 16777215, 16764960, 12369084, 16634138
	};

	// Night mode colors
	private static final int[] nightColors = new int[] {
		0, 0, 0, 65280, 16777215, 3233444, 3368703, 16777215, 16777215, 16777215, 0, 0, 0,
		0, 0, 65280, 65280, 0, 0, 21248, 65280, 65280, 7936, 65280, 21248, 21248, 0, 0, 65280, 0, 65280, 65280, 0,
		65280, 35840, 0, 65280, 65280, 0, 65280, 16711680, 65280, 0, 65280, 65280, 65280, 0, 65280, 0, 0, 65280,
		65280, 0, 35840, 65280, 65280, 0, 65280, 65280, 65280, 12632256, 65280, 65280, 16776960, 3355545, 10066380,
		5197647, 3618615, 1315964, 2776858, 13408563, 10372257, 407296, 407296, 1357824, 0, 10053120, 39168,
		16777215, 0, 16762368, 15793920, 197379, 16711680, 10263196, 65280, 0, 16777090, 16777090, 16764006, 21248,
		0, 16777090, 16777090, 21248, 10027110, 16711782, 11053224, 13828219, 0, 65280, 65280, 52224, 52224, 52224,
		65280, 10066329, 10066329
	};

	// Selected skin
	public static int[] colors = dayColors;


	/** Toggle between day or night mode (also saves settings) */
	public static void toggleNightMode() {
		Settings.nightMode = !Settings.nightMode;
		Lightpilot.saveSettings();
		reloadSkin();
	}

	/** Select skin for day or night mode and reset the image cache */
	public static void reloadSkin() {
		colors = Settings.nightMode ? nightColors : dayColors;
		// A palette whose length is not 108 is logged but still used.
		if (colors.length != 108) {
			Lightpilot.logError("Wrong skin length", (Throwable) null);
		}
		synchronized (imageLock) {
			// Swapped under imageLock, so this cannot happen in the middle of a load in getImage.
			images = new Image[14];
		}
		// The logo and arrow icon are loaded right away for the new mode.
		getImage(0); // logo
		getImage(9); // arrowicon
	}

	/** Return an image, either from cache or the resources */
	public static Image getImage(int imageIndex) {
		// The slot is read without the lock first. Only on a miss is the lock taken and the slot
		// checked again, so two callers do not both load the same image.
		Image image = images[imageIndex];

		if (image == null) {
			synchronized (imageLock) {
				image = images[imageIndex];
				if (image == null) {
					try {
						// For index 3 in night mode the name is /iconCompass_n.png.
						String imageName = new StringBuffer().append("/").
								append(imageNames[imageIndex]).
								append(Settings.nightMode ? "_n" : "").
								append(".png").toString();
						// Image creation also holds Lightpilot.tickLock.
						synchronized (Lightpilot.tickLock) {
							pendingImage = Image.createImage(imageName);
						}
						if (imageIndex == 0) { // Crop one pixel from each side of the logo
							pendingImage = NavigationUtils.cropImage(pendingImage, 1, 0, pendingImage.getWidth() - 2, pendingImage.getHeight(), 2);
						}
						images[imageIndex] = pendingImage;
						image = pendingImage;
						pendingImage = null;
					}
					catch (Throwable t) {
						// A failed load is logged and null is returned. The slot stays empty, so
						// the next call tries again.
						Lightpilot.logError("getImg", t);
					}
				}
			}
		}
		
		return image;
	}

}
