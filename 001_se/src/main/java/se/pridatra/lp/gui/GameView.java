/*
 * Draws the app's screens on a MIDP GameCanvas and routes touch, key and command input to them.
 * Callers post a paint mode through requestRepaint, which records it in the shared state field
 * under repaintLock and wakes a dedicated maximum-priority thread. That thread takes the mode,
 * paints the outgoing screen during a slide and then the active screen, flushes, and wakes one
 * caller waiting on paintDoneLock. Each full or soft-key paint records the touch rectangles of the
 * soft keys, and handlePointer later hit-tests against them. Key presses are handed to the
 * Lightpilot instance through its pendingKey field, and releases go to the open popup or else the
 * active screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.ScreenRect;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ScrollableList;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.Widget;

public class GameView extends GameCanvas implements Listener, CommandListener, Runnable {

    /**
     * Set once by the constructor; paintStatusBar shifts the logo right when it is true.
     */
    public boolean fullScreen = false;
    /**
     * Pixels kept free below the screen: sizeChanged and paintScreen subtract it from the canvas
     * height, and a full paint fills that strip with palette colour 255.
     */
    public int softKeyHeight = 0;

    //Points in time when fading starts / ends
    private static long fadeStart = 0;
    /**
     * Static, so one fade window is shared by every view; requestRepaint sets it to fadeStart +
     * 200 ms.
     */
    private static long fadeEnd = 0;
    /**
     * Written by requestRepaint and by the paint thread on each paint; while true, run skips its
     * wait and paints continuously until the 200 ms window ends.
     */
    private static boolean fading = false;

    /**
     * Pending paint: 0 idle, 1 painting, 2 full paint, 3 popup and soft keys, 4 extra widget only.
     * Read and written under repaintLock, except for the wait check in requestRepaint.
     */
    private int state = 0;
    /**
     * Updated only when paintScreen finishes or throws; an early return for startup or pause
     * leaves it unchanged.
     */
    public static long lastPaintTime = 0;
    /**
     * Guards state and wakes the paint thread.
     */
    private Object repaintLock = new Object();
    /**
     * Notified by the paint thread after each flush so callers of requestRepaint with wait can go
     * on.
     */
    private Object paintDoneLock = new Object();

    /**
     * Off-screen image for the rotated soft key bar; it is kept between paints and recreated only
     * when the bar's length or thickness changes.
     */
    private Image softKeyBuffer = null;

    //These are for the whole virtual soft key (including the text)
    public ScreenRect secondaryKeyArea = null;
    /**
     * Each of these rectangles is replaced on every paintSoftKeys call and is null when that key
     * shows no text. handlePointer tests them in the order primary, secondary, menu.
     */
    public ScreenRect primaryKeyArea = null;
    private ScreenRect menuKeyArea = null;
    /**
     * Area whose release opens view 5 in handlePointer, checked only when no popup is open.
     */
    public ScreenRect commandArea = null;

    /**
     * Once set, the next release only clears the target's active widget and repaints; a press
     * clears the flag.
     */
    private boolean pointerHeld = false;
    public boolean dirty = false;

    /**
     * GameCanvas is built with key events not suppressed, so keyPressed and keyReleased receive
     * them. The paint thread is started here and never stops, so each GameView keeps one thread
     * alive for the life of the app.
     */
    public GameView(boolean fullScreen) {
        super(false);
        this.fullScreen = fullScreen;
        setCommandListener(this);
        if (fullScreen) {
            setFullScreenMode(true);
        }
        Thread t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Gives the active screen the new height minus the soft key strip, closes a popup that cannot
     * survive a resize, and waits up to 5 seconds for a full repaint. The tap slop is updated even
     * when no screen exists yet; any error is logged rather than thrown back to the platform.
     */
    public void sizeChanged(int w, int h) {
        try {
            BaseScreen scr = Lightpilot.activeScreen;
            if (scr != null) {
                scr.setSize(w, h - softKeyHeight);
                TitledPanel current = Lightpilot.currentDisplayable;
                if (current != null && !current.survivesResize()) {
                    Lightpilot.closeCurrentForm();
                }
                repaint(false, true);
            }
            WidgetPanel.updateTapSlop();
        } catch (Throwable t) {
            Lightpilot.logError("sizeChanged", t);
        }
    }

    /**
     * Sends a repaint request to the display thread, optionally waiting for the paint to complete.
     * If fullPaint is true only the popup and the soft keys are painted again, otherwise everything is.
     */
    public void repaint(boolean fullPaint, boolean wait) {
        // A true flag maps to mode 3 and a false flag to mode 2, the full paint; fading is not
        // allowed here.
        requestRepaint(fullPaint ? 3 : 2, wait, false);
    }

    /**
     * Sends a repaint request to the display thread.
     * @param paintMode 2 paints everything, 3 the popup and soft keys, 4 the extra widget
     * @param wait Whether or not to wait until the paint is completed
     */
    public void requestRepaint(int paintMode, boolean wait, boolean allowFading) {
        //Check if we want fading
        fading = allowFading && Settings.fadeEnabled;

        //Enable new fading if it is allowed
        if (fading) {
            // Fade progress in paintScreen is measured from this moment across a fixed 200 ms
            // window.
            fadeStart = System.currentTimeMillis();
            fadeEnd = fadeStart + 200;
        }

        //Add the new request
        synchronized (repaintLock) {
            // A request never lowers a pending paint: mode 4 yields to a pending 2, 3 or 4, and
            // mode 3 yields to a pending 2 or 3 but replaces a pending 4. Any other mode becomes
            // 2. A request that yields returns at once, without notifying or waiting, because the
            // pending paint will cover it.
            if (paintMode == 4) {
                if (state == 2 || state == 3|| state == 4) {
                    return;
                } else if (state == 0 || state == 1) {
                    // Replacing 1 (painting now) makes the paint thread run again right after the
                    // current pass, because run resets state to 0 only when it still reads 1.
                    state = 4;
                }
            } else if (paintMode == 3) {
                if (state == 2 || state == 3) {
                    return;
                } else if (state == 0 || state == 1 || state == 4) {
                    state = 3;
                }
            } else {
                if (state == 2) {
                    return;
                } else {
                    state = 2;
                }
            }
            // Wakes the paint thread if it is blocked in its 3 second wait.
            repaintLock.notify();
        }

        if (wait) {
            // state is read without the lock; if the paint has already finished, the caller skips
            // the wait. The 5 second timeout limits how long the caller is blocked if no notify
            // arrives.
            if (state != 0) {
                synchronized (paintDoneLock) {
                    try {
                        paintDoneLock.wait(5000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * True when the screen's viewHeight exceeds its contentHeight.
     */
    public static boolean hasMoreContent(BaseScreen scr) {
        return scr.viewHeight > scr.contentHeight;
    }

    /**
     * The repaint thread.
     */
    public void run() {
        // Runs forever on the thread started by the constructor.
        while (true) {
            //Wait until someone calls repaint (or until we wake ourselves up)
            if (fading == false && state == 0) {
                synchronized (repaintLock) {
                    try {
                        repaintLock.wait(3000);
                    } catch (Exception e) {
                        //Woke up (probably interrupted)
                    }
                }
            }

            //Do the paint, if requested
            int mode;
            synchronized (repaintLock) {
                // The mode is taken and state set to 1 in one step, so a request that arrives
                // during this paint stays recorded for the next loop.
                mode = state;
                state = 1;
            }

            //Remove old images from system cache
            DrawUtil.evictOldImages();

            //Draw the previous screen, if any, for transitions
            if (Lightpilot.previousScreen != null) {
                // The previous screen is painted first so the active screen is drawn over it;
                // paintScreen returns at once for it unless a slide is in progress.
                paintScreen(getGraphics(), mode, Lightpilot.previousScreen, true);
            }

            //Draw the active screen
            paintScreen(getGraphics(), mode, Lightpilot.activeScreen, false);

            //Reset the slide direction, to avoid scroll effect, unless we're fading
            if (fading == false) {
                // Once the fade window has passed, this keeps later paints from sliding again.
                Lightpilot.slideDirection = -1;
            }

            //Show the paint on screen
            flushGraphics();

            //Unlock the paint mode, but only if it wasn't changed while we were painting
            synchronized (repaintLock) {
                // If a request changed state during the paint, it is left as it is so the next
                // loop serves it.
                if (state == 1) {
                    state = 0;
                }
            }

            //Wake up anyone waiting for the paint to finish
            synchronized (paintDoneLock) {
                // notify wakes only one waiting caller; others wait until their 5 second timeout.
                paintDoneLock.notify();
            }
        }
    }

    /**
     * Paints one screen for the given mode; oldScreen marks the outgoing screen of a slide. Modes
     * 0 and 1 are treated as 2. Out-of-memory errors are logged and reported as command 2000;
     * every other error is logged, so the paint thread keeps running.
     */
    private void paintScreen(Graphics g, int mode, BaseScreen scr, boolean oldScreen) {
        try {
            //Nothing to paint before start-up or while paused
            if (Lightpilot.instance == null || Lightpilot.paused) {
                return;
            }

            Graphics g2 = g;
            // Partial paint applies to screens with cacheMode 4 when the soft key fade setting is
            // on; it hides the status bar logo.
            boolean partialPaint = scr.cacheMode == 4 && Settings.softKeyFade;

            //Useful variables
            int effectiveHeight = scr.padding;
            // Canvas height including the soft key strip; actualHeight below is the part given to
            // the screen.
            int entireScreenHeight = getHeight();
            int actualHeight = entireScreenHeight - softKeyHeight;
            int screenWidth = getWidth();

            //Transition
            int offsetX = 0;
            int offsetY = 0;
            float fade = -1;
            long now = System.currentTimeMillis();
            if (mode == 0 || mode == 1) {
                mode = 2;
            }

            //Progress of the fading, if one is running
            if (now < fadeEnd && now >= fadeStart) {
                // Fraction of the 200 ms fade that has passed, from 0 to below 1; for example 50
                // ms after fadeStart it is 50 / 200 = 0.25. This also keeps fading in step with
                // the clock.
                fade = (now - fadeStart) / (float) (fadeEnd - fadeStart);
                fading = true;
            } else {
                fading = false;
            }

            //The sliding screen transition
            if (Lightpilot.slideDirection == -1 || now < fadeStart || now >= fadeEnd) {
                //No sliding, the old screen isn't drawn
                if (oldScreen) {
                    return;
                }
            } else {
                // Folds larger directions into 1 to 4; for example 7 becomes 3. Only 1 and 3 move
                // the screens; any other value leaves both offsets at 0.
                while (Lightpilot.slideDirection > 4) {
                    Lightpilot.slideDirection -= 4;
                }
                switch (Lightpilot.slideDirection) {
                    case 1:
                        // The new screen enters from the right while the old one leaves to the
                        // left. With width 240 and fade 0.25 the new screen is at x 180 and the
                        // old one at 180 - 240 = -60.
                        offsetX = (int) (screenWidth * (1 - fade));
                        if (oldScreen) {
                            offsetX -= screenWidth;
                        }
                        break;
                    case 3:
                        // The mirror case: with width 240 and fade 0.25 the new screen is at 60 -
                        // 240 = -180 and the old one at 60.
                        offsetX = (int) (screenWidth * fade) - screenWidth;
                        if (oldScreen) {
                            offsetX += screenWidth;
                        }
                        break;
                    default:
                        break;
                }
            }

            //Inform the screen that it's time to update it's content
            scr.setSize(screenWidth, actualHeight);

            //Everything is inside of this
            if (mode == 2) {
                //Fill the area below the screen
                if (softKeyHeight > 0) {
                    // Palette colour 255 fills the strip reserved below the screen.
                    g2.setColor(Colors.palette[255]);
                    g2.fillRect(0, entireScreenHeight - softKeyHeight, screenWidth, softKeyHeight);
                }

                // Only the background, content and title bar slide; the translation is undone
                // before the status bar, popups and soft keys, which stay in place.
                g2.translate(offsetX, offsetY);
                scr.drawBackground(g2);

                //Paint the content of the current screen
                scr.paintContent(g2);

                //Draw the title bar
                if (effectiveHeight > 26 && scr.cacheMode != 4) {
                    // The title bar is drawn only when the screen's padding is more than 26 pixels
                    // and the screen is not in cacheMode 4, using palette colours 234 to 236.
                    scr.drawTitleBar(g2, Colors.palette[234],
                                     Colors.palette[235],
                                     Colors.palette[236], null);
                }
                g2.translate(-offsetX, -offsetY);

                //Status bar and callout
                ScreenRect newCommandArea = null;
                if (scr.cacheMode != 4) {
                    paintStatusBar(g2, effectiveHeight, scr, partialPaint);

                    //If there is a callout to show, draw it
                    if (Lightpilot.locator != null && effectiveHeight > 0) {
                        // The locator's status callout is drawn with the night mode flag, the
                        // navigation speed camera and speed warning values, and whether
                        // reportIntervalMs is set to anything other than Long.MAX_VALUE.
                        Lightpilot.locator.position.drawStatus(g2, Colors.nightMode, screenWidth,
                                    Lightpilot.navigation.speedCameraAhead, Lightpilot.navigation.speedWarning,
                                    Settings.reportIntervalMs != Long.MAX_VALUE);
                    }
                }
                commandArea = newCommandArea;
            }

            //Paint the screen's extra widget
            if (mode == 2 || mode == 4) {
                // Mode 4 repaints only this widget, drawn over what is already in the buffer; a
                // full paint first dims the screen behind it.
                Widget extraWidget = scr.extraWidget;
                if (extraWidget != null) {
                    if (mode == 2) {
                        paintPopupShade(g2);
                    }
                    extraWidget.paint(g2, extraWidget.posX, extraWidget.posY);
                }
            }

            // Empty in this class; it is called on every paint that gets this far.
            paintOverlay(g2);

            //Paint the popup
            WidgetPanel disp = Lightpilot.currentDisplayable;
            // The popup is skipped for the outgoing screen. The shade behind it is drawn only on
            // full paints, and never for the zoom bar or the map callout.
            paintPopup(g2, oldScreen, fade, (mode == 2 && disp != null && !(disp instanceof ZoomBar)
                                            && !(disp instanceof MapCallout)));

            //Show the softkeys
            if (mode == 2) {
                paintSoftKeys(g2, scr, actualHeight, screenWidth);
            } else if (mode == 3) {
                // In mode 3 the soft keys are redrawn only when a popup is open and the screen has
                // a bottom soft key bar. The fade strip is drawn first, clipped to values taken
                // from the popup.
                if (Lightpilot.currentDisplayable != null && scr.bottomMargin > 0) {
                    int y = scr.viewHeight - scr.bottomMargin;
                    g2.setClip(disp.originX, disp.originY, disp.contentHeight, disp.viewHeight);
                    DrawUtil.drawRepeatedImage(g2, "/softKeyFading.png", 0, y + 1, screenWidth, 36);

                    paintSoftKeys(g2, scr, actualHeight, screenWidth);
                }
            }

            endPaint();
        } catch (OutOfMemoryError e) {
            Lightpilot.logError("paint", e);
            Lightpilot.dispatchCommand(2000, null);
        } catch (Throwable t) {
            Lightpilot.logError("paint", t);
        }
        // Not reached when paintScreen returns early for startup, pause or an outgoing screen that
        // is not sliding.
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Paints the status bar
     */
    private void paintStatusBar(Graphics g, int effectiveHeight, BaseScreen scr, boolean partialPaint) {
        // Nothing is drawn when the screen's padding is 0 or less; the bar is tiled across the
        // full canvas width at BaseScreen.sharedIndex.
        if (effectiveHeight > 0) {
            DrawUtil.drawRepeatedImage(g, "/statusBarBg.png", 0, BaseScreen.sharedIndex, getWidth(), 0);

            //The logo is offset in full screen mode and skipped while the soft keys fade
            int logoOffset = 0;
            if (fullScreen) {
                logoOffset = DrawUtil.getTwentyOne();
            }
            if (!partialPaint) {
                g.drawImage(DrawUtil.getImage("/statusBarLogo.png"), logoOffset, BaseScreen.sharedIndex, 0);
            }
        }
    }

    /**
     * Lays out the three soft keys for the open popup, or for the active screen when no popup is
     * open. It takes the left text from tooltip, the middle from hint and the right from label. It
     * draws them as a bottom bar when the screen has a bottom margin, otherwise as a rotated bar
     * on the right when it has a top margin. It ends by storing the touch rectangles that
     * handlePointer uses.
     */
    private void paintSoftKeys(Graphics g, BaseScreen scr, int actualHeight, int screenWidth) {
        String leftText;
        String middleText;
        String rightText;
        TextStyle containerStyle;

        WidgetPanel disp = Lightpilot.currentDisplayable != null ?
                           Lightpilot.currentDisplayable : Lightpilot.activeScreen;
        containerStyle = WidgetPanel.hintStyle;
        // The menu text, also used below to decide which key to blank when the panel is not
        // focused.
        String menuTip = TextTable.texts[181];

        int containerPadding = 5;

        //Non-zero if a select icon may be shown in the middle
        int offerSelect = disp.showSelect;

        ScreenRect secondaryArea = null;
        ScreenRect primaryArea = null;
        ScreenRect middleArea = null;

        int leftId = 0;

        //The soft keys are drawn either as a bar at the bottom or, rotated, as a bar at the right side

        //Grab the initial titles
        leftText =  disp.tooltip;
        middleText = disp.hint;
        rightText = disp.label;
        // An unfocused panel never shows the select icon.
        if (!disp.isFocused()) {
            offerSelect = 0;
        }

        //Texts for a default widget and for an extra widget
        if (disp.getDefaultWidget() != null) {
            // A default widget replaces the right label with a fixed text; an extra widget then
            // replaces both the right and left texts, so the extra widget takes precedence.
            rightText = TextTable.texts[169];
        }

        if (disp.extraWidget != null) {
            rightText = TextTable.texts[157];
            leftText = menuTip;
        }

        if (!disp.isFocused()) {
            // When unfocused, the menu text is removed from the left key or, failing that, from
            // the right key, never from both.
            if (menuTip.equals(leftText)) {
                leftText = null;
            } else if (menuTip.equals(rightText)) {
                rightText = null;
            }
        }

        //Render softkey bar
        if (scr.bottomMargin > 0) {
            //Grab the screen
            int softKeyBarHeight = scr.bottomMargin;
            int areaY = scr.viewHeight - softKeyBarHeight;
            int areaHeight = softKeyBarHeight;

            //Paint background
            DrawUtil.drawGradientSplit(g, 0, areaY, screenWidth, softKeyBarHeight, 253, 254, 255);

            //Paint leftText
            int textX = 0;

            // Vertically centres one text line in the bar, using the screen's viewHeight and a
            // fixed 5 pixel adjustment.
            int textY = scr.viewHeight + (5 - softKeyBarHeight - containerStyle.lineHeight) / 2;

            int spaceX = 0;

            if (leftText != null) {
                textX = containerPadding;

                // frameCounter holds the key currently touched (1 left, 2 right, 3 middle) as set
                // by handlePointer; that key's text is drawn with colours 258 and 257, the others
                // in palette colour 256.
                switch (WidgetPanel.frameCounter) {
                    case 1:
                        containerStyle.drawTextAligned(g, leftText, false, textX, textY, 258, 257);
                        break;
                    default:
                        g.setColor(Colors.palette[256]);
                        containerStyle.drawText(g, leftText, textX, textY);
                }

                // The touch areas split the width in halves when there is no middle key and no
                // select icon, and in thirds otherwise. With width 240 the left area is 0 to 120
                // or 0 to 80, and the right area starts at 120 or 160.
                if (middleText == null && offerSelect == 0) {
                    secondaryArea = new ScreenRect(0, areaY, screenWidth / 2, areaHeight);
                } else {
                    secondaryArea = new ScreenRect(0, areaY, screenWidth / 3, areaHeight);
                }
            }
            if (rightText != null) {
                spaceX = containerStyle.getStringWidth(rightText);
                // The right text is right-aligned to scr.contentHeight minus the padding; its
                // width is kept in spaceX so the middle text can avoid it.
                int rightX = scr.contentHeight - containerPadding - spaceX;
                switch (WidgetPanel.frameCounter) {
                    case 2:
                        containerStyle.drawTextAligned(g, rightText, false, rightX, textY, 258, 257);
                        break;
                    default:
                        g.setColor(Colors.palette[256]);
                        containerStyle.drawText(g, rightText, rightX, textY);
                }

                if (middleText == null && offerSelect == 0) {
                    primaryArea = new ScreenRect(screenWidth - screenWidth / 2, areaY,
                                    screenWidth / 2, areaHeight);
                } else {
                    primaryArea = new ScreenRect(screenWidth - screenWidth / 3, areaY,
                                    screenWidth / 3, areaHeight);
                }
            }
            if (middleText != null) {
                int middleWidth = containerStyle.getStringWidth(middleText);
                // The middle text is centred unless that would bring it within three paddings of
                // the right text. For example, with contentHeight 240, a middle text 60 wide and a
                // right text 50 wide, the centred x is 90 and the limit is 240 - 15 - 50 - 60 =
                // 115, so x stays 90.
                int middleX = Math.min((scr.contentHeight - middleWidth) / 2,
                                    scr.contentHeight - containerPadding * 3 - spaceX - middleWidth);

                switch (WidgetPanel.frameCounter) {
                    case 3:
                        containerStyle.drawTextAligned(g, middleText, false, middleX, textY, 258, 257);
                        break;
                    default:
                        g.setColor(Colors.palette[256]);
                        containerStyle.drawText(g, middleText, middleX, textY);
                }

                middleArea = new ScreenRect(screenWidth / 3, areaY, screenWidth / 3, areaHeight);
            } else if (offerSelect != 0) {
                // With no middle text, a focused panel that offers select shows an icon instead,
                // and it gets the same middle third as a touch area.
                if (softKeyBarHeight > 0) {
                    g.drawImage(DrawUtil.getImage("/menuIcon_select.png"),
                                scr.contentHeight / 2,
                                scr.viewHeight - scr.bottomMargin / 2 - scr.getExtraHeight() / 2,
                                Graphics.VCENTER | Graphics.HCENTER);
                    middleArea = new ScreenRect(screenWidth / 3, areaY, screenWidth / 3, areaHeight);
                }
            }

            // Called after the texts and before the fade strip, so the strip is drawn over
            // whatever the panel adds.
            disp.paintOverlay(g);

            //As always - fade gfx
            DrawUtil.drawRepeatedImage(g, "/softKeyFading.png", 0, areaY + 1, screenWidth, 36);

        }
        //Render the soft keys as a rotated bar at the right side
        else if (scr.topMargin > 0) {
            //The bar is drawn horizontally into the buffer and then rotated onto the screen
            int barLength = actualHeight;
            // The bar's thickness is the top margin, and its length runs along the screen height
            // above the soft key strip.
            int areaHeight = scr.topMargin;
            int areaX = screenWidth - areaHeight;

            //Render the transparent background
            if (softKeyBuffer == null ||
                    softKeyBuffer.getWidth() != barLength ||
                    softKeyBuffer.getHeight() != areaHeight) {
                //Reallocate the buffer
                softKeyBuffer = null;
                // The old image is released first so that both buffers are not held in memory at
                // once while the new one is created.
                softKeyBuffer = Image.createImage(barLength, areaHeight);
            }

            //Render the bar itself (transparently with text)
            Graphics g3 = softKeyBuffer.getGraphics();
            DrawUtil.drawGradientSplit(g3, 0, 0, barLength, areaHeight, 253, 254, 255);

            String leftString = leftText;
            String rightString = rightText;
            String middleString = middleText;
            int frame = WidgetPanel.frameCounter;

            // Centres one text line across the bar's thickness, with the same 5 pixel adjustment
            // as the bottom bar.
            int buttonAndTextY = (areaHeight + 5 - containerStyle.lineHeight) / 2;

            /*
             * Render the text for the buttons: leftButton, rightButton and middleButton
             */
            int buttonSpacing = 0;

            //Render the left button and text
            if (leftString != null) {
                if (frame == 1) {
                    containerStyle.drawTextAligned(g3, leftString, false, 5, buttonAndTextY, 258, 257);
                } else {
                    g3.setColor(Colors.palette[256]);
                    containerStyle.drawText(g3, leftString, 5, buttonAndTextY);
                }
                if (offerSelect == 0 && middleString == null) {
                    // After the 270 degree rotation, the start of the buffer lands at the bottom
                    // of the screen. So the left key's touch area is the lower half, or lower
                    // third, of the right-side strip, and the right key's area starts at the top.
                    secondaryArea = new ScreenRect(areaX, actualHeight - actualHeight / 2, areaHeight, actualHeight / 2);
                } else {
                    secondaryArea = new ScreenRect(areaX, actualHeight - actualHeight / 3, areaHeight, actualHeight / 3);
                }
            }
            if (rightString != null) {
                buttonSpacing = containerStyle.getStringWidth(rightString);
                int rightButtonX = barLength - 5 - buttonSpacing;
                if (frame == 2) {
                    containerStyle.drawTextAligned(g3, rightString, false, rightButtonX, buttonAndTextY, 258, 257);
                } else {
                    g3.setColor(Colors.palette[256]);
                    containerStyle.drawText(g3, rightString, rightButtonX, buttonAndTextY);
                }

                if (offerSelect == 0 && middleString == null) {
                    primaryArea = new ScreenRect(areaX, 0, areaHeight, actualHeight / 2);
                } else {
                    primaryArea = new ScreenRect(areaX, 0, areaHeight, actualHeight / 3);
                }
            }
            if (middleString != null) {
                // Uses the same rule as the bottom bar: centred, but kept three paddings clear of
                // the right text.
                int middleWidth = containerStyle.getStringWidth(middleText);
                int middleButtonX = Math.min((barLength - middleWidth) / 2,
                                barLength - containerPadding * 3 - buttonSpacing - middleWidth);

                if (frame == 3) {
                    containerStyle.drawTextAligned(g3, middleString, false, middleButtonX, buttonAndTextY, 258, 257);
                } else {
                    g3.setColor(Colors.palette[256]);
                    containerStyle.drawText(g3, middleString, middleButtonX, buttonAndTextY);
                }

                middleArea = new ScreenRect(areaX, actualHeight / 3, areaHeight, actualHeight / 3);
            }

            //Render the soft key backdrop
            g.drawRegion(softKeyBuffer, 0, 0, barLength, areaHeight,
                         Sprite.TRANS_ROT270, scr.contentHeight - scr.topMargin, 0, 0);

            // The select icon is drawn straight onto the screen, after the rotation, in the middle
            // of the side bar.
            if (offerSelect != 0 && middleString == null) {
                g.drawImage(DrawUtil.getImage("/menuIcon_select.png"), screenWidth - scr.topMargin / 2,
                            actualHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                middleArea = new ScreenRect(areaX, actualHeight / 3, areaHeight, actualHeight / 3);
            }

            disp.paintOverlay(g);
        }

        //Flip the key areas if the keys are switched
        if (leftId != 0) {
            ScreenRect temp = primaryArea;
            primaryArea = secondaryArea;
            secondaryArea = temp;
        }

        // These fields are replaced on every call, so touch hit-testing always matches the last
        // layout painted, including nulls for keys with no text.
        primaryKeyArea = primaryArea;
        secondaryKeyArea = secondaryArea;
        menuKeyArea = middleArea;
    }

    /**
     * Empty; paintScreen calls it after the extra widget on every paint.
     */
    public void paintOverlay(Graphics g) {
    }

    /**
     * noDraw is true for the outgoing screen during a slide, so a popup appears only over the
     * active screen. The fade value is passed to the popup's layout.
     */
    private void paintPopup(Graphics g, boolean noDraw, float fade, boolean drawShade) {
        TitledPanel disp = Lightpilot.currentDisplayable;
        if (disp != null && !noDraw) {
            //Set up layout of the widgets
            disp.placeOnScreen(fade);

            if (drawShade) {
                paintPopupShade(g);
            }

            //Draw the popup itself
            disp.paintContent(g);

            Widget extraWidget = disp.extraWidget;
            if (extraWidget != null) {
                extraWidget.paint(g, extraWidget.posX, extraWidget.posY);
            }
        }
    }

    private void paintPopupShade(Graphics g) {
        final Image popupShade = DrawUtil.getImage("/popupShade.png");
        final int tile = popupShade.getWidth();
        final int w = getWidth();
        final int h = getHeight();
        // Shading starts at BaseScreen.sharedIndex, plus 26 pixels unless the view type is 4, and
        // is tiled in squares the width of the shade image until both canvas edges are covered.
        int firstRow = BaseScreen.sharedIndex + (Lightpilot.getViewType() == 4 ? 0 : 26);
        for (int x = 0; x < w; x += tile) {
            for (int y = firstRow; y < h; y += tile) {
                g.drawImage(popupShade, x, y, 0);
            }
        }
    }

    /**
     * Matches platform commands by their label text: one opens view 5, one saves the settings and
     * requests a full repaint, and one opens a 20-character phone-number input on view 0. Any
     * other command is treated as a MenuCommand and its id is passed to onCode; a command of
     * another type fails the cast, and the error is logged.
     */
    public void commandAction(Command c, Displayable d) {
        Lightpilot.recordActivity();
        try {
            String label = c.getLabel();
            if (label.equals(TextTable.texts[31])) {
                Lightpilot.navigateTo(5, false);
            } else if (label.equals(TextTable.texts[206])) {
                Settings.save();
                repaint(false, false);
            } else if (label.equals(TextTable.texts[58])) {
                Lightpilot.showTextInput((MainMenu) Lightpilot.getView(0),
                         (short) 24, TextTable.texts[197],
                         SelectBox.PHONE_NUMBER, 20, TextTable.texts[182], null, "");
            }
            else {
                //Other commands carry their own command id
                onCode(((MenuCommand) c).commandId);
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory errors are reported as command 2000 rather than logged.
            Lightpilot.dispatchCommand(2000, null);
        } catch (Throwable t) {
            Lightpilot.logError("commandAction", t);
        }
    }

    public void pointerPressed(int x, int y) {
        handlePointer(x, y, 0);
    }

    public void pointerDragged(int x, int y) {
        handlePointer(x, y, 1);
    }

    public void pointerReleased(int x, int y) {
        handlePointer(x, y, 2);
    }

    /**
     * action is 0 for press, 1 for drag and 2 for release. Soft keys are checked first, then an
     * extra widget, then the popup or screen, and every error is logged.
     */
    private void handlePointer(int x, int y, int action) {
        try {
            Lightpilot.recordActivity();
            WidgetPanel screen = Lightpilot.activeScreen;
            TitledPanel layer = Lightpilot.currentDisplayable;

            if (action == 3) {
                pointerHeld = true;
            } else if (pointerHeld) {
                if (action == 2) {
                    WidgetPanel target = (layer != null) ? layer : screen;
                    target.setActiveWidget(null);
                    // The repaint flag is true when the target is a popup.
                    target.repaint2(layer != null);
                    return;
                } else if (action == 0) {
                    pointerHeld = false;
                }
            }

            WidgetPanel disp = (layer != null) ? layer : screen;
            boolean key = true;
            short command = -1;
            int newFrameCounter = 0;
            boolean back = false;

            // The rectangle of a key's clickable area was hit
            if (primaryKeyArea != null && primaryKeyArea.contains(x, y)) {
                // Each key hit selects a command code and a highlight frame. The middle key sends
                // the hint's code when there is a hint text; otherwise it acts as back.
                command = disp.labelStyleCode;
                newFrameCounter = 2;
            } else if (secondaryKeyArea != null && secondaryKeyArea.contains(x, y)) {
                command = disp.tooltipStyleCode;
                newFrameCounter = 1;
            } else if (menuKeyArea != null && menuKeyArea.contains(x, y)) {
                if (disp.hint != null) {
                    command = disp.hintStyleCode;
                } else {
                    back = true;
                }
                newFrameCounter = 3;
            } else {
                key = false;
            }

            if (action == 2) {
                // A release always clears the highlight, even when it lands on a key.
                newFrameCounter = 0;
            }

            if (WidgetPanel.frameCounter != newFrameCounter) {
                WidgetPanel.frameCounter = newFrameCounter;
                // Any change of highlight requests a full repaint without waiting, so the touched
                // key's text changes colour.
                repaint(false, false);
            }

            if (key) {
                //Pressed the touch buttons
                if (action == 0) {
                    // A press on a key only gives feedback. The command runs on release, and only
                    // if that release also lands on a key with a command or on the back area.
                    DrawUtil.directFeedback();
                } else if (
                        action == 2 && (command != -1 || back)) {
                    if (back) {
                        // Back is sent as key code 8, the same code mapKeyCode produces for device
                        // key 10.
                        disp.handleKey(8, false);
                    } else if (command == 66) {
                        disp.openMenu();
                    } else {
                        disp.handleCommand(command, null);
                    }
                }
            } else {
                if (layer != null) {
                    Widget extraWidget = layer.extraWidget;
                    if (extraWidget != null) {
                        if (extraWidget.contains(x, y)) {
                            // An extra widget gets coordinates relative to its own position. A
                            // release outside it sends command 0, and the panel under it gets no
                            // events at all.
                            extraWidget.pointerEvent(x - extraWidget.posX, y - extraWidget.posY, action);
                        } else if (action == 2) {
                            onCode((short) 0);
                        }
                        return;
                    } else if (layer instanceof ZoomBar || layer instanceof PopupMenu || layer instanceof MapCallout) {
                        // These popup types take screen coordinates and receive every event, even
                        // outside their bounds; other popups get coordinates relative to their
                        // origin.
                        layer.handlePointer(x, y, action);
                    } else if (layer.contains(x, y)) {
                        layer.handlePointer(x - layer.originX, y - layer.originY, action);
                    } else {
                        if (action == 2) {
                            // Releasing outside an ordinary popup sends command 189; a press or
                            // drag outside it does nothing.
                            onCode((short) 189);
                        }
                    }
                } else {
                    Widget extraWidget = screen.extraWidget;
                    if (extraWidget != null) {
                        if (extraWidget.contains(x, y)) {
                            extraWidget.pointerEvent(x - extraWidget.posX, y - extraWidget.posY, action);
                        } else if (action == 2) {
                            onCode((short) 0);
                        }
                        return;
                    } else if (commandArea != null && commandArea.contains(x, y)) {
                        if (action == 0) {
                            DrawUtil.directFeedback();
                        } else if (action == 2) {
                            // A release on the command area opens view 5 and returns, so the
                            // screen does not see it. Presses and drags there still reach the
                            // screen.
                            Lightpilot.navigateTo(5, false);
                            return;
                        }
                    }
                    screen.handlePointer(x, y, action);
                }
            }
        } catch (Throwable t) {
            Lightpilot.logError("pointerActivity", t);
        }
    }

    /**
     * Converts device key codes to the key codes used by the screens.
     * Soft keys and the back keys get their own codes, other negative codes become game actions.
     */
    private int mapKeyCode(int keyCode) {
        // Codes 8 and 10 are mapped first: 8 gets the same code as -8, and 10 becomes 8. The
        // negative codes -11, -8, -7 and -6 get their own codes. Any other negative code is
        // replaced by its game action and positive codes pass unchanged, so '*' and letters keep
        // their character values.
        Lightpilot.getViewType();
        final int keyLeft = 268435203;
        final int keyRight = 268435204;
        boolean noMenu = !(Lightpilot.currentDisplayable != null
                          && !(Lightpilot.currentDisplayable instanceof ZoomBar)
                          && !(Lightpilot.currentDisplayable instanceof PopupMenu));

        switch (keyCode) {
            case 8:
                return 268435206;
            case 10:
                return 8;
        }
        switch (keyCode) {
            case -11:
                return 268435205;
            case -8:
                return 268435206;
            case -7:
                return keyRight;
            case -6:
                return keyLeft;
        }
        return keyCode < 0 ? getGameAction(keyCode) : keyCode;
    }

    /**
     * Either opens the services screen for the shortcut keys or passes the mapped key to the
     * Lightpilot thread; every error is logged.
     */
    public void keyPressed(int keyCode) {
        try {
            //Find out which widget is selected, null if none is
            Widget selectedWidget =
                    Lightpilot.currentDisplayable != null ? Lightpilot.currentDisplayable.getSelectedWidget() :
                    Lightpilot.activeScreen.getSelectedWidget();

            Lightpilot.recordActivity();

            keyCode = mapKeyCode(keyCode);

            boolean rightSoftKey = keyCode == '#' || keyCode == 268435209 || keyCode == 268435208;
            boolean keysShouldNavigateList = keyCode == '*';
            boolean vKey = false;

            if (keyCode == 'v' || keyCode == 'V') {
                vKey = true;
                keysShouldNavigateList = true;
            }

            //'*' and 'v' open the route items unless the screen, the selected widget or a popup takes the key
            if (keysShouldNavigateList) {
                int currentScreenId = Lightpilot.getViewType();
                // The shortcut is ignored on views 14 and 19, when a ChoiceBox not in combo mode
                // is selected, when 'v' goes to a ScrollableList using key navigation, when the
                // screen has an extra widget, or when a popup is open. In those cases the key goes
                // on to the normal path.
                if (currentScreenId != 14 && currentScreenId != 19
                        && (selectedWidget == null || !(selectedWidget instanceof ChoiceBox)
                            || ((ChoiceBox) selectedWidget).isComboMode())
                        && (!vKey || selectedWidget == null || !(selectedWidget instanceof ScrollableList)
                            || !((ScrollableList) selectedWidget).keyNavigation)
                        && Lightpilot.activeScreen.extraWidget == null
                        && Lightpilot.currentDisplayable == null) {
                    ServicesScreen.openServices();
                    return;
                }
            }

            Lightpilot.lastTick = System.currentTimeMillis();

            //Hand the key to the Lightpilot thread
            Lightpilot lp = Lightpilot.instance;
            // The key is stored under the Lightpilot instance's monitor with its repeat count
            // reset, and its thread is woken to process it; lastTick marks when the key went down.
            synchronized (lp) {
                Lightpilot.keyRepeat = 0;
                Lightpilot.pendingKey = keyCode;
                lp.notify();
                Thread.yield();
            }

        } catch (Throwable t) {
            Lightpilot.logError("keyPressed", t);
        }
    }

    /**
     * Acts only when the released key matches the pending key. The pending key is then cleared and
     * lastTick reset to 0 under the same monitor that keyPressed uses.
     */
    public void keyReleased(int keyCode) {
        try {
            Lightpilot lp = Lightpilot.instance;
            boolean processedPendingKey = false;
            int actingOnKeyCode = -1;

            //Rewrite some keycodes on some phones
            keyCode = mapKeyCode(keyCode);

            synchronized (lp) {
                if (Lightpilot.pendingKey == keyCode) {
                    // handleKey runs only when the key differs from Lightpilot.lastPendingKey,
                    // which is then set to it; onActivate below runs on every matching release.
                    if (Lightpilot.lastPendingKey != Lightpilot.pendingKey) {
                        actingOnKeyCode = keyCode;
                        Lightpilot.lastPendingKey = keyCode;
                    }
                    Lightpilot.pendingKey = -1;
                    Lightpilot.lastTick = 0;
                    processedPendingKey = true;
                }
            }

            if (actingOnKeyCode != -1) {
                WidgetPanel screen = Lightpilot.activeScreen;
                WidgetPanel layer = Lightpilot.currentDisplayable;

                if (layer != null) {
                    layer.handleKey(actingOnKeyCode, false);
                } else {
                    screen.handleKey(actingOnKeyCode, false);
                }
            }

            //The pending key was released
            if (processedPendingKey) {
                WidgetPanel screen = Lightpilot.activeScreen;
                WidgetPanel layer = Lightpilot.currentDisplayable;

                if (layer != null) {
                    // onActivate goes to the open popup if there is one, otherwise to the active
                    // screen.
                    layer.onActivate(keyCode);
                } else {
                    screen.onActivate(keyCode);
                }
            }

        } catch (Throwable t) {
            Lightpilot.logError("keyReleased", t);
        }
    }

    /**
     * Sends a command code to the open popup or, if none is open, to the active screen. Code 37 is
     * the exception: it goes to screen 0 whatever is showing.
     */
    public void onCode(short commandCode) {
        BaseScreen screen = Lightpilot.activeScreen;
        if (commandCode == 37) {
            // command 37 always goes to the first screen
            Lightpilot.getScreen(0).handleCommand((short) 37, null);
        } else if (Lightpilot.currentDisplayable != null) {
            Lightpilot.currentDisplayable.handleCommand(commandCode, null);
        } else {
            screen.handleCommand(commandCode, null);
        }

    }

    public void showNotify() {
        super.showNotify();
    }

    public void onEvent(int screen, int type, Object data) {
    }

    public void onData(int screen, Object data) {
    }

    private void endPaint() {
    }

}
