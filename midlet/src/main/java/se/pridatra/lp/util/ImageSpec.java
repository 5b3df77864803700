/*
 * Picks a splash or background image path for a canvas size from small static tables of ImageSpec
 * entries, each holding a resource path and its pixel size. Both pickers score every entry by its
 * size difference from the canvas and store the closest path in a shared static field, which is
 * returned even when the scan is skipped.
 */
package se.pridatra.lp.util;

public class ImageSpec {
  public ImageSpec(String path, int width, int height) {
    this.path = path;
    this.width = width;
    this.height = height;
  }
  
  public static String pickSplash(int width, int height) {
    // returns the best fit image to the available canvas width and height
    if (cachedSplashWidth != width || cachedSplashHeight != height) {
      // The score is the sum of absolute width and height differences, so a 240x300 canvas scores
      // 20 against the 240x320 entry; only a strictly lower score replaces the pick, so ties keep
      // the earlier entry.
      int bestScore = 1000000;
      for (int i = 0; i < splashImages.length; i++) {
        ImageSpec image = splashImages[i];
        int score = Math.abs(image.width - width) + Math.abs(image.height - height);
        if (score < bestScore) {
          bestScore = score;
          cachedSplashPath = image.path;
        }
      }
    }
    // For a 0x0 canvas the scan is skipped because the stored sizes start at 0 and are not updated
    // here, so the stored path, null until a scan runs, is returned.
    return cachedSplashPath;
  }  
    
  public static String pickBackground(int width, int height) {
    // returns the best fit image to the available canvas width and height
    if (cachedBackgroundWidth != width || cachedBackgroundHeight != height) {
      int bestScore = 1000000;
      for (int i = 0; i < backgroundImages.length; i++) {
        ImageSpec image = backgroundImages[i];
        int score = Math.abs(image.width - width) + Math.abs(image.height - height);
        if (score < bestScore) {
          bestScore = score;
          cachedBackgroundPath = image.path;
        }
      }
    }
    return cachedBackgroundPath;
  }
  
  static ImageSpec[] splashImages = {
    new ImageSpec("/splash_240x320.png", 240, 320)
  };

  static ImageSpec[] backgroundImages = {
    new ImageSpec("/background_240x320.png", 240, 320)
  };
  
  public static int cachedSplashWidth = 0;
  public static int cachedSplashHeight = 0;
  public static String cachedSplashPath = null;
  
  public static int cachedBackgroundWidth = 0;
  public static int cachedBackgroundHeight = 0;
  public static String cachedBackgroundPath = null;
    
  public String path;
  public int width;
  public int height;
}
