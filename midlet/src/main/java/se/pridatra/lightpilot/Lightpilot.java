/*
 * Runs the MIDlet. On first start it shows a splash, prepares two record stores, loads settings,
 * builds the main canvas, navigator, voice output and GPS tracker, and starts a key-repeat thread.
 * Screens are built lazily into a cache by id and shown one at a time through activeScreen, with
 * at most one overlay dialog over them. A stack of screen ids drives back navigation. Position
 * updates arrive through deliverPosition, which controls the backlight. State is static and shared
 * across threads: screenLock guards screen and overlay changes, storeLock guards record access,
 * and the key thread waits on the MIDlet's monitor.
 */
package se.pridatra.lightpilot;

import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.ActivationScreen;
import se.pridatra.lp.gui.CallDialog;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.CountryListScreen;

import se.pridatra.lp.gui.EventScheduler;
import se.pridatra.lp.gui.PurchaseScreen;
import se.pridatra.lp.gui.StationListScreen;
import se.pridatra.lp.gui.PoiListScreen;
import se.pridatra.lp.gui.MessageScreen;
import se.pridatra.lp.gui.ActionCommand;
import se.pridatra.lp.gui.PhoneSearchScreen;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.Page;
import se.pridatra.lp.gui.TextInputScreen;
import se.pridatra.lp.gui.PoiSearchScreen;
import se.pridatra.lp.gui.SplashCanvas;
import se.pridatra.lp.gui.NavigationStatusScreen;
import se.pridatra.lp.gui.PoiListScreen2;
import se.pridatra.lp.gui.ConnectProgress;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.SpeechEncoder;
import se.pridatra.lp.util.VoiceOutput;
import se.pridatra.lp.widget.ActionHandler;

public class Lightpilot extends MIDlet implements Runnable {

	public static String version = null;
	
	/**
	 * Cached handles for store 0 and store 1. A slot is null until it is opened, and again after
	 * writeRecord closes it.
	 */
	private static RecordStore[] recordStores = new RecordStore[2];
	public static Object sharedLock = new Object();
	private static Object storeLock = new Object();
	
	private static Settings settingsHolder = null;
	
	// Screen management.
	private static Page[] screenCache = new Page[20];
	private static MainCanvas mainCanvas = null;
	private static MainCanvas altCanvas = null;
	private static TextInputScreen popupManager = null;
	public static MessageScreen overlay = null;
	public static Object screenLock = new Object();
	public static Page activeScreen = null;
	/**
	 * Stack of screen ids for back navigation, with historyDepth as its size. Entry 0 is normally
	 * the main menu, id 0.
	 */
	private static int[] screenHistory = new int[12];
	private static int historyDepth = 0;
	
	public static Lightpilot instance = null;
	public static EventScheduler notifier = null;
	public static PositionTracker gpsReceiver = null;
	public static RouteNavigator navigator = null;
	public static VoiceOutput sensorHub = null;
	public static long lastActivityTime = 0;
	public static boolean paused = false;
	/**
	 * Key held for repeat handling by run, or -1 for none. Every screen or overlay change resets
	 * it, so a held key is not replayed on the new view.
	 */
	public static int pendingKey = -1;
	
	/**
	 * Wake-ups of the key thread since the last reset. Above 1, the key counts as a repeat.
	 */
	public static int tickCount = 0;
	public static Object tickLock = new Object();
	
	/**
	 * Time of the last backlight refresh. deliverPosition touches the lights at most once per 10
	 * seconds.
	 */
	public static long lastLightsTime = 0;
	/**
	 * Counts backlight refreshes. Once it exceeds 5, the lights are switched off and on again and
	 * the count restarts.
	 */
	public static int lightsPulse = 0;
	private static boolean wakeRequested = false;
	private static Thread worker = null;
	public static boolean backlightEnabled = true;
	/**
	 * Set when deliverPosition turned the lights off for inactivity, so the next wake can restore
	 * the display.
	 */
	public static boolean lightsOff = false;
	public static String platform = null;
	public static boolean isP990 = false;
	public static boolean reserved = false;
	
   public Display display = null;

	public static final String DEFAULT_TEXT = null;

   /**
    * Returns the canvas of the active screen, so a screen must already have been shown.
    */
   public static MainCanvas getCanvas() {
	  return activeScreen.midlet;
   }

