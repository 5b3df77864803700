/*
 * Renders the application's GUI on a dedicated max-priority thread and turns device key and
 * command events into application events. Callers post a repaint mode (2 = everything, 3 = dialog,
 * 4 = main-screen buttons) into renderState under repaintLock. The render loop in run() takes that
 * mode, sets the state to 1 while painting, paints the overlay layer (only during a slide) and
 * then the main layer, and flushes. Afterwards it goes back to 0 unless a newer request arrived,
 * and wakes any caller waiting on paintLock. Key presses are stored in static fields of Lightpilot
 * and signalled on its instance monitor. Key releases are delivered to the open dialog or, if
 * none, to the main screen.
 */
package se.pridatra.lp.gui;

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
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Widget;

/**
 * A GameCanvas subclass which paints the GUI. This is done in a separate thread
 * in order to not block the event thread.
 * 
 * The render states are:
 * 
 * 0 = waiting
 * 1 = working
 * 2 = repaint all
 * 3 = repaint dialog
 * 4 = repaint main
 */
public class GameScreen 
	extends    GameCanvas
	implements ActionListener, CommandListener, Runnable
{	
	/** True if full screen mode is used. */
	public boolean fullScreen = false;
	
	/** Height of the bar below the GUI area. */
	public int bottomBarHeight = 0;
	
	/** screen slide animation start timestamp. */
	private static long animStart = 0;
	/** screen slide animation end timestamp. */
	private static long animEnd = 0;
	/** True while the slide animation is running. */
	private static boolean animating = false;
	
	/** Current active GUI render mode. */
	private int renderState = 0;
	
	/** Time for last repaint (paint end). */
	public static long lastPaintTime = 0;
	
	/** Used to wake up the render thread. */
	private Object repaintLock = new Object();
	
	/** Used to make force repaints wait. */
	private Object paintLock = new Object();
	
	/** Buffer used to paint soft key bar. */
	private Image softKeyBuffer = null;
	
	/** Active touch areas for soft keys. */
	public Rect leftKeyArea = null;
	/**
	 * Right and center soft key touch rectangles, rebuilt on every full repaint by paintSoftKeys;
	 * a rectangle is null when its key shows no label or icon.
	 */
	public Rect rightKeyArea = null;
	private Rect centerKeyArea = null;
	
	/** Touch area returned by the status bar painter. */
	public Rect touchArea = null;
	
	public boolean needsRedraw = false;

	/**
	 * Passing false to the GameCanvas constructor keeps key events enabled, so keyPressed and
	 * keyReleased are called. The render thread starts here with renderState 0, so it idles until
	 * the first request or its 3 s wait timeout.
	 */
	public GameScreen(boolean fullScreen)
	{
		super(false);
		this.fullScreen = fullScreen;
		
		setCommandListener(this);
		if(fullScreen)
		{
			setFullScreenMode(true);
		}
		
		Thread renderThread = new Thread(this);
		renderThread.setPriority(Thread.MAX_PRIORITY);
		renderThread.start();
	}

	/**
	 * The main screen gets the canvas height minus bottomBarHeight. A dialog whose isReady()
	 * returns false is reset before the layout pass. Failures are logged and not thrown back to
	 * the platform callback.
	 */
	public void sizeChanged(int width, int height)
	{
		try
		{
			BaseScreen screen = Lightpilot.mainScreen;
			if(screen != null)
			{
				screen.setSize(width, height - bottomBarHeight);
				
				DialogScreen dialog = Lightpilot.dialog;
				if(dialog != null && dialog.isReady() == false)
				{
					Lightpilot.resetDialog();					
				}
				
				screen.updateLayout(false);
			}
		}
		catch(Throwable t)
		{
			Lightpilot.logError("sizeChanged", t);
		}
	}
	
	
	public void requestRepaint(boolean forceRepaint, boolean wait)
	{
		// forceRepaint true requests mode 3 (dialog layer only); false requests mode 2 (all
		// layers).
		requestRepaintMode(forceRepaint ? 3 : 2, wait, false);
	}
	
	
	/**
	 * Mode 2 forces a repaint of both layers, mode 3 of the dialog and mode 4 of the main layer.
	 */
	public void requestRepaintMode(int mode, boolean wait, boolean slideAnimImminent)
	{
		// A slide only happens in full screen. It opens a 200 ms window that paintLayer turns into
		// a progress value. A request without a slide clears animating but keeps the old window,
		// so paintLayer can set the flag again while the window is still open.
		boolean slide = slideAnimImminent && Settings.fullScreen;
		animating = slide;
		if(slide)
		{			
			animStart = System.currentTimeMillis();
			animEnd = animStart + 200;
		}
		
		synchronized(repaintLock)
		{
			// Pending requests are merged so a stronger one is never downgraded: 2 beats 3, which
			// beats 4. For example, a mode 4 request made while 3 is pending returns without
			// notifying. State 1 (a frame in progress) is always overwritten, so run() paints
			// again right after the current frame.
			if(mode == 4)
			{
				if(renderState == 2 || renderState == 3 || renderState == 4)
				{
					return;
				}			
				if(renderState == 0 || renderState == 1)
				{
					renderState = 4;
				}
			}
			else if(mode == 3)
			{
				if(renderState == 2 || renderState == 3)
				{
					return;
				}			
				if(renderState == 0 || renderState == 1 || renderState == 4)
				{
					renderState = 3;
				}
			}
			else
			{
				if(renderState == 2)
				{
					return;
				}
				renderState = 2;
			}
			
			// Wakes the render thread if it is blocked in its idle wait.
			repaintLock.notify();
		}
		
		// Blocks until the render thread finishes a frame or 700 ms pass, whichever comes first;
		// the timeout keeps a caller from hanging if the notify came earlier.
		if(wait && renderState != 0)
		{
			synchronized(paintLock)
			{
				try
				{
					paintLock.wait(700);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	
	/**
	 * True only for portrait sizes; a square screen returns false.
	 */
	public static boolean needsScroll(BaseScreen screen)
	{
		if(screen.height > screen.width)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Render thread.
	 */
	public void run()
	{
		int prevRenderState;
		
		while(true)
		{
			// The thread sleeps only when idle and no slide is running, so slides produce frames
			// back to back. After a 3 s timeout it paints with state 0, which paintLayer treats as
			// a full repaint.
			if(animating == false && renderState == 0)
			{
				synchronized(repaintLock)
				{
					try
					{
						repaintLock.wait(3000);
					}
					catch(Exception e)
					{
					}
				}
			}
			
			synchronized(repaintLock)
			{
				// Takes the pending mode and marks the frame as in progress, so requests made
				// during painting write a new state instead of being lost.
				prevRenderState = renderState;
				renderState = 1;
			}
			
			// Free image cache entries
			MapUtil.purgeImageCache();
			
			// The overlay layer is painted only while a slide is in its time window; otherwise
			// paintLayer returns early for it.
			if(Lightpilot.overlayScreen != null)
			{
				paintLayer(getGraphics(), prevRenderState, Lightpilot.overlayScreen, true);
			}
			
			paintLayer(getGraphics(), prevRenderState, Lightpilot.mainScreen, false);
			
			// Once no slide is running, the transition is cleared so later frames draw without a
			// horizontal offset.
			if(animating == false)
			{
				Lightpilot.transitionDirection = -1;
			}
			
			repaint();
			serviceRepaints();
			// flushGraphics copies the GameCanvas off-screen buffer, filled through getGraphics(),
			// to the display.
			flushGraphics();
			
			synchronized(repaintLock)
			{
				// Goes back to idle only if no request came in while painting; otherwise the next
				// loop pass skips the wait and paints the new mode.
				if(renderState == 1)
				{
					renderState = 0;
				}
			}
			
			// Releases a caller blocked in requestRepaintMode with wait set.
			synchronized(paintLock)
			{
				paintLock.notify();
			}
		}
	}
	

	/**
	 * Paints one screen layer. Mode 2 paints background, content, status bar, buttons, dialog and
	 * soft keys. Mode 3 paints the dialog and its soft key footer. Mode 4 paints the buttons and
	 * dialog without a shade. Errors are logged, and an OutOfMemoryError also shows error 2000.
	 */
	private void paintLayer(Graphics g, int prevRenderState, BaseScreen screen, boolean isOverlay)
	{
		int sx, sy;
		boolean sideBar;
		Rect statusBarTouchArea = null;
		float progress = -1;
		
		try
		{
			if(Lightpilot.instance == null)
			{
				return;
			}
			
			sideBar = screen.layout == 4 && Settings.pureTouch;
			int headerHeight = screen.headerHeight;
			int height = getHeight();
			int height2 = height - bottomBarHeight;
			int width = getWidth();
			
			long now = System.currentTimeMillis();
			
			// Idle (0) and working (1) snapshots come from timeout or repeat passes and are
			// treated as a full repaint.
			if(prevRenderState == 0 || prevRenderState == 1)
			{
				prevRenderState = 2;
			}
			
			sx = 0;
			sy = 0;
			
			// Progress grows linearly over the window: 50 ms into a 200 ms slide gives 0.25.
			// Outside the window it stays -1.
			if(now < animEnd && now >= animStart)
			{
				progress = ((float)(now - animStart)) / (float)(animEnd - animStart);

				animating = true;
			}
			else
			{
				animating = false;
			}

			if(Lightpilot.transitionDirection != -1 && now >= animStart && now < animEnd)
			{
				// Direction values above 4 are folded into 1..4, for example 7 becomes 3. Only 1
				// and 3 move the layers; other values keep sx at 0.
				while(Lightpilot.transitionDirection > 4)
				{
					Lightpilot.transitionDirection -= 4;
				}

				switch(Lightpilot.transitionDirection)
				{
				case 1: // new screen enters from the right
					// With width 240 and progress 0.25, the main layer is drawn at x=180 and the
					// overlay at x=-60. Both slide left by the same amount, so the overlay leaves
					// as the main screen enters.
					sx = (int)(width * (1 - progress));
					if(isOverlay)
					{
						sx -= width;
					}
					break;
				case 3: // new screen enters from the left
					// With width 240 and progress 0.25, the main layer is drawn at x=-180 and the
					// overlay at x=60, so both move right together.
					sx = ((int)(width * progress)) - width;
					if(isOverlay)
					{
						sx += width;
					}
					break;
				}
			}
			else
			{
				if(isOverlay)
				{  // No animation running and only overlay should be painted, so exit
					return;
				}
			}
			
			// The screen is sized to the area above the bottom bar before every frame, in case the
			// canvas size changed.
			screen.setSize(width, height2);
			
			if(prevRenderState == 2)
			{
				// Fill bottom bar
				if(bottomBarHeight > 0)
				{
					g.setColor(Colors.palette[245]);
					g.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
				}
				
				// Only the screen body is shifted by the slide offset. The translation is undone
				// before the status bar and soft keys, so those stay in place.
				g.translate(sx, sy);
				
				screen.paint(g);
				screen.paintContent(g);
				
				// Render image outline
				if(headerHeight > 26 && screen.layout != 4)
				{	
					screen.paintOutline(g, Colors.palette[224], Colors.palette[225], Colors.palette[226], null);
				}
				
				g.translate(-sx, -sy);
				
				if(screen.layout != 4)
				{
					paintStatusBar(g, headerHeight, screen, sideBar);
					
					if(Lightpilot.statusBar != null && headerHeight > 0)
					{
						statusBarTouchArea = Lightpilot.statusBar.painter.paint(g, sideBar, screen.getStatusData(), BaseScreen.topOffset,
								Lightpilot.positionInfo.status, Lightpilot.positionInfo.quality,
								Settings.alarmTime != Long.MAX_VALUE, true);
					}
				}
				// Set to null when no status bar was painted, so no stale touch area is kept.
				touchArea = statusBarTouchArea;
			}
			
			// A mode 4 frame redraws the buttons over the previous frame without a shade; a full
			// repaint shades the content first.
			if(prevRenderState == 2 || prevRenderState == 4)
			{
				// Paint buttons in overlay
				Widget buttons = screen.buttons;
				if(buttons != null)
				{
					if(prevRenderState == 2)
					{
						paintShade(g);
					}
					
					buttons.paint(g, buttons.posX, buttons.posY);
				}
			}
			
			paintOverlay(g);
			
			// The shade behind a dialog is drawn only on a full repaint and never for a ZoomScreen
			// dialog.
			paintDialog(g, isOverlay, progress, prevRenderState == 2 && Lightpilot.dialog != null && Lightpilot.dialog instanceof ZoomScreen == false);

			if(prevRenderState == 2)
			{
				paintSoftKeys(g, screen, height2, width);
			}
			else if(prevRenderState == 3)
			{
				// In dialog-only frames the soft key fade and footer are redrawn, clipped to the
				// dialog bounds, so the rest of the screen is left untouched.
				if(Lightpilot.dialog != null && screen.softKeyHeight > 0)
				{
					WidgetScreen dialog = Lightpilot.dialog;
					
					int softY = screen.height - screen.softKeyHeight;
					g.setClip(dialog.left, dialog.top, dialog.width, dialog.height);
					MapUtil.drawTiled(g, "/softKeyFading.png", 0, softY + 1, width, 36);			
					screen.paintFooter(g);
				}
			}
			
			onFrameEnd();
		}
		catch(OutOfMemoryError t)
		{
			Lightpilot.logError("paint", t, true);
			Lightpilot.showError(2000, null);
		}
		catch(Throwable t)
		{
			Lightpilot.logError("paint", t, true);
		}
		
		// Set even when painting failed, so lastPaintTime records the end of the last attempt.
		lastPaintTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Draws nothing when the screen has no header. In full screen mode the logo starts at the
	 * indent from MapUtil.getStatusBarIndent().
	 */
	private void paintStatusBar(Graphics g, int headerHeight, BaseScreen screen, boolean sideBar)
	{
		if(headerHeight > 0)
		{
			MapUtil.drawTiled(g, "/statusBarBg.png", 0, BaseScreen.topOffset, getWidth(), 0);
			
			int sx = 0;
			if(fullScreen)
			{
				sx += MapUtil.getStatusBarIndent();
			}
			
			// The logo is left out in side bar layout
			if(sideBar == false)
			{
				Image img = MapUtil.getImage("/statusBarLogo.png");
				g.drawImage(img, sx, BaseScreen.topOffset, 0);
			}
		}
	}
	

	/**
	 * Labels come from the open dialog, or else from the main screen. The keys are drawn as a
	 * bottom bar when softKeyHeight > 0, or as a rotated side bar when sideBarSize > 0. Touch
	 * areas for keys that are not drawn end up null.
	 */
	private void paintSoftKeys(Graphics g, BaseScreen screen, int height2, int width)
	{
		WidgetScreen target = Lightpilot.dialog != null ? Lightpilot.dialog : (WidgetScreen)Lightpilot.mainScreen;
		
		TextRenderer font = WidgetScreen.font;
		
		String labelBack = StringTable.strings[163];
		
		int margin = 4;
		
		int actionMode = target.actionMode;
		String leftOption = target.leftLabel;
		String centerOption = target.centerLabel;
		String rightOption = target.rightLabel;
		
		Rect tmpLeftKeyArea = null;
		Rect tmpRightKeyArea = null;
		Rect tmpCenterKeyArea = null;
		boolean zoomSwap = false;
		
		// A target that disallows back also loses its center select/menu icon.
		if(target.allowsBack() == false)
		{
			actionMode = 0;
		}
		
		// Later rules win. An options menu replaces the right label; screen buttons then replace
		// all three, hiding the left key and putting the back label in the center.
		if(target.getOptions() != null)
		{
			rightOption = StringTable.strings[151];
		}
		
		if(target.buttons != null)
		{
			rightOption = StringTable.strings[139];
			leftOption = null;
			centerOption = labelBack;
		}
		
		// Only the first match is dropped: left is checked before right, and a back label in the
		// center is kept.
		if(target.allowsBack() == false)
		{ // Drop the back label
			if(labelBack.equals(leftOption))
			{
				leftOption = null;
			}
			else if(labelBack.equals(rightOption))
			{
				rightOption = null;
			}
		}
			
		if(screen.softKeyHeight > 0)
		{
			int h = screen.softKeyHeight;
			int softY = screen.height - h;
			int rightWidth = 0;
			
			MapUtil.fillGradient(g, 0, softY, width, h, 243, 244, 245);
			
			// With h=30 and lineHeight=16 this gives screen.height-21: vertically centered in the
			// bar, plus a 2 px downward offset.
			int keyTextYpos = screen.height + (4 - h - font.lineHeight) / 2;

			if(leftOption != null)
			{
				if(WidgetScreen.focusedKey == 1)
				{						
					font.drawTextAligned(g, leftOption, false, margin, keyTextYpos, 248, 247);
				}
				else
				{
					g.setColor(Colors.palette[246]);
					font.drawText(g, leftOption, margin, keyTextYpos);
				}
				// Touch areas split the full width into thirds whatever the label widths are: with
				// width 240, left is 0-80, center 80-160 and right 160-240.
				tmpLeftKeyArea = new Rect(0, softY, width / 3, h);
			}
			if(rightOption != null)
			{	
				rightWidth = font.measureWidth(rightOption);
				int left = screen.width - margin - rightWidth;

				if(WidgetScreen.focusedKey == 2)
				{
					font.drawTextAligned(g, rightOption, false, left, keyTextYpos, 248, 247);
				}
				else
				{
					g.setColor(Colors.palette[246]);
					font.drawText(g, rightOption, left, keyTextYpos);
				}
				
				tmpRightKeyArea = new Rect(width - width / 3, softY, width / 3, h);
			}

			if(centerOption != null)
			{
				int labelWidth = font.measureWidth(centerOption);
				// The center label is centered unless it would overlap the right label. With width
				// 240, label 60 and right label 50, min(90,118) gives 90; with right label 100,
				// min(90,68) moves it left to 68.
				int max = Math.min((screen.width - labelWidth) / 2, screen.width - margin * 3 - rightWidth - labelWidth);
				
				if(WidgetScreen.focusedKey == 3)
				{
					font.drawTextAligned(g, centerOption, false, max, keyTextYpos, 248, 247);
				}
				else
				{
					g.setColor(Colors.palette[246]);
					font.drawText(g, centerOption, max, keyTextYpos);
				}
				
				tmpCenterKeyArea = new Rect(width / 3, softY, width / 3, h);
			}
			else if(actionMode != 0 && h > 0)
			{				
				// The select/menu icon replaces a center label only when there is none and the
				// action mode is not 0; mode 1 shows the menu icon.
				String menuSymbol = "/menuIcon_select.png";				
				if(actionMode == 1)
				{
					menuSymbol = "/menuIcon_menu.png";
				}
				
				Image icon = MapUtil.getImage(menuSymbol);
				
				int iconY = screen.height - screen.softKeyHeight / 2 - (screen.iconHeight() / 2);
				g.drawImage(icon, screen.width / 2, iconY, Graphics.HCENTER | Graphics.VCENTER);
				
				tmpCenterKeyArea = new Rect(width / 3, softY, width / 3, h);				
			}
			
			target.paintSoftKeyDecorations(g);
			
			MapUtil.drawTiled(g, "/softKeyFading.png", 0, softY + 1, width, 36);
		}
		else if(screen.sideBarSize > 0)
		{ // Option buttons are displayed to the side of the map
			
			// Off screen buffer for the soft key area, painted horizontally and rotated onto the screen
			final int sideBarHeight = screen.sideBarSize;
			// The buffer is height2 wide and sideBarSize tall and is reallocated only when either
			// size changes. The old reference is dropped before the new image is allocated.
			if(softKeyBuffer == null || softKeyBuffer.getWidth() != height2 || softKeyBuffer.getHeight() != sideBarHeight)
			{
				softKeyBuffer = null;
				softKeyBuffer = Image.createImage(height2, sideBarHeight);
			}
	
			Graphics bufferg = softKeyBuffer.getGraphics();
			
			MapUtil.fillGradient(bufferg, 0, 0, height2, sideBarHeight, 243, 244, 245);
			
			int frame = WidgetScreen.focusedKey;
			// Labels are laid out along the buffer's long axis, with text offsets working the same
			// way as in the bottom bar.
			int textOffset = (sideBarHeight + margin - font.lineHeight) / 2;
			int rightWidth = 0;
			
			if(leftOption != null)
			{
				if(frame == 1)
				{
					font.drawTextAligned(bufferg, leftOption, false, margin, textOffset, 248, 247);
				}
				else
				{
					bufferg.setColor(Colors.palette[246]);
					font.drawText(bufferg, leftOption, margin, textOffset);
				}

				// Because of the 270 degree rotation the buffer's left end lands at the bottom.
				// The left key therefore gets the bottom third of the side bar, the right key the
				// top third and the center the middle.
				tmpLeftKeyArea = new Rect(width - sideBarHeight, height2 - height2 / 3, sideBarHeight, height2 / 3);
			}
			if(rightOption != null)
			{
				rightWidth = font.measureWidth(rightOption);
				int left = height2 - margin - rightWidth;
				
				if(frame == 2)
				{
					font.drawTextAligned(bufferg, rightOption, false, left, textOffset, 248, 247);
				}
				else
				{
					bufferg.setColor(Colors.palette[246]);
					font.drawText(bufferg, rightOption, left, textOffset);
				}
				
				tmpRightKeyArea = new Rect(width - sideBarHeight, 0, sideBarHeight, height2 / 3);
			}

			if(centerOption != null)
			{
				int labelWidth = font.measureWidth(centerOption);
				int max = Math.min((height2 - labelWidth) / 2, height2 - margin * 3 - rightWidth - labelWidth);
				
				if(frame == 3)
				{
					font.drawTextAligned(bufferg, centerOption, false, max, textOffset, 248, 247);
				}
				else
				{
					bufferg.setColor(Colors.palette[246]);
					font.drawText(bufferg, centerOption, max, textOffset);						
				}
				
				tmpCenterKeyArea = new Rect(width - sideBarHeight, height2 / 3, sideBarHeight, height2 / 3);
			}
			
			// Rotates the horizontal buffer into a vertical strip at the right edge, anchored at
			// its top-left corner.
			g.drawRegion(softKeyBuffer, 0, 0, height2, sideBarHeight, Sprite.TRANS_ROT270, screen.width - screen.sideBarSize, 0, 0);
			
			if(actionMode != 0 && centerOption == null)
			{ // Only paint "select" or "menu" button if no other center button is displayed
				String menuSymbol = "/menuIcon_select.png";
				
				if(actionMode == 1)
				{
					menuSymbol = "/menuIcon_menu.png";
				}
				
				Image icon = MapUtil.getImage(menuSymbol);
				// The icon is drawn straight onto the screen, not into the buffer, centered in the
				// side bar.
				g.drawImage(icon, width - screen.sideBarSize / 2, height2 / 2, Graphics.HCENTER | Graphics.VCENTER);
				
				tmpCenterKeyArea = new Rect(width - sideBarHeight, height2 / 3, sideBarHeight, height2 / 3);
			}
			
			target.paintSoftKeyDecorations(g);
		}
		
		if(zoomSwap)
		{
			rightKeyArea = tmpLeftKeyArea;
			leftKeyArea = tmpRightKeyArea;
		}
		else
		{
			rightKeyArea = tmpRightKeyArea;
			leftKeyArea = tmpLeftKeyArea;
		}
		
		centerKeyArea = tmpCenterKeyArea;
	}
	
	
	public void paintOverlay(Graphics g)
	{

	}
	
	
	/**
	 * The dialog is painted only in the main-layer pass. It gets the slide progress, which is -1
	 * when no slide is running.
	 */
	private void paintDialog(Graphics g, boolean isOverlay, float progress, boolean shade)
	{
		DialogScreen dialog = Lightpilot.dialog;
		if(dialog != null && isOverlay == false)
		{
			dialog.setAnimationProgress(progress);
			
			if(shade)
			{
				paintShade(g);
			}
			
			dialog.paintContent(g);
			
			// Paint buttons in dialog
			Widget buttons = dialog.buttons;
			if(buttons != null)
			{
				buttons.paint(g, buttons.posX, buttons.posY);
			}
		}
	}
	
	
	/**
	 * Tiles the popup shade image over the screen below the status bar.
	 */
	private void paintShade(Graphics g)
	{
		// Starts 26 px below topOffset except in layout 4, then tiles to the bottom-right corner,
		// stepping both axes by the image width.
		Image image = MapUtil.getImage("/popupShade.png");
		int imageWidth = image.getWidth();
		int displayWidth = getWidth();
		int displayHeight = getHeight();
		
		int y = BaseScreen.topOffset + (Lightpilot.getLayout() == 4 ? 0 : 26);
		
		for(int x = 0; x < displayWidth; x += imageWidth)
		{
			for(int yy = y; yy < displayHeight; yy += imageWidth)
			{
				g.drawImage(image, x, yy, 0);
			}
		}
	}


	/**
	 * Three commands are matched by comparing their label text with string table entries. Any
	 * other command is cast to MenuCommand and its actionId is routed through handleEvent; a
	 * failed cast is caught and logged. An OutOfMemoryError shows error 2000.
	 */
	public void commandAction(Command c, Displayable d)
	{
		Lightpilot.onUserActivity();

		try
		{
			String label = c.getLabel();

			if(label.equals(StringTable.strings[29]))
			{				
				Lightpilot.gotoScreen(5, false);
			}
			else if(label.equals(StringTable.strings[188]))
			{
				Settings.toggleRunning();
				
				requestRepaint(false, false);
			}
			else if(label.equals(StringTable.strings[56]))
			{
				HomeScreen screen = (HomeScreen)Lightpilot.getScreen(0);
				short id = 24;
				String title = StringTable.strings[179];
				int options = 20;
				String subTitle = StringTable.strings[164];
				String text = "";
				Lightpilot.showChoiceBox(screen, id, title, ChoiceBox.TYPE_LIST, options, subTitle, null, text);
			}
			else
			{
				int id = ((MenuCommand)c).actionId;

				handleEvent((short)id, null);
			}
		}
		catch(OutOfMemoryError t)
		{
			Lightpilot.showError(2000, null);
		}
		catch(Throwable t)
		{
			Lightpilot.logError("commandAction", t);
		}
	}
	

	/**
	 * Key codes -6, -7, -8 and -11 are mapped to fixed application codes (-6 and -7 to the values
	 * named leftSoftKey and rightSoftKey). Other negative codes become game actions; non-negative
	 * codes are returned unchanged.
	 */
	private int mapKeyCode(int keyCode)
	{
		Lightpilot.getLayout();
		
		int leftSoftKey = 268435203;
		int rightSoftKey = 268435204;
		boolean noPopup = !(Lightpilot.dialog != null && (Lightpilot.dialog instanceof ZoomScreen) == false
				&& (Lightpilot.dialog instanceof MenuDialog) == false);
		
		switch(keyCode)
		{
		case -11:
			return 268435205;
		case -8:
			return 268435206;
		case -7:
			return rightSoftKey;
		case -6:
			return leftSoftKey;
		default:
			// Other negative key codes are device specific, so use the game action
			return keyCode < 0 ? getGameAction(keyCode) : keyCode;
		}
	}
	
	
	public void keyPressed(int keyCode)
	{
		try
		{
			Widget focus = Lightpilot.dialog != null ? Lightpilot.dialog.getFocusedWidget() : Lightpilot.mainScreen.getFocusedWidget();
			
			Lightpilot.onUserActivity();
			
			int event = mapKeyCode(keyCode);
			boolean isSoftKey = event == 35 || event == 268435209 || event == 268435208;

			// Event 42 opens ServiceListForm only in certain cases. The layout must not be 14 or
			// 19, the focus must not be an expanded ChoiceBox, and there must be no main screen
			// buttons and no dialog. In that case the press is not recorded.
			boolean toggleBirdsEyeView = event == 42;
			boolean checkMenuList = false;
			
			if(toggleBirdsEyeView)
			{
				int layout = Lightpilot.getLayout();
				
				if(layout != 14 && layout != 19
					&& (focus == null || (focus instanceof ChoiceBox) == false || ((ChoiceBox)focus).isCollapsed())
					&& (checkMenuList == false || focus == null || (focus instanceof MenuList) == false 
							|| ((MenuList)focus).inputMode == false)
					&& Lightpilot.mainScreen.buttons == null && Lightpilot.dialog == null)
				{
					ServiceListForm.open();
					return;
				}
			}
			
			Lightpilot.keyPressTime = System.currentTimeMillis();
			
			Lightpilot lock = Lightpilot.instance;
			// The press is handed to whatever waits on the Lightpilot instance monitor: the repeat
			// counter is reset, the key is stored and the waiter is notified. Yielding gives it a
			// chance to run.
			synchronized(lock)
			{
				Lightpilot.keyRepeats = 0;
				Lightpilot.pressedKey = event;

				lock.notify();
				Thread.yield();
			}
		}
		catch(Throwable t)
		{
			Lightpilot.logError("keyPressed", t);
		}
	}
	
	
	public void keyReleased(int keyCode)
	{
		try
		{
			Lightpilot lock = Lightpilot.instance;
			int event = -1;
			int mapped = mapKeyCode(keyCode);

			boolean keyOpOk = false;
			synchronized(lock)
			{
				// A release counts only if it matches the key recorded as pressed. onKey is called
				// only when handledKey differs from that key; handledKey is then set to it. The
				// pressed key and its timestamp are cleared in both cases.
				if(Lightpilot.pressedKey == mapped)
				{
					if(Lightpilot.handledKey != Lightpilot.pressedKey)
					{
						event = mapped;
						Lightpilot.handledKey = mapped;
					}
					
					Lightpilot.pressedKey = -1;
					Lightpilot.keyPressTime = 0;
					keyOpOk = true;
				}
			}
			
			// Dispatch happens outside the monitor, so key handlers run without holding the
			// Lightpilot instance lock.
			if(event != -1)
			{ 
				WidgetScreen target = Lightpilot.mainScreen;
				WidgetScreen dialog = Lightpilot.dialog;
				if(dialog != null)
				{
					dialog.onKey(event, false);
				}
				else
				{
					target.onKey(event, false);
				}
			}
			
			// onKeyReleased runs for every matched release, even when onKey was skipped because
			// the key was already handled.
			if(keyOpOk)
			{
				WidgetScreen target = Lightpilot.mainScreen;
				WidgetScreen dialog = Lightpilot.dialog;
				if(dialog != null)
				{
					dialog.onKeyReleased(mapped);
				}
				else
				{
					target.onKeyReleased(mapped);
				}
			}
		}
		catch(Throwable t)
		{
			Lightpilot.logError("keyReleased", t);
		}
	}
	
	
	/**
	 * Forwards an action to the open dialog, or to the main screen if no dialog is open.
	 */
	public void handleEvent(short keyCode, Object data)
	{
		BaseScreen target = Lightpilot.mainScreen;

		if(keyCode == 37)
		{
			Lightpilot.getScreen(0).handleEvent((short)37, null);
		}
		else if(Lightpilot.dialog != null)
		{
			Lightpilot.dialog.handleEvent(keyCode, null);
		}
		else
		{
			target.handleEvent(keyCode, null);
		}
	}


	public void showNotify()
	{
		super.showNotify();
	}

	
	private void onFrameEnd()
	{
		
	}
	
	
	public void onResult(ServerRequest task, int completionCode, Object result)
	{
		
	}

	
	public void showMessage(ServerRequest task, int type, int errorCode, Object result)
	{	
		
	}
}
