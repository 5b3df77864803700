/*
 * Chooses splash and background image resources whose size best matches the screen, scoring each
 * candidate by the summed difference in width and height. Each picker remembers the last screen
 * size and its choice, and searches again only when the size changes.
 */
package se.pridatra.lp.util;

public class ScreenImage {

    public String path;
    public int width, height;

    static ScreenImage [] splashImages = {
        new ScreenImage("/splash_360x640.png", 360, 640),
        new ScreenImage("/splash_640x360.png", 640, 360),
    };
    static ScreenImage [] backgroundImages = {
        new ScreenImage("/background_360x640.png", 360, 640),
        new ScreenImage("/background_640x360.png", 640, 360),
    };
    /**
     * Empty, so pickBackground never finds an extra image and returns the background path even
     * when optional is true.
     */
    static ScreenImage [] extraImages = new ScreenImage[] {
    };

    /**
     * The cached size starts at 0, so a first call with a 0 by 0 screen skips the search and
     * returns null.
     */
    private static int cachedSplashWidth = 0;
    private static int cachedSplashHeight = 0;
    private static String cachedSplashPath = null;

    private static int cachedBackgroundWidth = 0;
    private static int cachedBackgroundHeight = 0;
    private static String cachedBackgroundPath = null;
    private static String cachedExtraPath = null;

    public static String pickSplash(int screenWidth, int screenHeight) {
        if (cachedSplashWidth != screenWidth || cachedSplashHeight != screenHeight) {
            cachedSplashWidth = screenWidth;
            cachedSplashHeight = screenHeight;

            int bestScore = 1000000;
            for (int i=0; i<splashImages.length; i++) {
                ScreenImage si = splashImages[i];

                // The score is the summed absolute difference, and ties keep the earlier entry
                // because the comparison is strict. A 480 by 800 screen scores 280 for the
                // portrait image and 600 for the landscape one, so the portrait path wins.
                int score = Math.abs(si.width-screenWidth) + Math.abs(si.height-screenHeight);
                if (score < bestScore) {
                    bestScore = score;
                    cachedSplashPath = si.path;
                }
            }
        }
        return cachedSplashPath;
    }

    /**
     * The optional flag only chooses between the two cached results; it affects neither the search
     * nor the cache key.
     */
    public static String pickBackground(int screenWidth, int screenHeight, boolean optional) {
        if (cachedBackgroundWidth != screenWidth || cachedBackgroundHeight != screenHeight) {
            cachedBackgroundWidth = screenWidth;
            cachedBackgroundHeight = screenHeight;

            int bestScore = 1000000;
            for (int i=0; i<backgroundImages.length; i++) {
                ScreenImage si = backgroundImages[i];

                int score = Math.abs(si.width-screenWidth) + Math.abs(si.height-screenHeight);
                if (score < bestScore) {
                    bestScore = score;
                    cachedBackgroundPath = si.path;
                }
            }

            bestScore = 1000000;
            for (int i=0; i<extraImages.length; i++) {
                ScreenImage si = extraImages[i];

                int score = Math.abs(si.width-screenWidth) + Math.abs(si.height-screenHeight);
                if (score < bestScore) {
                    bestScore = score;
                    cachedExtraPath = si.path;
                }
            }
        }
        if (optional && cachedExtraPath != null) {
            return cachedExtraPath;
        } else {
            return cachedBackgroundPath;
        }
    }

    public ScreenImage(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }
}