	public void startApp() {
      paused = false;
		// A non-null display means the MIDlet was already started. Resuming after pauseApp skips
		// initialisation and only logs.
		if (display == null) {
			try {
				instance = this;
				display = Display.getDisplay(this);

				Canvas splashscreen = new SplashCanvas();
				splashscreen.setFullScreenMode(true);

				display.setCurrent(splashscreen);
				// Forcing the repaint puts the splash on screen before the slow initialisation
				// below runs.
				splashscreen.repaint();
				splashscreen.serviceRepaints();

				// Two device models get short platform tags, and only the first sets isP990. Any
				// other platform string is kept as is, and a missing property leaves platform
				// null.
				String s = System.getProperty("microedition.platform");
				if (s != null) {
					if (s.indexOf("SonyEricssonP990") != -1) {
						platform = "SEp990";
						isP990 = true;
					} else if (s.indexOf("SonyEricssonM600") != -1) {
						platform = "SEm600";
					} else
						platform = s;
				}

				// ====================== RECORD STORE ==========================
				try {
	            // Store 0 is padded to 9 records and store 1 to 2, so fixed record ids from 1 up
	            // can be written with setRecord. The padding records are zero-length, and
	            // readRecord reports them as null.
	            recordStores[0] = RecordStore.openRecordStore("TeliaNavigator", true);
	            if (recordStores[0].getNumRecords() < 9) {
	               byte[] dummy = new byte[] {0};
	               for (int i=0; i<9; i++)
	                  recordStores[0].addRecord(dummy, 0, 0);
	            }

	            recordStores[1] = RecordStore.openRecordStore("TeliaNavigatorK", true);
	            if (recordStores[1].getNumRecords() < 2) {
	               byte[] dummy = new byte[] {0};
	               for (int i=0; i<2; i++)
	                  recordStores[1].addRecord(dummy, 0, 0);

	               // When store 1 is newly filled, store 0 records 1 and 8 are copied to its
	               // records 1 and 2 (indexes 257 and 258). writeRecord with close set closes
	               // store 1, and openStore reopens it on the next access.
	               byte[] rec = readRecord(1);
	               if (rec != null)
	                  writeRecord(257, rec, true);
	               rec = readRecord(8);
	               if (rec != null)
	                  writeRecord(258, rec, true);
	            } else {
	               // On later starts, an empty store 1 record 1 is filled from store 0 record 1,
	               // and an empty store 0 record 1 is filled from record 8.
	               if (readRecord(257) == null) {
	                  byte[] rec = readRecord(1);
	                  if (rec != null)
	                     writeRecord(257, rec, true);
	               }
	               if (readRecord(1) == null) {
	                  byte[] rec = readRecord(8);
	                  if (rec != null)
	                     writeRecord(1, rec, true);
	               }
	            }
				} catch (Exception e) {
				}
				
				// =========================================================================

				// ====================== VERSION =====================
				version = "1.8.0(5631)";
				// ======================================================
				
				byte[] rec = readRecord(4);
				// History is initialised before loading. A settings record that fails to parse is
				// logged, and the defaults stay.
				Settings.initHistory();
				if (rec != null) {
					try {
						Settings.load(rec);
					} catch (Exception e) {
						log("Settings: " + e);
					}
				}

				Country.load(se.pridatra.lp.Lightpilot.instance);
				Skin.reloadSkin();
				
				// Reset values stored by builds older than this one.
				if (Settings.xOffset > 0 && 5631 > Settings.xOffset) {
					Settings.xOffset = 0;
					Settings.serverUrl = "";
				}
			} catch (Exception e) {
			}

			se.pridatra.lp.Lightpilot.initFonts();
			notifier = new EventScheduler();
			 
			lastActivityTime = System.currentTimeMillis();

			// The main canvas must exist before showScreen(0), because getScreen hands it to every
			// screen except 6 and 19.
			mainCanvas = new MainCanvas(false);
			showScreen(0);

			// Without a restored server session, the activation screen is shown.
			if (!ServerRequest.restoreSession())
				ActivationScreen.showActivation(false, false);

			navigator = new RouteNavigator();
			PoiCategory.load(readRecord(9), false);

			sensorHub = SpeechEncoder.createInstance();
			sensorHub.sendCode((byte) 40, (byte) 1);

			// A tracker that fails to start is only logged and leaves gpsReceiver null, which
			// destroyApp checks.
			try {
				gpsReceiver = PositionTracker.createInstance();
			} catch (Throwable ex) {
				logError("GPS", ex);
			}

			// The key-repeat thread waits on this instance's monitor; see run.
			new Thread(this).start();
			activeScreen.updateDisplay(false);
		} else {
			logError("start", null);
		}
	}

