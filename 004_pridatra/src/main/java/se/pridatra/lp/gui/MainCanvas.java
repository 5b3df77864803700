/*
 * Hosts the whole user interface on one MIDP canvas: each paint draws the skin background, the top
 * bar, the main screen from Lightpilot.mainScreen with its overlay, then positions and draws the
 * active popup form over it. Soft keys are rebuilt by updateCommands, either from the active
 * form's commands or, when no form is open, from fixed and per-screen commands. commandAction
 * routes the chosen command back to that form or screen. Key presses are not handled here but
 * handed to another thread through Lightpilot.lock and pendingKey. Repaint requests go through
 * paintState, so a popup-only repaint can skip redrawing the main screen.
 */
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
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.Overlay;

public class MainCanvas extends Canvas implements CommandListener {
	
	/**
	 * The back soft key is kept out of the commands vector and tracked by backAdded, so
	 * updateCommands adds or removes it only when its visibility changes.
	 */
	private Command backCommand = null;
	private Command settingsCommand = null;
	private Command gpsCommand = null;
	private boolean backAdded = false;
	/**
	 * Every soft key added by the last updateCommands call except backCommand; the next call
	 * removes exactly these.
	 */
	private Vector commands = new Vector();
	/**
	 * Guards updateCommands so two threads cannot interleave removing and adding soft keys.
	 */
	private Object lock = new Object();
	
	public boolean fullScreen = false;
	private Image background = null;
	private Image tiledBackground = null;
	
	/** Current state of paint request */
	private int paintState = 0;
	
	public MainCanvas(boolean showFullScreen) {
		fullScreen = showFullScreen;
		settingsCommand = new Command("Inställningar", Command.ITEM, 5);
		gpsCommand = new Command("GPS-information", Command.ITEM, 5);
		backCommand = new Command("Backa", Command.BACK, 1);
		setCommandListener(this);
		if(showFullScreen) {
			setFullScreenMode(true);
		}
		background = Skin.getImage(0);
	}
	
	public void sizeChanged(int w, int h) {
		BaseScreen mainScreen = Lightpilot.mainScreen;
		mainScreen.width = w;
		mainScreen.height = h;
		mainScreen.layout();
		mainScreen.setPaintState(false);
	}
	
	/**
	 * paintState values: 0 idle, 1 full repaint pending, 2 repaint of the active form only.
	 * Passing true asks for a form-only repaint but leaves a pending full repaint as it is.
	 * Passing false always forces a full one. Either way repaint() is queued.
	 */
	public void setPaintState(boolean before) {
		if(before) {
			if(paintState == 0) {
				paintState = 2;
			} 
		} else {
			paintState = 1;
		}
		repaint();
	}
	
	/**
	 * Queues a full repaint only when nothing is pending, so repeated calls before the next paint
	 * cost a single repaint.
	 */
	public void requestRepaint() {
		if(paintState == 0) {
			paintState = 1;
			repaint();
		}
	}
	
