package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.ImageSpec;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.TextInputWidget;
import se.pridatra.lp.widget.Widget;

/**
 * Canvas that paints the current screen and popup, keeps the menu commands in step with them, and
 * passes key events to the key thread through Lightpilot.instance.
 */
public class GameCanvas extends Canvas implements CommandListener, Listener {

	private ActionCommand backCommand = null;
	
	private ActionCommand settingsCommand = null;
	
	private ActionCommand gpsCommand = null;
	
	private ActionCommand callCommand = null;
	
	private boolean backShown = false;
	
	private Vector commands = new Vector();
	
	private Object commandLock = new Object();
	
	public boolean fullScreen = false;
	
	private String backgroundKey = null;
	
	private Image barImage = null;
	
	private Image barTile = null;
	
	private int repaintState = 0;
	
	public static long lastPaintTime = 0;
	
	
	public GameCanvas(boolean fullScreen){
		
		this.fullScreen = fullScreen;
		
		settingsCommand = ActionCommand.create("Inställningar", (short)31, 8); 
		 
		gpsCommand = ActionCommand.create("GPS-information", (short)30, 8);
		  
		callCommand = ActionCommand.create("Ring samtal", (short)93, 11);
		
		// The back command is never kept in the commands vector; updateCommands adds or removes it
		// on its own, driven by backShown.
		backCommand = ActionCommand.create("Backa", (short)0, 1, true, Command.BACK);
		
		this.setCommandListener(this);
		
		if (fullScreen){
			this.setFullScreenMode(true); 
		}
	}
	
	/** 
	 * Called by Java ME when the canvas size has changed.
	 */
	public void sizeChanged(int w, int h) {
		// Work is done only when the size really changes. Errors are logged rather than passed
		// back to the platform.
		try {
			 
			Page screen = Lightpilot.currentView;
			if (screen != null) {
				if (screen.height != h || screen.width != w) {
					screen.width = w;
					screen.height = h;
					screen.layout();
					ListScreen popup = Lightpilot.currentDialog;
					// A popup larger than the new size is closed, unless it is a ConnectingScreen or
					// layoutMode is 0 or 18.
					if (popup != null && !(popup instanceof ConnectingScreen)) {
						if (screen.mode != 0 &&
							screen.mode != 18 &&
							(popup.width > w || popup.height > h)) {
							Lightpilot.clearDialog();
						}
					}
					screen.updateDisplay(false);
				}
			}
		} catch (Throwable e) { 
			 
			Lightpilot.logError("sizeChanged", e);
		}
	}
	
	/** 
	 * Requests a repaint. With all set and no repaint pending, only the
	 * popup is redrawn; otherwise the whole screen is.
	 */
	public void requestRepaint(boolean all) {
		// State 1 means a full repaint and 2 a popup-only one. A pending state is never changed to
		// 2, so an earlier full request is not lost.
		if (all)
			if (repaintState == 0) repaintState = 2;
			else;
		else
			repaintState = 1;
		repaint();
	}

	/** 
	 * Requests a repaint provided that the current repaint state is idle.
	 */
	public void requestRepaintIfIdle() {
		if (repaintState == 0) {
			repaintState = 1;
			repaint();
		}
	}

	/** 
	 * Returns whether the screen is taller than it is wide.
	 */
	public static boolean isPortrait() {
		// Equal width and height counts as not portrait.
		ListScreen screen = Lightpilot.currentView;
		return screen.height > screen.width;
	}


	/** 
	 * Returns whether the screen is wider than 2:1.
	 */
	public static boolean isWideScreen() {
		ListScreen screen = Lightpilot.currentView;
		// Strictly more than twice as wide: 480x240 is not wide, 481x240 is.
		return screen.width > screen.height * 2;
	}
	