	public void pauseApp() {
		paused = true;
		logError("pauseApp", null);
	}

	/**
	 * Saves settings first, then stops the GPS, the scheduler and the voice output if each was
	 * created.
	 */
	public void destroyApp(boolean arg0) {
		saveSettings();
		display = null;
		if (gpsReceiver != null)
			gpsReceiver.stop();
		if (notifier != null)
			notifier.shutdown();
		if (sensorHub != null)
			sensorHub.close();
	}

	public static final void touchActivity() {
		lastActivityTime = System.currentTimeMillis();
	}
	
	/**
	 * Screens are created on first request and cached by id, so each id keeps one Page for the
	 * life of the MIDlet. The id must be 0 to 19.
	 */
	public static Page getScreen(int index) {
	   Page screen = screenCache[index];
		if (screen == null) {
         MainCanvas canvas;
			// Screens 6 and 19 share a separate canvas.
			if (index != 6 && index != 19) {
				canvas = mainCanvas;
			} else {
				if (altCanvas == null)
					altCanvas = new MainCanvas(true);
				canvas = altCanvas;
			}

			switch (index) {
			case 0:
				screen = se.pridatra.lp.Lightpilot.getView(0);
				break;
			case 1:
				screen = se.pridatra.lp.Lightpilot.getView(1);
				break;
			case 2:
				screen = new StationListScreen(canvas);
				break;
			case 3:
				screen = se.pridatra.lp.Lightpilot.getView(2);
				break;
			case 4:
				screen = se.pridatra.lp.Lightpilot.getView(3);
				break;
			case 5:
				screen = se.pridatra.lp.Lightpilot.getView(4);
				break;
			case 6:
				screen = se.pridatra.lp.Lightpilot.getView(5);
				break;
			case 7:
				screen = se.pridatra.lp.Lightpilot.getView(5);
				break;
			case 8:
				screen = se.pridatra.lp.Lightpilot.getView(6);
				break;
			case 9:
				screen = se.pridatra.lp.Lightpilot.getView(1);
				break;
			case 10:
				screen = se.pridatra.lp.Lightpilot.getView(1);
				break;
			case 11:
				screen = se.pridatra.lp.Lightpilot.getView(7);
				break;
			case 12:
				screen = new PoiSearchScreen(canvas);
				break;
			case 13:
				screen = new PoiListScreen2(canvas, index);
				break;
			case 14:
				screen = new PoiListScreen(canvas);
				break;
			case 15:
				screen = se.pridatra.lp.Lightpilot.getView(13);
				break;
			case 16:
				screen = new CountryListScreen(canvas);
				break;
			case 17:
				screen = new PhoneSearchScreen(canvas);
				break;
			case 18:
				screen = new PoiListScreen2(canvas, index);
				break;
			case 19:
				screen = new NavigationStatusScreen(canvas);
				break;
			default:
				break;
			}
			// The layout is computed on creation. showScreen lays out again only when the canvas
			// size has changed.
			screen.layout();
			screenCache[index] = screen;
		}
		return screen;
	}

	/**
	 * Reuses one text input screen, created on first use, for every prompt, with a fixed cancel
	 * label.
	 */
	public static void showPopup(ActionHandler parent, short command,
			String caption, int max, int minLength, String units, String value) {
		if (popupManager == null)
			popupManager = new TextInputScreen();
		popupManager.show(parent, command, caption, minLength, max, value,
				units, "Avbryt");
	}

