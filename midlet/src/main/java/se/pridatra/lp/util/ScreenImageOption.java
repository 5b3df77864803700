/*
 * Holds candidate splash and background images with their pixel sizes and picks the one closest to
 * a given screen size. Closeness is the sum of the absolute width and height differences, and the
 * strict comparison keeps the earlier entry on a tie. Each picker keeps its own cached size and
 * path, so repeated calls with the same size skip the search.
 */
package se.pridatra.lp.util;

public class ScreenImageOption {
	public String resourcePath;
	public int width;
	public int height;

	static ScreenImageOption[] splashImages = {new ScreenImageOption("/splash_240x320.png", 240, 320), new ScreenImageOption("/splash_240x432.png", 240, 432)};
	static ScreenImageOption[] backgroundImages = {new ScreenImageOption("/background_240x320.png", 240, 320), new ScreenImageOption("/background_240x432.png", 240, 432)};
	static ScreenImageOption[] extraImages = new ScreenImageOption[0];
	private static int cachedWidth = 0;
	private static int cachedHeight = 0;
	private static String cachedSplashPath = null;
	private static int cachedBackgroundWidth = 0;
	private static int cachedBackgroundHeight = 0;
	private static String cachedBackgroundPath = null;
	private static String cachedExtraPath = null;

	public static String pickSplash(int width, int height) {
		// Example: for 240 by 400 the distances are 80 to the 320-high image and 32 to the
		// 432-high one, so the taller image is chosen.
		if(cachedWidth != width || cachedHeight != height) {
			cachedWidth = width;
			cachedHeight = height;
			
			int min = 1000000;
			for(int i = 0; i < splashImages.length; ++i) {
				ScreenImageOption option = splashImages[i];
				int distance = Math.abs(option.width - width) + Math.abs(option.height - height);
				if(distance < min) {
					min = distance;
					cachedSplashPath = option.resourcePath;
				}
			}
		}
		return cachedSplashPath;
	}
	
	public static String pickBackground(int width, int height, boolean accept) {
		if(cachedBackgroundWidth != width || cachedBackgroundHeight != height) {
			cachedBackgroundWidth = width;
			cachedBackgroundHeight = height;
			
			int min = 1000000;
			for(int i = 0; i < backgroundImages.length; ++i) {
				ScreenImageOption option = backgroundImages[i];
				int distance = Math.abs(option.width - width) + Math.abs(option.height - height);
				if(distance < min) {
					min = distance;
					cachedBackgroundPath = option.resourcePath;
				}
			}
			
			// Extra images are matched separately; with the list empty, no extra path is ever set.
			min = 1000000;
			for(int i = 0; i < extraImages.length; ++i) {
				ScreenImageOption option = extraImages[i];
				int distance = Math.abs(option.width - width) + Math.abs(option.height - height);
				if(distance < min) {
					min = distance;
					cachedExtraPath = option.resourcePath;
				}
			}
		}
		// With accept set, the extra image is preferred when one was found; otherwise the
		// background is returned.
		return accept && cachedExtraPath != null ? cachedExtraPath : cachedBackgroundPath;
	}

	public ScreenImageOption(String resourcePath, int width, int height) {
		this.resourcePath = resourcePath;
		this.width = width;
		this.height = height;
	}
}