	/** 
	 * Called by Java ME to repaint the screen.
	 */
	public void paint(Graphics gc) {
		try {
			
			Page screen = Lightpilot.currentView;
			// Only layoutMode 5 in night mode drops the background. The logo is then skipped and
			// the GPS overlay is told so.
			boolean background = (screen.mode != 5 || !Settings.nightMode);
			int h = this.getHeight();
			int w = this.getWidth();
			// The size is also checked here, so layout matches getWidth/getHeight even if
			// sizeChanged has not run.
			if (screen.width != w || screen.height != h) {
				screen.width = w;
				screen.height = h;
				screen.layout();
			}
			
			
			// State 2 skips all of this and redraws only the popup.
			if (repaintState != 2) {
				
				if (screen.visible) {
					// Need to draw full background:
					String name = ImageSpec.pickBackground(screen.width, screen.height);
					// The backdrop is reloaded only when its name changes. The old one is released
					// first, and the tile is cleared so it is rebuilt from the new image.
					if (barImage == null || !name.equals(backgroundKey)) {
						if (backgroundKey != null) NavigationUtils.evictImage(backgroundKey);
						backgroundKey = name;
						barImage = NavigationUtils.loadImage(backgroundKey);
						barTile = null;
					}
					gc.setColor(Skin.palette[2]);
					// The fill runs from under the 26 px bar to one row into the bottom image. For
					// example, with height 320 and image height 40 the height is 255, covering y
					// 26..280, while the image starts at 280.
					gc.fillRect(0, 26, screen.width, screen.height - 26 + 1 - barImage.getHeight());
					
					int barWidth = barImage.getWidth();
					// A tile is built only when the backdrop is narrower than the screen.
					if (barTile == null && barWidth < screen.width) barTile = NavigationUtils.cropImage(barImage, 1, 0, 20, barImage.getHeight(), 2);
					gc.drawImage(barImage, screen.width, screen.height, Graphics.BOTTOM | Graphics.RIGHT);
					// Fill the space left of the image with tiles:
					if (barTile != null) {
						// Tiles are right-anchored from one pixel inside the image's left edge,
						// stepping 20 px left. For example, width 240 and image 200 give tileX 41,
						// 21, 1.
						for (int tileX = (screen.width - barImage.getWidth() + 1); tileX >= 0; tileX -= 20) {
							gc.drawImage(barTile, tileX, screen.height, Graphics.BOTTOM | Graphics.RIGHT);
						}
					}
				}
				
				
				// Allow screen to paint additional element below status bar:
				if (screen.drawFirst) screen.paint(gc);
				
				// Draw status bar:
				int barColor = Skin.palette[124];
				int barEnd = Skin.palette[128];
				int barWidth = 0;
				if (this.fullScreen) {
				}
				 
				gc.setColor(barColor);
				gc.fillRect(0, 0, screen.width, 26);
				
				if (background) {
					if(barWidth > 0 ){
						gc.setColor(Skin.palette[125]);
						gc.fillRect(0, 0, barWidth, 26);
					}
					gc.drawImage(NavigationUtils.loadImage("/barLogo.png"), barWidth, 0, 0); 
				}
				 
				// The dividing line is drawn only when the two palette colors differ.
				if (barColor != barEnd) {
					gc.setColor(barEnd);
					gc.drawLine(0, 26 - 1, screen.width, 26 - 1);
				}
				
				// Allow screen to paint addition element:
				if (!screen.drawFirst) screen.paint(gc);
				
				// Draw insertion mark:
				int markY = screen.selectedIndex;
				// focusIndex is used as a y coordinate; -1 draws no mark.
				if (markY != -1) {
					gc.setColor(Skin.palette[29]);
					gc.drawLine(0, markY, screen.width, markY);
				}
				
				if(Lightpilot.locator != null) {
					Lightpilot.locator.position.drawStatus(gc, !background, screen.width, Lightpilot.navigation.speedCameraAhead, Lightpilot.navigation.speedWarning, Settings.reportIntervalMs != Long.MAX_VALUE);
				}
				
				// Full-screen buttons:
				if (fullScreen && Lightpilot.currentDialog == null) {
					int barY = screen.height;
					if (screen.mode == 5) barY = GuidanceScreen.separatorY;
					if (isPortrait()) {
						gc.drawImage(NavigationUtils.loadImage("/corner_ll_menu.png"), 0, barY, Graphics.BOTTOM | Graphics.LEFT);
						gc.drawImage(NavigationUtils.loadImage("/corner_lr_cross.png"), screen.width, barY, Graphics.BOTTOM | Graphics.RIGHT);
					} else {
						gc.drawImage(NavigationUtils.loadImage("/corner_lr_menu.png"), screen.width, barY, Graphics.BOTTOM | Graphics.RIGHT);
						gc.drawImage(NavigationUtils.loadImage("/corner_ur_cross.png"), screen.width, 26, Graphics.TOP | Graphics.RIGHT);
					}
				}
				
				Widget overlay = screen.overlay;
				if (overlay != null) overlay.paint(gc, overlay.posX, overlay.posY);
			}
			
			// Draw popup, if any:
			DialogScreen popup = Lightpilot.currentDialog;
			if (popup != null) {
				// The popup is centred again on every paint, so it follows size changes. For
				// example, width 240 and popup width 200 give x 20.
				popup.setPosition((Lightpilot.currentView.width - popup.width) / 2, (this.getHeight() - popup.height) / 2);
				popup.paint(gc);
				Widget overlay = popup.overlay;
				if (overlay != null) overlay.paint(gc, overlay.posX, overlay.posY);
			}
		} catch (OutOfMemoryError e){
			Lightpilot.dispatchCommand(2000, null);
		}
		catch (Throwable e) {
			Lightpilot.logError("paint", e);
		}
		// This always runs, because every Throwable is caught above, so a failed paint still
		// returns the state to idle.
		repaintState = 0;
		lastPaintTime = System.currentTimeMillis();
	}
	