	/**
	 * Feeds a position to the navigator, then decides whether the backlight stays on. The canvas
	 * is marked dirty even when an error was logged.
	 */
	public static void deliverPosition(CompassBar pos) {
		try {
			navigator.update(pos);
			// Because && binds tighter than ||, a wake request is computed when any of these
			// holds: the navigator state is neither 0 nor 5 and it is not busy, the position state
			// is not 2, or screen 4 or 5 is showing. Otherwise the request is cleared. The request
			// is true when the backlight is enabled, when the state is 1 or 2, or when the state
			// is 3 and either under 3000 remains or under 500 lies since the previous point.
			if (navigator.getState() != 0
					&& navigator.getState() != 5
					&& !navigator.busy
					|| pos.state != 2
					|| getCurrentScreenId() == 4
					|| getCurrentScreenId() == 5)
				setWakeRequested(backlightEnabled
						|| navigator.getState() == 1
						|| navigator.getState() == 2
						|| navigator.getState() == 3
						&& (navigator.getRemainingDistance() < 3000 || navigator
								.getDistanceFromPrevious() < 500));
			else
				setWakeRequested(false);
            boolean light = wakeRequested;
			// Lights are handled at most every 10 seconds, and only for positions whose state is
			// not 2. The off branch leaves lastLightsTime unchanged, so it is checked again on
			// each later update.
			if (System.currentTimeMillis() - lastLightsTime > 10000L && pos.state != 2) {
				if (light) {
					try {
						// If the lights were turned off for inactivity, the backlight is disabled
						// and the user has been idle over 60 seconds, the display is cleared and
						// event 74 is scheduled on screen 0 after one second.
						if (lightsOff && !backlightEnabled && System.currentTimeMillis()-lastActivityTime > 60000L) {
							instance.display.setCurrent(null);
							notifier.schedule(1000L, (short) 74, getScreen(0));
							lightsOff = false;
						}
						DeviceControl.setLights(0, 100);
						// With lightsPulse starting at 0, this check first passes on the seventh
						// refresh and then on every sixth, cycling the lights off and on.
						if (lightsPulse > 5) {
							DeviceControl.setLights(0, 0);
							DeviceControl.setLights(0, 100);
							lightsPulse = 0;
						}
						lightsPulse++;
						lastLightsTime = System.currentTimeMillis();
					} catch (Throwable ex) {
						// On failure, the lights are cycled off and on as a fallback.
						try {
							DeviceControl.setLights(0, 0);
							DeviceControl.setLights(0, 100);
						} catch (Throwable ex2) {
						}
					}
				} else if ((getCurrentScreenId() == 4 ||
							navigator.getState() == 3)
						&& System.currentTimeMillis()-lastActivityTime > 60000L) {
					// Lights go off only on screen 4 or in navigator state 3, and only after 60
					// seconds without user activity.
					lightsOff = true;
					DeviceControl.setLights(0, 0);
				}
			}
		} catch (Exception ex) {
			logError("deliverPos", ex);
		}
		getCanvas().markDirty();
	}

	/**
	 * Reopens a store by name after it was closed. Index 0 opens the base name; any other index
	 * opens the name ending in K.
	 */
	private static RecordStore openStore(int index) throws RecordStoreException {
		RecordStore rs = recordStores[index];
		if (rs == null) {
			rs = RecordStore.openRecordStore("TeliaNavigator" + (index == 0 ? "" : "K"), true);
			recordStores[index] = rs;
		}		
		return rs;
	}
	
	/**
	 * A record index encodes both the store and the record: index/255 picks the store and
	 * index&255 the record id. So 4 is store 0 record 4, and 257 is store 1 record 1.
	 */
	public static byte[] readRecord(int index) {
		byte[] rec = null;
		try {
			try {
            synchronized (storeLock) {
               RecordStore rs = openStore(index/255);
               rec = rs.getRecord(index&255);
               // Zero-length placeholders and one-byte records both read as null, so callers treat
               // them as missing.
               rec = (rec != null && rec.length > 1) ? rec : null;
            }
			} catch (RecordStoreException rse) {
				// A store error shows a dialog whose parent is the current overlay, or that
				// overlay's own parent when it is a CallDialog. The error is then rethrown to the
				// outer catch, which logs it, and null is returned.
				if (activeScreen != null)
					showDialog("Information", "Kunde ej komma \u00e5t minnet.\nV\u00e4nligen kontrollera tillg\u00e4ngligt minne och ev. minneskort.", (overlay != null && overlay instanceof CallDialog) ? ((CallDialog) overlay).parent : overlay);
				throw rse;
			}
		} catch (Exception ex) {
			logError("getSettings", ex);
		}
		return rec;
	}

	/**
	 * Uses the same index encoding as readRecord, and data must not be null. With close set, the
	 * store is closed and its cached handle cleared, so the next access reopens it.
	 */
	public static void writeRecord(int index, byte[] data, boolean close) {
		try {
         synchronized (storeLock) {
            RecordStore rs = openStore(index/255);
            rs.setRecord(index&255, data, 0, data.length);
            if (close) {
               rs.closeRecordStore();
               recordStores[index/255] = null;
            }
         }
		} catch (RecordStoreException rse) {
			if (activeScreen != null)
				showDialog("Information", "Kunde ej komma \u00e5t minnet.\nV\u00e4nligen kontrollera tillg\u00e4ngligt minne och ev. minneskort.", (overlay != null && overlay instanceof CallDialog) ? ((CallDialog) overlay).parent : overlay);
			logError("setSettings", rse);
		} catch (Exception ex) {
			logError("setSettings", ex);
		}
	}

