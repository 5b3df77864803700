package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Widget;

/**
 * The main LCDUI canvas onto which the active screen is painted. This class
 * forwards key events to the main loop and handles command visibility (menus).
 */
public class MapCanvas extends Canvas implements CommandListener
{
	// defined commands
	private Command backCommand = null;
	private Command settingsCommand = null;
	private Command gpsCommand = null;
	private boolean backCommandAdded = false;

	/** Collection of visible command objects. */
	private Vector commands = new Vector();

	/** Reference to lock object to avoid thread race condition problems. */
	private Object lock = new Object();

	/** Set to true to run in full screen, else false. */
	public boolean fullScreen = false;

	/** Values of RepaintState variable. */
	public static final int REPAINT_IDLE = 0;
	public static final int REPAINT_PENDING = 1;
	public static final int REPAINT_BUSY = 2;

	private Image barImage = null;

	private Image scrollImage = null;

	/** State of repaint operations (see the values above). */
	private int repaintState = REPAINT_IDLE;

	/** Constructor, which creates the command objects. */
	public MapCanvas(boolean fullScreen)
	{
		this.fullScreen = fullScreen;

		// create special menu commands manually (item and back command types)
		settingsCommand = new Command("Inst\u00e4llningar", Command.ITEM, 5);
		gpsCommand = new Command("GPS-information", Command.ITEM, 5);
		backCommand = new Command("Backa", Command.BACK, 1);
		// dynamic commands are added in updateCommands()
		setCommandListener(this);

		if (fullScreen)
			setFullScreenMode(true);

		barImage = Skin.getImage(0);
	}

	/**
	 * Notifies the active screen about its new size and lays it out again.
	 */
	@Override
	public void sizeChanged(int w, int h)
	{
		Page screen = Lightpilot.activeScreen;
		screen.width = w;
		screen.height = h;
		screen.layout();
		screen.updateDisplay(false);
	}

	/**
	 * A busy request only moves an idle canvas to BUSY, so it never cancels a repaint that is
	 * already PENDING. Clearing busy always forces PENDING and repaints, even over BUSY.
	 */
	public void setBusy(boolean busy)
	{
		if (busy)
		{
			if (repaintState == REPAINT_IDLE)
				repaintState = REPAINT_BUSY;
		}
		else
			repaintState = REPAINT_PENDING;
		repaint();
	}

	/**
	 * Only an idle canvas asks for a repaint, so several requests before the next paint collapse
	 * into one repaint() call, and a BUSY canvas stays BUSY.
	 */
	public void requestRepaint()
	{
		if (repaintState == REPAINT_IDLE)
		{
			repaintState = REPAINT_PENDING;
			repaint();
		}
	}