	public void paint(Graphics g) {
		try {
			// State 2 skips the background, bar and main screen and repaints only the active form
			// on top of what is already on screen.
			if(paintState != 2) {
				BaseScreen mainScreen = Lightpilot.mainScreen;
				
				// Draw background
				if(mainScreen.active) {
					g.setColor(Skin.colors[2]);
					// Fills from the 15-pixel bar down to the top of the bottom-anchored
					// background image; the +1 overlaps one row so no gap shows.
					g.fillRect(0, 15, mainScreen.width, 1 + mainScreen.height - 15 - background.getHeight());
					int watermarkWidth = background.getWidth();
					// Cut once and cached: a 20-pixel-wide slice starting one pixel into the
					// background image, used to extend the image leftwards when the screen is
					// wider than it.
					if(tiledBackground == null && watermarkWidth < mainScreen.width) {
						tiledBackground = Image.createImage(background, 1, 0, 20, background.getHeight(), Sprite.TRANS_NONE);
					}
					g.drawImage(background, mainScreen.width, mainScreen.height, Graphics.RIGHT | Graphics.BOTTOM);
					if(tiledBackground != null) {
						// Tiles the slice right-anchored from the image's left edge towards x=0.
						// For example, width 240 and image width 100 give x = 141, 121, ..., 1,
						// and the last slice reaches past the left edge.
						for(int x = mainScreen.width - background.getWidth() + 1; x >= 0; x -= 20) {
							g.drawImage(tiledBackground, x, mainScreen.height, Graphics.RIGHT | Graphics.BOTTOM);
						}
					}
				}
				
				// Draw softbar
				int color = Skin.colors[99];
				int bottomColor = Skin.colors[100];
				g.setColor(color);
				g.fillRect(0, 0, mainScreen.width, 15);
				g.drawImage(Utils.loadImage("/pic/barLogo.png"), 0, 0, 0);
				if(color != bottomColor) {
					g.setColor(bottomColor);
					g.drawLine(0, 14, mainScreen.width, 14);
				}
				mainScreen.paint(g);
				
				// focusIndex2 is used as a y coordinate for a full-width line; -1 means no line.
				if(mainScreen.focusIndex2 != -1) {
					g.setColor(Skin.colors[28]);
					g.drawLine(0, mainScreen.focusIndex2, mainScreen.width, mainScreen.focusIndex2);
				}
				
				// Draw N arrow
				if(Lightpilot.gps != null) {
					Lightpilot.gps.compass.drawLetter(
						g, 
						mainScreen.width, 
						Lightpilot.navigation.heading
					);
				}
				
				if(mainScreen.overlay != null) {
					mainScreen.overlay.draw(
						g, 
						mainScreen.overlay.x, 
						mainScreen.overlay.y
					);
				}
			}
			
			// Draw active form
			TitledForm form = Lightpilot.activeScreen;
			if(form != null) {
				if(form instanceof BottomPopup) {
					// Bottom popups are centred horizontally and anchored to the canvas bottom;
					// for example, width 240 and form width 200 put the form at x 20.
					form.setPosition(
						(Lightpilot.mainScreen.width - form.width) / 2, 
						getHeight() - form.height
					);
				} else {
					// Other forms are centred both horizontally and vertically.
					form.setPosition(
						(Lightpilot.mainScreen.width - form.width) / 2, 
						(getHeight() - form.height) / 2
					);
				}
				form.paint(g);
				
				Overlay overlay = form.overlay;
				if(overlay != null) {
					overlay.draw(g, overlay.x, overlay.y);
				}
			}
		} catch(Throwable t) {
			// A failure while drawing is logged rather than thrown out of paint, so the state
			// reset below still runs.
			Lightpilot.logError("paint", t);
		}
		// Reset to idle after every paint, including failed ones; otherwise later requestRepaint
		// calls would be ignored.
		paintState = 0;
	}
	
	/**
	 * Add/remove soft keys for the current screen
	 */
	public void updateCommands() {
		synchronized(lock) {
			BaseScreen mainScreen = Lightpilot.mainScreen;
			
			// Remove all keys, except back
			for(int i = commands.size() - 1; i >= 0; i--) {
				removeCommand((Command) commands.elementAt(i));
			}
			commands.removeAllElements();
			
			boolean showBack = false;
			boolean showSystemMenu = !(mainScreen != null && mainScreen.display.fullScreen);
			// The menu is always filled, also in full screen mode
			if(true) {
				TitledForm activeForm = Lightpilot.activeScreen;
				if(activeForm != null) {
					// Add commands for current popup
					showBack = activeForm.active;
					if(activeForm.commands != null) {
						for(int i = 0; i < activeForm.commands.length; i++) {
							Command2 cmd = activeForm.commands[i];
							if(cmd != null && cmd.enabled) {
								commands.addElement(cmd);
								addCommand(cmd);
							}
						}
					}
				} else if(mainScreen != null) {
					// Add static commands depending on current screen
					int screen = mainScreen.getType();
					
					// Shared commands
					if(screen != 15) {
						commands.addElement(settingsCommand);
						addCommand(settingsCommand);
					}
					if(screen != 8) {
						commands.addElement(gpsCommand);
						addCommand(gpsCommand);
					}
	
					// Screen specific commands
					Command2[] screenCommands = mainScreen.commands;
					if(screenCommands != null) {
						for(int i = 0; i < screenCommands.length; i++) {
							Command2 cmd = screenCommands[i];
							// Empty slots and disabled commands are skipped; only enabled commands
							// are added and tracked.
							if(cmd != null && cmd.enabled) {
								commands.addElement(cmd);
								addCommand(cmd);
							}
						}
					}
					
					// Show back command?
					showBack = screen != 0 && screen != 6 && screen != 18;
				}
			}
			
			// Back command?
			if(showBack != backAdded) {
				if(backAdded) {
					removeCommand(backCommand);
				} else {
					addCommand(backCommand);
				}
				backAdded = showBack;
			}
		}		
	}