	/**
	 * Serialises Settings into store 0 record 4 and closes that store.
	 */
	public static void saveSettings() {
		try {
			byte[] rec = Settings.save();
			writeRecord(4, rec, true);
		} catch (Exception ex) {
			logError("saveSettings", ex);
		}
	}
	
	public static void logError(String msg, Throwable ex) {
	}

	public static void log(String msg) {
	}

	public static void dispatchEvent(int type, Object data) {
		dispatchEvent(type, data, null);
	}

	/**
	 * Routes an event code to a dialog or a screen. The type fixes what shape data must have; a
	 * wrong shape throws a cast exception, which is logged.
	 */
	public static void dispatchEvent(int type, Object data, MessageScreen parent) {
		try {
			if (type == 60) {
				ActivationScreen.showActivation(false, true);
			} else if (type == 67) {
				// Type 67 expects a String array holding an application id, then the message text.
				String[] arr = (String[]) data;
				String appId = arr[0];
				String dataStr = arr[1];
				ActivationScreen.showMessage(appId, dataStr);
			} else if (type == 1002) {
				// Type 1002 closes the overlay only when it is a connection progress view.
				if (overlay instanceof ConnectProgress)
					clearOverlay();
			} else if (type == 73) {
				// Type 73 expects an Object array holding an id and a Vector, and passes the whole
				// array to the purchase screen.
				Object[] pack = (Object[]) data;
				String appId = (String) pack[0];
				Vector content = (Vector) pack[1];
				PurchaseScreen.showLoading(pack);
			} else if (type == 70) {
				showDialog("Information", (String) data, parent);
			} else if (type == 61) {
				// Type 61 shows the message for its code with one menu action, command 45.
				CallDialog dialog = new CallDialog("Information", NavigationUtils.getMessage(type), parent);
				dialog.menuItems = new ActionCommand[] {ActionCommand.create("F\u00f6rl\u00e4ng", (short) 45, 1)};
				setOverlay(dialog);
			} else if (type == 68) {
				// Type 68 asks for licence activation by SMS. Accepting sends command 44 to screen
				// 0.
				ConfirmDialog dialog = new ConfirmDialog("Licensaktivering", NavigationUtils.fillFirstArg("Innan du kan b\u00f6rja anv\u00e4nda %1 m\u00e5ste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till 70123.", "Pathfinder") + "\n" + NavigationUtils.fillFirstArg("%1 kan skicka detta SMS automatiskt. Vill du till\u00e5ta detta?", "Pathfinder"), "Ok", "Avbryt", getScreen(0), (short) 44, (short) -1, (short) -1, null);
				se.pridatra.lp.Lightpilot.showDialog(dialog);
			} else
				showDialog("Information", NavigationUtils.getMessage(type), parent);
		} catch (Exception ex) {
			logError("reportError", ex);
		}
	}

	/**
	 * Shows a connection progress overlay unless the request is already cancelled; a null request
	 * always gets one. Returns whether the overlay was shown.
	 */
	public static boolean showDevicePrompt(String message, ServerRequest connection) {
		synchronized (screenLock) {
			if (connection == null || connection.isNotCancelled()) {
				setOverlay(new ConnectProgress(message, connection));
				return true;
			} else
				return false;
		}
	}

	/**
	 * Keys go to the overlay only when it is a connection progress view. The canvas repaints at
	 * once when that view reports a change.
	 */
	public static void forwardKey(int keyCode, int gameAction) {
		if (overlay != null && overlay instanceof ConnectProgress) {
			if (((ConnectProgress) overlay).update(keyCode, gameAction))
				((Canvas) getCanvas()).serviceRepaints();
		}
	}

	/**
	 * Replaces any current overlay. Passing null hides it without refreshing commands. The repaint
	 * is serviced after screenLock is released.
	 */
	public static void setOverlay(MessageScreen screen) {
		synchronized (screenLock) {
			overlay = screen;
			pendingKey = -1;
			if (overlay != null)
				getCanvas().refreshCommands();
			getCanvas().requestRepaint(false);
		}
		((Canvas) getCanvas()).serviceRepaints();
	}
	