	/**
	 * Paint the UI.
	 * 
	 * @param g
	 *          The Graphics object, which is used for drawing.
	 */
	public void paint(Graphics g)
	{
		try
		{
			// While BUSY the screen itself is not redrawn, but the overlay below still is.
			if (repaintState != REPAINT_BUSY)
			{
				// prepare some objects, which are used several time in the painting
				Page screen = Lightpilot.activeScreen;

				// draw the background
				if (screen.visible)
				{
					g.setColor(Skin.colors[2]);
					// The fill runs from just below the 13 px title bar down to one row into the
					// bottom bar. Example: height 320 and bar height 30 give 278 rows, y 13 to
					// 290.
					g.fillRect(0, 13, screen.width, screen.height + 1 - 13 - barImage.getHeight());
					int width = barImage.getWidth();
					// The slice is created once, and only if the bar is narrower than the screen
					// at that moment. It is kept for later paints.
					if (scrollImage == null && width < screen.width)
					{
						// slice of the bar image, tiled to fill screens wider than the image
						scrollImage = Image.createImage(barImage, 1, 0, 20, barImage.getHeight(), Sprite.TRANS_NONE);
					}
					g.drawImage(barImage, screen.width, screen.height, Graphics.BOTTOM | Graphics.RIGHT);
					if (scrollImage != null)
					{
						// Tiles are anchored at their right edge and step left by the 20 px slice
						// width until they pass x = 0. Example: screen 240 and bar 200 give right
						// edges 41, 21 and 1, with one pixel of overlap with the bar.
						for (int w = screen.width - barImage.getWidth() + 1; w >= 0; w -= 20)
							g.drawImage(scrollImage, w, screen.height, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}

				// draw a title bar
				int  background = Skin.colors[102];
						// The title bar fills rows 0 to 12, and the border line is drawn over row
						// 12 only when its colour differs from the background.
						int border = Skin.colors[103]; 
				int logoX = 0;

				g.setColor(background);
				g.fillRect(0, 0, screen.width, 13);
				Image image = NavigationUtils.loadImage("/barLogo.png");
				g.drawImage(image, logoX, 0, 0); 
				// separate lower border
				if (background != border)
				{
					g.setColor(border);
					g.drawLine(0, 12, screen.width, 12);
				}

				// paint widgets
				screen.paint(g);

				// draw the marker line, if any (after the widgets, so it isn't painted over)
				int y = screen.lineY;
				// A value of -1 means there is no marker line.
				if (y != -1)
				{
					g.setColor(Skin.colors[28]);
					g.drawLine(0, y, screen.width, y);
				}

				// draw the gps state
				if (Lightpilot.gpsReceiver != null)
					Lightpilot.gpsReceiver.position.drawStatus(g, Settings.nightMode, screen.width, Lightpilot.navigator.speedCameraAhead, Lightpilot.navigator.speedWarning, false);

				// draw the active widget on top
				Widget activeWidget = screen.overlay;
				if (activeWidget != null)
					activeWidget.paint(g, activeWidget.posX, activeWidget.posY);
			}

			// if there's an overlay, draw it centered above everything else
			MessageScreen overlay = Lightpilot.overlay;

			if (overlay != null)
			{
				// The overlay is centred horizontally on the screen width but vertically on the
				// canvas height.
				overlay.setPosition((Lightpilot.activeScreen.width - overlay.width) / 2,
				        (getHeight() - overlay.height) / 2);
				overlay.paint(g);

				// draw the active widget on top
				Widget activeWidget = overlay.overlay;
				if (activeWidget != null)
					activeWidget.paint(g, activeWidget.posX, activeWidget.posY);
			}
		}
		catch (Throwable e)
		{
			// Errors are logged and not rethrown, so the state below is reset even after a failed
			// paint. Otherwise requestRepaint() would stay blocked.
			Lightpilot.logError("paint", e);
		}
		repaintState = REPAINT_IDLE;
		lastPaintTime = System.currentTimeMillis();
	}

	/**
	 * This function updates the list of commands with what is applicable to the current
	 * screen.
	 */
	public void updateCommands()
	{
		// Serialises rebuilds, so two callers cannot interleave removing and adding commands.
		synchronized (lock)
		{
			Page activeScreen = Lightpilot.activeScreen;

			// remove the existing commands
			for (int i = commands.size() - 1; i >= 0; i--)
				removeCommand((Command) commands.elementAt(i));
			commands.removeAllElements();

			// check if overlay is showing, in that case it takes precedence
			boolean backNeeded = false;

			// commands are listed in full screen mode as well
			boolean allowMenu = true;
			if (allowMenu)
			{
				MessageScreen overlay = Lightpilot.overlay;
				// When an overlay exists, only its commands are listed, and back is offered
				// exactly when it is showing.
				if (overlay != null)
				{
					backNeeded = overlay.showing;
					ActionCommand[] overlayCommands = overlay.menuItems;
					if (overlayCommands != null)
					{
						// add actual commands
						for (int i = 0; i < overlayCommands.length; i++)
						{
							ActionCommand command = overlayCommands[i];
							if (command != null && command.enabled)
							{
								commands.addElement(command);
								addCommand(command);
							}
						}
					}
				}
				else
				{
					// add the settings and GPS commands, unless the active screen is that screen
					if (activeScreen != null)
					{
						int screenId = activeScreen.mode;
						// Layout modes 15 and 8 are the screens that the settings and GPS labels
						// switch to in commandAction(), so the command for the current screen is
						// left out.
						if (screenId != 15)
						{
							commands.addElement(settingsCommand);
							addCommand(settingsCommand);
						}

						if (screenId != 8)
						{
							commands.addElement(gpsCommand);
							addCommand(gpsCommand);
						}

						// add applicable dynamic commands
						ActionCommand[] candidates = activeScreen.menuItems;
						if (candidates != null)
						{
							// add actual commands
							for (int i = 0; i < candidates.length; i++)
							{
								ActionCommand command = candidates[i];
								if (command != null && command.enabled)
								{
									commands.addElement(command);
									addCommand(command);
								}
							}
						}
						// No back command is offered for layout modes 0, 6 and 19.
						backNeeded = (screenId != 0 && screenId != 6
						        && screenId != 19);
					}
				}
			}
			// add or remove back command
			if (backNeeded != backCommandAdded)
			{
				if (backCommandAdded)
					removeCommand(backCommand);
				else
					addCommand(backCommand);
				backCommandAdded = backNeeded;
			}
		}
	}

	/**
	 * Handle native menu command events.
	 * 
	 * @param command
	 *          The command object, which triggered the event.
	 * @param displayable
	 *          not used but required by interface commandAction
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		Lightpilot.touchActivity();

		// convert LCDUI event into application event
		ListScreen screen = Lightpilot.activeScreen;
		ListScreen overlay = Lightpilot.overlay;

		try
		{
			if (command.getCommandType() == Command.BACK)
			{
				// default back command has no remap field, so initialize to
				// zero in that case
				short commandId = 0;
				if (command instanceof ActionCommand)
					commandId = ((ActionCommand) command).actionCode;
				if (overlay != null)
					overlay.onCode(commandId);
				else
					screen.onCode(commandId);
			}
			else if (command.getCommandType() == Command.EXIT)
			{
				// pass the exit command on to the first screen
				Lightpilot.getScreen(0).onCode((short) 37);
			}
			else
			{
				// Labels must match the command texts exactly, or the command falls through to the
				// ActionCommand cast below.
				String label = command.getLabel();
				if (label.equals("GPS-information"))
					Lightpilot.switchScreen(8, false);
				else if (label.equals("Byt nattl\u00e4ge"))
				{
					Skin.toggleNightMode();
					// Forces a full repaint with the new colours, even if the canvas was BUSY.
					setBusy(false);
				}
				else if (label.equals("Inst\u00e4llningar"))
					Lightpilot.switchScreen(15, false);
				else
				{
					// convert to Lightpilot command ID
					ActionCommand cmd = (ActionCommand) command;

					dispatchKey(cmd.actionCode);
				}
			}
		}
		catch (Throwable e)
		{
			Lightpilot.logError("commandAction", e);
		}
	}

	/**
	 * Negative codes become game actions and others pass unchanged, so both share one number space
	 * in pendingKey.
	 */
	private int translateKey(int code)
	{
		// negative key codes are mapped to game actions
		if (code < 0)
			return getGameAction(code);
		else
			return code;
	}

	/**
	 * Handle key presses by updating the pendingKey field, which is picked up by the
	 * main loop.
	 * 
	 * @param key
	 *          The code associated with the pressed key.
	 */
	public void keyPressed(int key)
	{
		try
		{
			Lightpilot.touchActivity();

			key = translateKey(key);
			// The monitor must be held to call notify(), and it is the one the main loop waits on.
			synchronized (Lightpilot.instance)
			{
				Lightpilot.tickCount = 0; // reset the tick counter
				Lightpilot.pendingKey = key;
				Lightpilot.instance.notify(); // don't wait for timer
			}
		}
		catch (Throwable e)
		{
			Lightpilot.logError("keyPressed", e);
		}
	}

	/**
	 * Handle key release by resetting the pending key field.
	 * 
	 * @param key
	 *          The keycode associated with the released key.
	 */
	public void keyReleased(int key)
	{
		key = translateKey(key);
		synchronized (Lightpilot.instance)
		{
			// A release clears the pending key only if it is still the same key, so a newer key
			// pressed meanwhile survives.
			if (Lightpilot.pendingKey == key)
				Lightpilot.pendingKey = -1;
		}
	}

	/**
	 * Forward a command ID to the overlay, if one is showing, or else to the active
	 * screen.
	 * 
	 * @param keyCode
	 *          The command ID to forward.
	 */
	public void dispatchKey(short keyCode)
	{
		ListScreen screen = Lightpilot.activeScreen;
		if (Lightpilot.overlay != null)
			Lightpilot.overlay.onCode(keyCode);
		else
			screen.onCode(keyCode);
	}

	public void showNotify()
	{
		super.showNotify();

		// ID 73 is posted once at once, then again to screen 0 after 3000 ms.
		Lightpilot.notifier.schedule(0L, (short) 73, Lightpilot.activeScreen);

		Lightpilot.notifier.schedule(3000L, (short) 73, Lightpilot.getScreen(0));
	}

	/**
	 * Updated after every paint, including failed ones.
	 */
	public static long lastPaintTime = 0;
}
