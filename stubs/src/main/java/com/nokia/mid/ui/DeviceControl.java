// Stand-in for the Nokia UI API com.nokia.mid.ui.DeviceControl (not served by any registry).
// The emulator has no backlight, so the level last asked for is only kept.
package com.nokia.mid.ui;

/** Device backlight control. */
public class DeviceControl {

	/** Level 0..100 last set for each light number 0..3. */
	private static final int[] levels = new int[4];

	public static void setLights(int num, int level) {
		if (num < 0 || num >= levels.length || level < 0 || level > 100)
			throw new IllegalArgumentException();
		levels[num] = level;
	}
}