	/**
	 * Does nothing when no overlay is shown. Otherwise it calls onHide on the active screen, then
	 * refreshes commands and requests a repaint.
	 */
	public static void clearOverlay() {
		synchronized (screenLock) {
			if (overlay != null) {
				overlay = null;
				pendingKey = -1;
				if (activeScreen != null)
					activeScreen.onHide();
				getCanvas().refreshCommands();
				getCanvas().requestRepaint(false);
			}
		}
	}
	
	public static CallDialog showDialog(String caption, String text, MessageScreen parent) {
		CallDialog cd = new CallDialog(caption, text, parent);
		setOverlay(cd);
		return cd;
	}

	/**
	 * Sets the display to the screen's canvas only when another canvas is current, so repeated
	 * calls do not switch the display.
	 */
	private static void showScreen(int id) {
		synchronized (screenLock) {
			pendingKey = -1;

			activeScreen = getScreen(id);
			activeScreen.onShow();

			int h = ((Displayable) activeScreen.midlet).getHeight();
			int w = ((Displayable) activeScreen.midlet).getWidth();
			if (activeScreen.width != w || activeScreen.height != h) {
				activeScreen.width = w;
				activeScreen.height = h;
				activeScreen.layout();
			}
			Display disp = instance.display;
			if (disp.getCurrent() != activeScreen.midlet) {
				disp.setCurrent((Displayable) activeScreen.midlet);
			}
			activeScreen.midlet.refreshCommands();
			activeScreen.midlet.requestRepaint(false);
		}
	}

	/**
	 * Id 0 empties the history. Unlike switchScreen, this never pushes the screen being left.
	 */
	public static void navigateTo(int id) {
		if (id == 0)
			historyDepth = 0;
		showScreen(id);
	}

	/**
	 * Switching to the screen already shown only refreshes it and leaves the history unchanged.
	 * Otherwise the current id is pushed, the stack is trimmed for some targets, and the target is
	 * shown.
	 */
	public static void switchScreen(int id, boolean dismissOverlay) {
		int oldId = getCurrentScreenId();

		if (dismissOverlay) {
			synchronized (screenLock) {
				if (overlay != null) {
					overlay = null;
					pendingKey = -1;
					if (activeScreen != null)
						activeScreen.onHide();
				}
			}
		}
		if (id == oldId) {
			if (dismissOverlay)
				getCanvas().refreshCommands();
			getScreen(id).updateDisplay(false);
		} else {
			// The stack holds 12 entries; when full the oldest entry above the bottom one (usually
			// the main menu, which the trimming below relies on) is dropped, then the screen being
			// left is pushed before any trimming below.
			if (historyDepth == screenHistory.length) {
				// Example: with 12 entries, entries 2 to 11 move down to 1 to 10, dropping entry
				// 1, and the depth becomes 11 before the push.
				System.arraycopy(screenHistory, 2, screenHistory, 1, historyDepth - 2);
				historyDepth--;
			}
			screenHistory[historyDepth++] = oldId;

			// For targets 4, 12 and 11, an earlier occurrence of the target on the stack causes
			// trimming.
			if (id == 4 || id == 12 || id == 11) {
				// Drop history entries when the target screen is already on the stack.
				loop:
				for (int i=0; i < historyDepth; i++) {
					if (screenHistory[i] == id) {
						if (id != 12) {
							// For 4 and 11, the match is removed together with the run of screens
							// 3, 11, 10, 1, 12, 13 or 17 just below it, and later entries move
							// down. Example: leaving 14 for 4 with [0,3,4,12] pushes 14 and finds
							// 4 at index 2 with 3 below it. Steps becomes 2, and the stack becomes
							// [0,12,14].
							int steps = 1, prev = screenHistory[i-steps];
							while (prev == 3 || prev == 11 || prev == 10 || prev == 1 || prev == 12 || prev == 13 || prev == 17) {
								steps++;
								prev = screenHistory[i-steps];
							}
							for (int j=i+1; j < historyDepth; j++)
								screenHistory[j-steps] = screenHistory[j];
							historyDepth -= steps;
						} else {
							// For 12, when no 4 lies above the match, the stack is cut at the
							// match, dropping it and everything pushed after it. With a 4 above
							// it, nothing is removed.
							int j = i+1;
							while (j < historyDepth && screenHistory[j] != 4)
								j++;
							if (j == historyDepth) {
								historyDepth = i;
								break loop;
							}
						}
					}
				}
			} else if (id == 11) {
				for (int i=0; i < historyDepth; i++) {
					if (screenHistory[i] == id) {
						for (int j=i+1; j < historyDepth; j++)
							screenHistory[j-1] = screenHistory[j];
						historyDepth--;
						break;
					}
				}
			} else if ((id == 15 || id == 8 || id == 6 || id == 19 || id == 5)
				&& (oldId == 15 || oldId == 8))
				historyDepth--;
		
			// Navigate to our target screen.
			showScreen(id);
		}
	}

