/*
 * Small bar overlay for choosing a map zoom from seven fixed levels and applying it to map screen
 * 4. selectedIndex points into ZOOM_LEVELS, or is -1 when the starting zoom lies between levels;
 * in that case paint draws the dot at an interpolated spot. The first step key from -1 snaps to
 * the next level in that direction, and later presses move one level at a time.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.Utils;

public class ZoomScreen extends TitledForm {

    private int selectedIndex = -1;
    private int zoomValue = 0;
    private boolean zoomChanged = false;

    public static final int[] ZOOM_LEVELS = new int[] {
            2270, 11300, 45300, 327000, 853400, 2270000, 7560000
    };

    public ZoomScreen(int zoom) {
        super(1, "Zoom");

        commands = new Command2[] {
                Command2.create("Sätt zoom", (short) 21, 1)
        };

        width = Utils.loadImage("/pic/zoomBar.png").getWidth() - 1;
        height = 17;
        // The bar is centred horizontally and sits 10 pixels above the bottom of the canvas.
        left = (Lightpilot.canvas.width - width) / 2;
        top = Lightpilot.canvas.height - height - 10;

        zoomValue = zoom;
        selectedIndex = -1;
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            if (ZOOM_LEVELS[i] == zoom) {
                selectedIndex = i;
                break;
            }
        }
    }

    public void onCommand(short action) {
        Lightpilot.back();

        // Action 21 applies the chosen level; any other nonzero action is itself passed as the
        // zoom value.
        if (action == 21) {
            ((MapScreen) Lightpilot.getScreen(4)).setZoom(zoomValue);
        } else if (action != 0) {
            ((MapScreen) Lightpilot.getScreen(4)).setZoom(action);
        }
    }

    public void paint(Graphics g) {
        // top is recomputed on every paint, so the bar follows changes in canvas height.
        top = Lightpilot.canvas.height - height - 10;
        boolean done = false;
        Image zoomBarImage = Utils.loadImage("/pic/zoomBar.png");
        g.drawImage(zoomBarImage, left, top, 0);
        // The first dot sits 21 pixels in, and the bar width minus 47 pixels is split into six
        // equal gaps between the dots.
        int dots = (zoomBarImage.getWidth() - 47) / 6;
        for (int i = 0; i < 7; i++) {
            int x = left + 21 + i * dots;

            if (i == selectedIndex) {
                g.drawImage(Utils.loadImage("/pic/zoomDot.png"), x, top + 5, 0);
            }

            // For an in-between zoom, the dot is drawn once, at the first level above zoomValue,
            // moved back by the part of the gap not yet covered. Example: 28300 lies 17000 of
            // 34000, or 50 percent, of the way from 11300 to 45300, so the dot sits halfway
            // between dots 1 and 2. A zoom above every level draws no dot.
            if (selectedIndex == -1 && ZOOM_LEVELS[i] > zoomValue && !done) {
                if (i == 0) {
                    x = left + 21;
                } else {
                    x -= (100 - (int) (100L * (zoomValue - ZOOM_LEVELS[i - 1]) /
                            (ZOOM_LEVELS[i] - ZOOM_LEVELS[i - 1]))) * dots / 100;
                }
                g.drawImage(Utils.loadImage("/pic/zoomDot.png"), x, top + 5, 0);
                done = true;
            }
        }
    }

    public boolean onKey(int keyCode, boolean repeat) {
        switch (keyCode) {
            case 2:
            case 6:
            case 49: {
                if (selectedIndex == -1) {
                    // Codes 2, 6 and 49 (the character code of key 1) move towards smaller levels.
                    // From -1 this picks the largest level below zoomValue, or level 0 if there is
                    // none.
                    for (int i = 6; i >= 0; i--) {
                        if (ZOOM_LEVELS[i] < zoomValue) {
                            selectedIndex = i;
                            zoomValue = ZOOM_LEVELS[selectedIndex];
                            setFullscreen(true);
                            return true;
                        }
                    }

                    selectedIndex = 0;
                    zoomValue = ZOOM_LEVELS[selectedIndex];
                    setFullscreen(true);
                    return true;
                }

                if (selectedIndex > 0) {
                    selectedIndex--;
                }

                break;
            }
            case 1:
            case 5:
            case 51: {
                if (selectedIndex == -1) {
                    // Codes 1, 5 and 51 (key 3) move towards larger levels. From -1 this picks the
                    // smallest level above zoomValue, or the last level.
                    for (int i = 0; i < 7; i++) {
                        if (ZOOM_LEVELS[i] > zoomValue) {
                            selectedIndex = i;
                            zoomValue = ZOOM_LEVELS[selectedIndex];
                            setFullscreen(true);
                            return true;
                        }
                    }

                    selectedIndex = 6;
                    zoomValue = ZOOM_LEVELS[selectedIndex];
                    setFullscreen(true);
                    return true;
                }

                if (selectedIndex < 6) {
                    selectedIndex++;
                }

                break;
            }
            case 8: {
                onCommand((short) 21);
                return true;
            }
            case 50: {
                onCommand((short) 21);
                return true;
            }
            default: {
                return false;
            }
        }

        // After a step, zoomValue follows the new index; at either end the index stays where it
        // is.
        zoomValue = ZOOM_LEVELS[selectedIndex];
        setFullscreen(true);
        return true;
    }
}
