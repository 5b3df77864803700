// Stand-in for Nokia UI API com.nokia.mid.ui.DeviceControl (not served by any registry). There is
// no device: the light levels are kept here and each change is written to standard output.
package com.nokia.mid.ui;

public class DeviceControl {

	/** Level in percent of each light; 0 is the display backlight. */
	private static final int[] levels = { 100, 100 };

	/** Sets light number num to a level from 0 (off) to 100 (brightest). */
	public static void setLights(int num, int level) {
		if (num < 0 || num >= levels.length || level < 0 || level > 100) {
			throw new IllegalArgumentException("light " + num + " level " + level);
		}
		synchronized (levels) {
			if (levels[num] != level) {
				levels[num] = level;
				System.out.println("DeviceControl: light " + num + " at " + level + "%");
			}
		}
	}
}