	/**
	 * Pops entries until id is on top, then goes back to it; with an empty stack it shows screen
	 * 0. Example: with [0,2,5], goBackTo(2) pops 5, then goBack pops 2 and shows it, leaving [0].
	 */
	public static void goBackTo(int id) {
		if (historyDepth > 0) {
			if (screenHistory[historyDepth-1] == id)
				goBack();
			else {
				historyDepth--;
				goBackTo(id);
			}
		} else
			navigateTo(0);
	}

	/**
	 * Requires a non-empty stack. Screen 6 becomes screen 0 when no navigation is running, and
	 * returning to 0 clears the stack.
	 */
	public static void goBack() {
		int navigateTo = screenHistory[--historyDepth];
		if (navigateTo == 6 && !navigator.isNavigating())
			navigateTo = 0;
		if (navigateTo == 0)
			historyDepth = 0;
		showScreen(navigateTo);
	}
	
	/**
	 * The id is the active screen's mode, so a screen must already have been shown.
	 */
	public static int getCurrentScreenId() {
		return activeScreen.mode;
	}

	/**
	 * Requires a non-empty stack.
	 */
	public static int peekHistory() {
		return screenHistory[historyDepth-1];
	}

	/**
	 * Key-repeat loop. With no key held, the thread sleeps on this instance's monitor until
	 * notified. Otherwise it waits 30 ms on screen 4 with no overlay, 500 ms after the first wake,
	 * and 250 ms after later ones.
	 */
	public void run() {
		while (true) {
			int keyCode;
			boolean isRepeat;
			synchronized (instance) {
				try {
					long delay;
					if (pendingKey == -1)
						delay = Long.MAX_VALUE;
					else
						delay = overlay == null && activeScreen != null && activeScreen.mode == 4 ? 30 : tickCount == 1 ? 500 : 250;
					wait(delay);
				} catch (InterruptedException ex) {
				}
				// Each wake counts a tick, and from the second tick on the key counts as a repeat.
				tickCount++;
				keyCode = pendingKey;
				isRepeat = tickCount > 1;
			}
			// A hidden canvas drops the held key, so nothing is dispatched to a screen that is not
			// visible.
			if (!((Displayable) getCanvas()).isShown()) {
				pendingKey = -1;
				keyCode = -1;
			}
			try {
				if (keyCode != -1 && tickCount > 0) {
					boolean handled = false;
					// The overlay gets the key before the screen. A key that is not handled stops
					// repeating.
					if (overlay != null) {
						handled = overlay.dispatchKey(keyCode, isRepeat);
					} else {
						handled = activeScreen.dispatchKey(keyCode, isRepeat);
					}
					if (!handled) {
						tickCount = 0;
						pendingKey = -1;
					}
				}
			} catch (Throwable ex) {
				logError("keyPressed", ex);
			}
		}
	}

	public static boolean isBusy() {
		boolean busy = false;
		boolean fullScreen = getCanvas().fullScreen;
		return busy;
	}

	/**
	 * Flips the flag that deliverPosition uses in the wake request, and shows a dialog with the
	 * new state.
	 */
	public static void toggleBacklight() {
		backlightEnabled = !backlightEnabled;
		showDialog("Bakgrundsbelysning", backlightEnabled ? "Bakgrundsbelysning p\u00e5" : "Bakgrundsbelysning av", null).scheduleAt(1000L);
	}

	/**
	 * Stores the request and notifies worker only on a change from false to true, and only when
	 * worker has been set.
	 */
	public static void setWakeRequested(boolean newValue) {
		boolean wakeLockQuery = worker != null && newValue && !wakeRequested;
		wakeRequested = newValue;
		if (wakeLockQuery)
			synchronized (worker) {
				worker.notify();
			}
	}
	
}