	/**
	 * The bar height is taken from the corner button image.
	 */
	public static int getBarHeight(){
		return NavigationUtils.loadImage("/corner_lr_menu.png").getHeight();
	}
	 
	
	/**
	 * Requests an update of menu commands.
	 */
	public void requestCommandUpdate() {
		// Cancelling and rescheduling timer 56 means a burst of requests within 200 ms results in
		// one update. Without a scheduler the update runs at once.
		if (Lightpilot.controller != null) {
			Lightpilot.controller.cancel(this, (short)56);
			Lightpilot.controller.schedule(200L, (short)56, this);
		} else {
			updateCommands();
		}
	}
	
	private void updateCommands() {
		// The lock keeps the remove-all and re-add steps from interleaving between threads.
		synchronized (commandLock) {
			Page screen = Lightpilot.currentView;
			// Remove all current commands:
			for (int count = commands.size() - 1; count >= 0; --count) {
				Command command = (Command)commands.elementAt(count);
				this.removeCommand(command);
			}
			commands.removeAllElements();
			// Add new commands:
			boolean back = false;
			// In full-screen mode nothing is added and back becomes false, so every command, the
			// back command included, is removed.
			if (!(screen != null && screen.midlet.fullScreen)) {
				ListScreen popup = Lightpilot.currentDialog;
				// A popup's commands replace the screen's; the two sets are never merged.
				if (popup != null) {
					back = popup.closable;
					if (popup.menuItems != null) 
						for (int count = 0; count < popup.menuItems.length; ++count) {
							ActionCommand command = popup.menuItems[count];
							if (command != null && command.enabled) {
								commands.addElement(command);
							}
						}
				} else if (screen != null) {
					
					int layoutMode = screen.mode;
					
					if(layoutMode == 0){
						commands.addElement(settingsCommand);
					}
					
					if(layoutMode != 6 &&
						layoutMode != 18 &&
						layoutMode != 19 &&
						layoutMode != 27 &&
						layoutMode != 2 &&
						layoutMode != 15 &&
						layoutMode != 26){
						commands.addElement(gpsCommand);
					}
					ActionCommand[] cmds = screen.menuItems;

					if (cmds != null) 
						for (int count = 0; count < cmds.length; ++count) {
							ActionCommand cmd = cmds[count];
							if (cmd != null && cmd.enabled) {
								commands.addElement(cmd);
							}
						}
					back = screen.closable;
				}
			}
			// Back is touched only when its wanted state changes, so it keeps its place instead of
			// being re-added each time. With no back command, backShown stays unchanged.
			if (back != backShown) {
				if (backCommand != null) {
					if (backShown) this.removeCommand(backCommand);
					else this.addCommand(backCommand);
					backShown = back;
				}
			}
			// Re-attach new commands:
			for (int count = 0; count < commands.size(); ++count) {
				Command command = (Command)commands.elementAt(count);
				this.addCommand(command);
			}
		}
	}
	
	/** 
	 * Called by Java ME when the user has selected a menu item.
	 */
	public void commandAction(Command command, Displayable d) {
		Lightpilot.recordActivity();
		try {
			String label = command.getLabel();
			
			// Dispatch is by label text, so these strings must match the labels given in the
			// constructor. Any other command is cast to ActionCommand.
			if(label.equals("GPS-information")){
				Lightpilot.navigateTo(6, false);
			}else if (label.equals("Byt nattläge")){
				Skin.toggleNightMode();
				this.requestRepaint(false);
			}else if(label.equals("Inställningar")){
				Lightpilot.navigateTo(13, false);
			}else if(label.equals("Ring samtal")){
				Lightpilot.showTextInput((MainMenu)Lightpilot.getView(0), (short)24,
						"Ange tfn-nummer", 
						SelectBox.PHONE_NUMBER,
						20,
						"Ring",
						null,
						"");
			}
			else {
				// Check if it's a generic action:
				onCode(((ActionCommand)command).actionCode);
			}
		} catch (OutOfMemoryError e){
			Lightpilot.dispatchCommand(2000, null);
		}
		catch (Throwable e) {
			Lightpilot.logError("commandAction", e);
		}
	}
	