	public void commandAction(Command command, Displayable displayable) {
		Lightpilot.beginEvent();
		WidgetScreen mainScreen = Lightpilot.mainScreen;
		WidgetScreen activeForm = Lightpilot.activeScreen;
		try {
			// A back command carries its code only when it is a Command2; a plain back command
			// dispatches code 0.
			if(command.getCommandType() == Command.BACK) {
				short id = 0;
				if(command instanceof Command2) {
					id = ((Command2) command).code;
				}
				if(activeForm != null) {
					activeForm.onCommand(id);
				} else {
					mainScreen.onCommand(id);
				}
			} else if(command.getCommandType() == Command.EXIT) {
				// Exit is turned into command 37 on screen 0 rather than handled here.
				Lightpilot.getScreen(0).onCommand((short) 37);
			} else {
				// Fixed commands are recognised by their label text, so a label renamed in the
				// constructor must be renamed here too.
				String label = command.getLabel();
				if(label.equals("GPS-information")) {
					Lightpilot.showScreen(8);
					return;
				} else if(label.equals("Byt nattläge")) {
					Skin.toggleNightMode();
					setPaintState(false);
					return;
				} else if(label.equals("Inställningar")) {
					Lightpilot.showScreen(15);
					return;
				} else {
					// Any other command is taken to be a Command2; a different type throws, and
					// the catch below logs it.
					short id = ((Command2) command).code;
					dispatchCommand(id);
				}
			}
		} catch(Throwable t) {
			Lightpilot.logError("commandAction", t);
		}
	}
	
	/**
	 * Convert key code to an action.
	 */
	private int toGameAction(int key) {
		// Negative key codes are mapped to game actions. Others, such as the KEY_NUM codes 48 to
		// 57, pass through unchanged. Game actions are small values (1 to 12), so callers can
		// switch on both ranges.
		if(key < 0) {
			return getGameAction(key);
		}
		return key;
	}
	
	public void keyPressed(int key) {
		Lightpilot.beginEvent();
		final int action = toGameAction(key);
		// Hands the key to a thread waiting on Lightpilot.lock: it stores the key, resets keyCount
		// and wakes one waiting thread.
		synchronized(Lightpilot.lock) {
			Lightpilot.keyCount = 0;
			Lightpilot.pendingKey = action;
			Lightpilot.lock.notify();
		}
	}
	
	public void keyReleased(int key) {
		final int action = toGameAction(key);
		synchronized(Lightpilot.lock) {
			// Clears the pending key only if it is still the one released, so releasing an older
			// key does not cancel a newer press.
			if(Lightpilot.pendingKey == action) {
				Lightpilot.pendingKey = -1;
			}
		}
	}
	
	public void dispatchCommand(short command) {
		WidgetScreen mainScreen = Lightpilot.mainScreen;
		// An open popup receives commands before the main screen.
		if(Lightpilot.activeScreen != null) {
			Lightpilot.activeScreen.onCommand(command);
		} else {
			mainScreen.onCommand(command);
		}
	}
}