	/** 
	 * Maps the soft keys, backspace and end keys to internal codes. Other
	 * negative keycodes are turned into game actions; the rest are returned
	 * unchanged.
	 */
	private int mapKey(int keyCode) {
		
		int screen = Lightpilot.getViewType();
		
		int MAPPED_KEY_SOFTLEFT = 268435203;
		int MAPPED_KEY_SOFTRIGHT = 268435204;
		
		boolean editMode = (Lightpilot.currentDialog == null || Lightpilot.currentDialog instanceof ListScreen);
		editMode = editMode || Lightpilot.currentDialog instanceof InputPopup;
		// Positive codes pass through unchanged, so KEY_STAR and KEY_POUND comparisons still work
		// on the result.
		switch (keyCode) {
			case -11:
				return 268435205;
			case -8:
				return 268435206;
			case -7:
				return MAPPED_KEY_SOFTRIGHT;
			case -6:
				return MAPPED_KEY_SOFTLEFT;
		}
		if (keyCode < 0) keyCode = this.getGameAction(keyCode);
		return keyCode;
	}
	
	/** 
	 * Called by Java ME when the user has pressed a key.
	 */
	public void keyPressed(int keyCode) {
		try {
			Page screen = Lightpilot.currentView;
			Widget widget = (Lightpilot.currentDialog != null ? Lightpilot.currentDialog.getFocusedItem() : screen.getFocusedItem());
			Lightpilot.recordActivity();
			int code = mapKey(keyCode);
			boolean pound = (code == KEY_POUND);
			boolean asterisk = (code == KEY_STAR);
			boolean inPopup = false;
			
			// Star starts navigation only outside screens 18 and 23, with no overlay and no popup,
			// and not while a closed SelectBox has focus. It then returns without queuing the
			// key.
			if (asterisk) {
				int screenId = Lightpilot.getViewType();
				if ((screenId != 18 && screenId != 23
						&& (widget == null || !(widget instanceof TextInputWidget) || ((TextInputWidget)widget).isMulti())
						&& (!inPopup || widget == null || !(widget instanceof ListBox) || !((ListBox)widget).typeAhead))
					&& (Lightpilot.currentView.overlay == null) && (Lightpilot.currentDialog == null)) {
					ServicesScreen.openServices();
					return;
				}
			}
			
			Lightpilot.lastTick = System.currentTimeMillis();
			// The key is handed over as pendingKey. notify wakes one thread waiting on keyLock, so
			// this callback returns without handling the key itself.
			synchronized (Lightpilot.instance) {
				Lightpilot.keyRepeat = 0;
				Lightpilot.pendingKey = code;
				Lightpilot.instance.notify();
				Thread.yield();
			}
		} catch (Throwable e) {
			Lightpilot.logError("keyPressed", e);
		}
	}
	
	/** 
	 * Called by Java ME when the user has released a key.
	 */
	public void keyReleased(int keyCode) {
		try {
			boolean handleKey = false;
			
			// Signal listeners if necessary and screen:
			int code = -1;
			code = mapKey(keyCode);
			synchronized (Lightpilot.instance) {
				// A release counts only if its key is still pending. The screen is called after
				// the lock is released, so keyLock is not held during handling.
				if (Lightpilot.pendingKey == code) {
					if (Lightpilot.lastKey != Lightpilot.pendingKey) 
						Lightpilot.lastKey = code;
					Lightpilot.pendingKey = -1;
					Lightpilot.lastTick = 0;
					handleKey = true;
				}
			}
			if (handleKey) {
				Page screen = Lightpilot.currentView;
				ListScreen popup = Lightpilot.currentDialog;
				if (popup != null) {
					popup.handleKeyRelease(code);
				} else {
					screen.handleKeyRelease(code);
				}
			}
		} catch (Throwable e) {
			Lightpilot.logError("keyReleased", e);
		}
	}
	
	/** 
	 * Called as a generic reaction to some user action like selecting a
	 * menu, which is passed through to the current screen.
	 */
	public void onCode(short action) {
		// Handle special actions close to system:
		Page screen = Lightpilot.currentView;
		// Action 37 always goes to screen 0, even with a popup open. Action 56 rebuilds the
		// commands directly, without the 200 ms delay.
		if (action == 37) {
			Lightpilot.getView(0).onCode((short)37);
		} else if (action == 56) {
			this.updateCommands();
		} else {
			if (Lightpilot.currentDialog != null) Lightpilot.currentDialog.onCode(action);
			else screen.onCode(action);
		}
	}
	
	public void showNotify() {
		super.showNotify();
	}

	/**
	 * GPS events are ignored by the canvas.
	 */
	public void onData(int event, Object data) {
	}

	public void onEvent(int event, int error, Object data) {
	}
}
