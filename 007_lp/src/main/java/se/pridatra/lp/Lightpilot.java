/*
 * Startup, shutdown, navigation and device I/O for the MIDlet, kept almost entirely in static
 * state that the rest of the program reads directly. startApp shows a splash, opens the two record
 * stores, loads settings, waits out the splash, then shows the main menu and starts GPS, the key
 * thread and the SMS listener. Screens are created lazily and cached by id; pushScreen and
 * popScreen keep a bounded history stack of ids, and a modal Panel can sit over the current
 * screen. The run loop turns the single pending key into first presses and timed repeats for the
 * panel or screen. Position updates drive backlight control.
 */
package se.pridatra.lp;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import se.pridatra.lp.com.DataRequest;
import se.pridatra.lp.gui.AboutScreen;
import se.pridatra.lp.gui.AddressSearchPage;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.CityPicker;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.FavoritesScreen;
import se.pridatra.lp.gui.GpsInfoPage;
import se.pridatra.lp.gui.InfoPage;
import se.pridatra.lp.gui.LicenseScreen;
import se.pridatra.lp.gui.ListPanel;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.MainMenu;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MessageAlertPage;
import se.pridatra.lp.gui.MessagesScreen;
import se.pridatra.lp.gui.Navigator;
import se.pridatra.lp.gui.OptionListPage;
import se.pridatra.lp.gui.Panel;
import se.pridatra.lp.gui.PhoneSearchPage;
import se.pridatra.lp.gui.PoiInfoPage;
import se.pridatra.lp.gui.PoiSearch;
import se.pridatra.lp.gui.PoiSearchInputPage;
import se.pridatra.lp.gui.PoiSettingsPage;
import se.pridatra.lp.gui.RegionPicker;
import se.pridatra.lp.gui.RequestPanel;
import se.pridatra.lp.gui.RouteScreen;
import se.pridatra.lp.gui.RouteSearchPage;
import se.pridatra.lp.gui.SettingsScreen;
import se.pridatra.lp.gui.SplashCanvas;
import se.pridatra.lp.gui.StreetPicker;
import se.pridatra.lp.gui.TaskScheduler;
import se.pridatra.lp.gui.TextInputScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.AddressFormat;
import se.pridatra.lp.util.DeviceHelper;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.Waypoint;
import se.pridatra.lp.widget.ScreenListener;

/**
 * Only one instance exists at a time; it is stored in the static instance field, and its monitor
 * is what run() waits on for key events.
 */
public class Lightpilot extends MIDlet implements Runnable, MessageListener {
	
	public static String version = null;
	
	/**
	 * Index 0 and 1 map to the two stores opened in startApp; openStore reopens a slot that
	 * writeRecord closed and set to null.
	 */
	private static RecordStore[] recordStores = new RecordStore[2];
	
	/* Locks */
	public static Object sharedLock = new Object();
	/**
	 * Serializes all record reads and writes so a close inside writeRecord cannot race a read on
	 * the same cached store.
	 */
	private static Object recordLock = new Object();
	
	/* Settings */
	private static Constants settingsHolder = null;
	
	/* Screen / Context */
	private static BaseScreen[] screenCache = new BaseScreen[22]; // Only max one instance
	/**
	 * Screens 6 and 19 get altContext, a MainCanvas built with true; every other screen shares
	 * mainContext, which must exist before getScreen is first called.
	 */
	private static MainCanvas mainContext = null;
	private static MainCanvas altContext = null;
	
	/* Panel */
	private static TextInputScreen overlay = null;
	/**
	 * Modal overlay; while non-null, run() sends keys to it instead of the current screen.
	 */
	public static Panel currentPanel = null;
	/**
	 * Guards changes of currentPanel, currentScreen and pendingKey made by the navigation methods.
	 */
	public static Object navLock = new Object();
	
	/* Current screen */
	public static BaseScreen currentScreen = null;
	/**
	 * Stack of screen ids to return to, top at historyDepth - 1; pushScreen trims it so it never
	 * exceeds 12 entries.
	 */
	private static int[] screenHistory = new int[12]; // Max depth
	
	/**
	 * Number of valid entries in screenHistory; popScreen and getTopScreenId require it to be
	 * above zero.
	 */
	private static int historyDepth = 0;

	/* Top level */
	public static Lightpilot instance = null;
	
	/* UI worker */
	public static TaskScheduler uiHandler = null;
	
	/* Sensors */
	public static GpsProvider gps = null;
	/**
	 * Created in startApp after the first screen is shown; deliverPosition and popScreen rely on
	 * it.
	 */
	public static PositionTracker positionTracker = null;
	public static DeviceHelper deviceHelper = null;
	
	/* Overall control */
	public static long lastActivityTime = 0;
	/**
	 * Set by startApp and pauseApp only; no other shown code reads it.
	 */
	public static boolean paused = false;
	/**
	 * Ends the run() loop once destroyApp sets it and wakes the loop.
	 */
	public static boolean finished = false;
	
	/* SMS Server setup */
	public static MessageConnection smsConnection = null;
	
	/* Keyboard */
	public static int pendingKey = -1;
	
	/**
	 * Counts run() wake-ups for the key being held; a value above 1 marks a delivery as a repeat,
	 * and it drops to 0 when a handler declines the key.
	 */
	public static int tickCounter = 0;
	public static Object tickLock = new Object();
	
	/* Backlight */
	public static long lastLightTime = 0;
	/**
	 * Counts lit refreshes in deliverPosition; past 5 the lights are switched off and on once and
	 * the count restarts.
	 */
	public static int lightFlashCount = 0;
	/**
	 * Whether deliverPosition currently wants the lights kept on; changed only through
	 * setLightsHeld.
	 */
	private static boolean lightsHeld = false;
	/**
	 * When non-null, setLightsHeld and destroyApp notify it to wake it.
	 */
	private static Thread worker = null;
	/**
	 * User toggle flipped by toggleBacklight; when true, lights are held whenever
	 * deliverPosition's light conditions hold.
	 */
	public static boolean backlightOn = true;
	/**
	 * Set when deliverPosition switches the lights off; the next lit refresh may then clear and
	 * reschedule the display.
	 */
	public static boolean lightsOff = false;
	
	/* Device/platform info */
	public static String platformName = null;
	public static boolean isP990 = false;
	
	public static boolean debugFlag = false;
	
	/**
	 * Canvas of the current screen, so it needs currentScreen to be set, which first happens in
	 * showScreen(0) during startApp.
	 */
	public static MainCanvas getContext () {
		return currentScreen.canvas;
	}

	// -- MIDlet
	public Display display = null;
	public static final String placeholder = null;

	/**
	 * Full initialization runs only while display is null, which is on the first start and after
	 * destroyApp cleared it; a resume after pauseApp only logs.
	 */
	public void startApp() {
		paused = false;

		long startTime = 0;
		if (display == null) {
			try {
				// Setup top-level stuff
				instance = this;
				finished = false;
				display = Display.getDisplay(this);

				// Show splash
				Canvas cx = new SplashCanvas();
				cx.setFullScreenMode(true);
				display.setCurrent(cx);
				cx.repaint();
				cx.serviceRepaints();
				
				// Start of the splash period; the later wait keeps the splash up for at least 3000
				// ms in total.
				startTime = System.currentTimeMillis();
				
				// Extract platform info
				String platform = System.getProperty("microedition.platform");
				if (platform != null) {
					if (platform.indexOf("SonyEricssonP990") != -1) {
						Lightpilot.platformName = "SEp990";
						isP990 = true;
					}
					else if (platform.indexOf("SonyEricssonM600") != -1) {
						Lightpilot.platformName = "SEm600";
					} else
						Lightpilot.platformName = platform;
					Lightpilot.platformName = platform;
				}

				// Open record store(s)
				try {
					// Store 0 gets nine empty records so setRecord on ids 1 to 9 finds an existing
					// record; RMS numbers records from 1 and setRecord fails on an id that does
					// not exist.
					recordStores[0] = RecordStore.openRecordStore ("TeliaNavigator", true);
					if (recordStores[0].getNumRecords() < 9) {	// Reserve 9 spaces
						byte[] data = new byte[1];
						for (int i = 0; i < 9; i++)
							recordStores[0].addRecord (data, 0, 0);
					}
					// Store 1 gets two empty records, which readRecord and writeRecord address as
					// ids 257 and 258.
					recordStores[1] = RecordStore.openRecordStore ("TeliaNavigatorK", true);
					if (recordStores[1].getNumRecords() < 2) {	// Reserve 2 spaces
						byte[] data = new byte[1];
						for (int i = 0; i < 2; i++)
							recordStores[1].addRecord (data, 0, 0);
						
						// Migrate records
						data = readRecord (1);
						if (data != null)
							writeRecord(257, data, true);
						data = readRecord (8);
						if (data != null)
							writeRecord(258, data, true);
					} else {
						// Migrate records
						if (readRecord (257) == null) {
							byte[] data = readRecord (1);
							if (data != null)
								writeRecord(257, data, true);
						}
						if (readRecord (1) == null) {
							byte[] data = readRecord (8);
							if (data != null)
								writeRecord(1, data, true);
						}
						
					}
				} catch (Exception e) { }
			
				// Load settings
				Lightpilot.version = "1.8.1(6035)";
				// Settings live in record 4 of store 0; null means never saved or still the empty
				// reserved record.
				byte[] data = readRecord(4);
								
				// Values are reset before loading, so anything not present in the stored data
				// keeps its reset value; a load error is only logged so startup continues.
				Constants.reset();
				if (data != null) { // Exist
					try {
						Constants.load(data);
					} catch (Exception e) {
						logMessage("Settings: " + e);
					}
				}
				
				AddressFormat.init(this);
				Resources.load ();
				
				// Apply versioning updates
				if (Constants.buildNumber > 0) {
					// A stored build number older than this build's number is cleared together
					// with updateInfo. Example: stored 6000 is below 6035, so it becomes 0; stored
					// 7000 is kept; 0 skips the check.
					if (6035 > Constants.buildNumber) {
						Constants.buildNumber = 0;
						Constants.updateInfo = "";
					}
				}
				
			} catch (Exception e) {		
			}
			
			/* Set fonts */
			WidgetScreen.largeFont = new TextRenderer(64, 0, 8, 0, -1);
			WidgetScreen.titleFont = new TextRenderer(64, 0, 0, 0, -1);
			WidgetScreen.boldFont = new TextRenderer(64, 1, 0, 0, -1);
			WidgetScreen.smallFont = new TextRenderer(64, 1, 16, -1, -3);
			
			WidgetScreen.symbolFont = null;
			
			// Row and bar heights follow the font heights; margin is the title font height but at
			// least 16 pixels.
			WidgetScreen.lineHeight = WidgetScreen.boldFont.height + 5;
			WidgetScreen.barHeight = WidgetScreen.titleFont.height + 6;
			WidgetScreen.margin = Math.max (WidgetScreen.titleFont.height, 16);
			
			try {
				
				// Init UI worker
				uiHandler = new TaskScheduler ();
				
				lastActivityTime = System.currentTimeMillis ();
				
				// Wait for splash treshold
				long wait = 3000 - (System.currentTimeMillis () - startTime);
				if (wait > 0)
					try { synchronized (this) { wait (wait); } } catch (Exception e) { }
				
				// Setup first page
				mainContext = new MainCanvas(false);

				showScreen (0);
				
				// The license check is skipped while a data request is already pending.
				if (!DataRequest.isPending())
					LicenseScreen.checkLicense (false, false);
				
				positionTracker = new PositionTracker ();
				
				// Point-of-interest categories are loaded from record 9 of store 0.
				PoiCategory.load (readRecord (9), false);

				deviceHelper = DeviceHelper.getInstance ();
				deviceHelper.subscribe ((byte)40, (byte)1);

				// Catching Throwable rather than Exception keeps startup going when GPS creation
				// fails with an error; gps then stays null.
				try {
					gps = GpsProvider.create ();
				} catch (Throwable th) {
					logError("GPS", th);
				}
				
				// Starts the run() key loop on its own thread.
				Thread thread = new Thread (this);
				thread.start ();

	            try {
	                // Incoming SMS on this port call notifyIncomingMessage, which only schedules
	                // work on the UI handler.
	                smsConnection = (MessageConnection)Connector.open ("sms://:12082");
	                smsConnection.setMessageListener (this);
	            } catch (Exception e) {
	            	logError("SMS", e);
	            }
	            
	            currentScreen.refresh(false);
				
	            
				// Restore recent route if any
				if (Constants.lastRoute != null) {
					if (currentPanel == null) {
						String info;
						info = StringUtil.format ("Vill du återuppta tidigare rutt till '%1'?", Constants.lastRouteName);
						Lightpilot.setPanel (new ConfirmDialog ("Navigera", info, "Ja", "Nej", getScreen (0), (short)76, (short)77, (Panel)null));
					} else
						getScreen (0).handleCommand ((short)77);
				}
			} catch (Exception e) {
				// Failed to init
				if (mainContext == null)
					mainContext = new MainCanvas (false);
				showScreen (0);
				
				showInfo ("Init 2", e.toString (), null);
				logError("init2", e);
			}
		} else
			logError("start", null);
	}

	/**
	 * Only sets the flag; no resources are released, so startApp resumes with everything still in
	 * place.
	 */
	public void pauseApp() {
		paused = true;
		logError("pauseApp", null);
	}

	/**
	 * Settings are saved first, while the record stores are still open, and the stores are closed
	 * last.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			saveSettings ();
			
			display = null;

            if (gps != null) gps.stop ();
            if (uiHandler != null) uiHandler.stop ();
            if (deviceHelper != null) deviceHelper.close();

            for (int i = 0; i < screenCache.length; i++)
				screenCache[i] = null;
			
			if (smsConnection != null) smsConnection.close ();
			
			// Setting finished before notifying instance lets run() wake from its possibly endless
			// wait and leave its loop.
			finished = true;			
			synchronized (instance) {
				instance.notify ();
			}
			if (worker != null) {
				synchronized (worker) {
					worker.notify ();
				}
			}			
			if (recordStores[0] != null) {
				recordStores[0].closeRecordStore ();
				recordStores[0] = null;
			}
			if (recordStores[1] != null) {
				recordStores[1].closeRecordStore ();
				recordStores[1] = null;
			}
			// All statics are cleared, so a later startApp, which finds display null, performs a
			// full initialization again.
			settingsHolder = null;
			mainContext = null;
			altContext = null;
			overlay = null;
			currentPanel = null;
			currentScreen = null;
			instance = null;
			uiHandler = null;
			gps = null;
			positionTracker = null;
			deviceHelper = null;
			
			worker = null;
		} catch (Exception e) {
			logError("destroyApp", e);
		}
	}

	public void notifyIncomingMessage(MessageConnection incomingconnection) {
		// Runs on the messaging thread; the message is not read here but handed to the UI handler
		// as command 702 on the main menu after 10 ms.
		uiHandler.schedule(10L, (short)702, getScreen(0));
	}
	
	public final static void resetActivityTime () {
		lastActivityTime = System.currentTimeMillis ();
	}
	
	/**
	 * Creates a screen once per id from 0 to 21 and caches it, laying it out at creation. Example:
	 * the first getScreen(6) creates altContext and a RouteScreen on it; later calls return the
	 * same object. Ids 13 and 18 both build an OptionListPage, told apart by the id passed in.
	 */
	public static BaseScreen getScreen (int n) {
		BaseScreen screen = screenCache[n];
		if (screen == null) {
			// Create new if none is available
			MainCanvas cx = null;
			switch (n) {		
			case 6:
			case 19:
				if (altContext == null)
					altContext = new MainCanvas (true);
				cx = altContext;
				break;
			default:
				cx = mainContext;
			}
			
			switch (n) {
			case 0:
				screen = new MainMenu (cx);
				break;
			case 1:
				screen = new AddressSearchPage (cx);
				break;
			case 2:
				screen = new RegionPicker (cx);
				break;		
			case 3:
				screen = new StreetPicker (cx);
				break;
			case 4:
				screen = new RouteSearchPage (cx);
				break;
			case 5:
				screen = new Navigator (cx);
				break;
			case 6:
				screen = new RouteScreen (cx);
				break;
			case 7:
				screen = new InfoPage (cx);
				break;
			case 8:
				screen = new SettingsScreen (cx);
				break;
			case 9:
				screen = new CityPicker (cx);
				break;
			case 10:
				screen = new PoiSearch (cx);
				break;
			case 11:
                screen = new PoiSettingsPage(cx);
                break;
			case 12:
				screen = new PoiSearchInputPage (cx);
				break;
			case 13:
				screen = new OptionListPage (cx, n);
				break;
			case 14:
				screen = new PoiInfoPage (cx);
				break;
			case 15:
				screen = new FavoritesScreen (cx);
				break;		
			case 16:
				screen = new AboutScreen (cx);
				break;
			case 17:
				screen = new MessagesScreen (cx);
				break;
			case 18:
				screen = new OptionListPage (cx, n);
				break;
			case 19:
				screen = new PhoneSearchPage (cx);
				break;
			case 20:
				screen = new LicenseScreen (cx);
				break;
			case 21:
				screen = new GpsInfoPage (cx);
				break;
			default:
			}
			// Layout runs once here; showScreen lays out again only when the canvas size has
			// changed.
			screen.layout ();
			screenCache[n] = screen;
		}
		return screen;
	}		
	
	
	public static void showWidget (ScreenListener listener, short listenerID, String title, int maxLength, int constraints, String txt0, String txt1) {
		// One TextInputScreen is created on first use and reused for every later text input
		// request.
		if (overlay == null)
			overlay = new TextInputScreen ();
		overlay.show (listener, listenerID, title, maxLength, constraints, txt0, txt1);
	}
	
	// -- Location
	
	public static void deliverPosition (Waypoint p_location) {
		// An exception in the tracker or light code is only logged, and the canvas is still told
		// about the position afterwards.
		try {
			positionTracker.update (p_location);
			int status = positionTracker.getStatus ();
			int screenID = getCurrentScreenId();
			
			// Lights are wanted when status is other than 0 and 5, on screens 4 or 5, or when the
			// tracker asks for them. Example: status 3, not idle, 2500 left to go: held; 4000 left
			// and 600 to the turn: held only if the toggle or tracker demands it.
			if (!(status == 0 || status == 5) || screenID == 4 || screenID == 5 || positionTracker.isLightRequired()) {
				// Lit
				setLightsHeld (backlightOn || positionTracker.isLightRequired() || status == 1 || status == 2 || (!positionTracker.idle && status == 3 && (positionTracker.getDistanceLeft () < 3000 || positionTracker.getTurnDistance () < 500)));
			} else
				setLightsHeld (false);
	
			boolean lit = lightsHeld;
			
			// Lights are refreshed at most once every 10 seconds, and positions whose source is 2
			// never trigger a refresh.
			if (System.currentTimeMillis() - lastLightTime > 10 * 1000 && p_location.source != 2) {
				if (lit) {
					try {
						// If the lights had been switched off, the toggle is off and there was no
						// activity for 60 seconds, the display is cleared and command 74 is
						// scheduled on the main menu one second later.
						if (lightsOff && !backlightOn && System.currentTimeMillis() - lastActivityTime > 60 * 1000) {
							instance.display.setCurrent (null);
							uiHandler.schedule (1000L, (short)74, getScreen (0));
							lightsOff = false;
						}
						com.nokia.mid.ui.DeviceControl.setLights(0, 100);
						
						// The count is checked before it grows, so the off and on switch happens
						// on the seventh refresh and then on every sixth.
						if (lightFlashCount > 5) {
							com.nokia.mid.ui.DeviceControl.setLights(0, 0);
							com.nokia.mid.ui.DeviceControl.setLights(0, 100);
							lightFlashCount = 0;
						}
						lightFlashCount++;
						
						lastLightTime = System.currentTimeMillis();
					} catch (Throwable th) {
						try {
							com.nokia.mid.ui.DeviceControl.setLights(0, 0);
							com.nokia.mid.ui.DeviceControl.setLights(0, 100);
						} catch (Throwable t1) {	
						}
					}
				} else {
					// Lights are switched off only on screen 4 or with status 3, and only after 60
					// seconds without activity; lightsOff records this.
					if (getCurrentScreenId() == 4 || positionTracker.getStatus () == 3) {
						if (System.currentTimeMillis() - lastActivityTime > 60 * 1000) {
							lightsOff = true;
							com.nokia.mid.ui.DeviceControl.setLights(0, 0);
						}
					}
				}
			}
		} catch (Exception e) {
			logError("deliverPos", e);
		}
		
		getContext ().onPositionUpdate();
	}
		
	// -- Device I/O utils
	private static RecordStore openStore (int n) throws RecordStoreException {
		RecordStore store = recordStores[n];
		if (store == null) {
			store = RecordStore.openRecordStore ("TeliaNavigator" + (n == 0 ? "" : "K"), true);
			recordStores[n] = store;
		}
		return store;
	}
		
	/**
	 * The id encodes store and record: store is id / 255 and record is id & 0xff. Example: 257 is
	 * record 1 of store 1, 9 is record 9 of store 0. Missing, empty and one-byte records all
	 * return null.
	 */
	public static byte[] readRecord(int p_recordId) {
		try {
			synchronized (recordLock) {
				byte[] data = openStore (p_recordId  /255).getRecord (p_recordId & 0xff);
				return data == null || data.length <= 1 ? null: data;
			}
			
		} catch (RecordStoreException rse) {
			// A dialog is shown only once a screen exists, since setPanel needs the current
			// canvas; when an alert is already up, its originator is reused instead of stacking on
			// the alert.
			if (currentScreen != null)
				showInfo ("Information", "Kunde ej komma åt minnet.\nVänligen kontrollera tillgängligt minne och ev. minneskort.", currentPanel != null && currentPanel instanceof MessageAlertPage ? ((MessageAlertPage)currentPanel).originator : currentPanel);
			logError("getSettings " + p_recordId, rse);
		} catch (Exception e) {
			logError("getSettings " + p_recordId, e);
		}
		return null;
	}

	
	/**
	 * Uses the same id encoding as readRecord and setRecord, so the target record must already
	 * exist, which is why startApp reserves records. With p_close the store is closed and its slot
	 * cleared, so the next access reopens it.
	 */
	public static void writeRecord(int p_recordId, byte[] p_data, boolean p_close) {
		try {
			synchronized (recordLock) {
				int store = p_recordId / 255;
				RecordStore rs = openStore(store);
				rs.setRecord(p_recordId & 0xff, p_data, 0, p_data.length);
				if (p_close) {
					rs.closeRecordStore();
					recordStores[store] = null;
				}
			}
			
		} catch (RecordStoreException rse) {
			if (currentScreen != null)
				showInfo ("Information", "Kunde ej komma åt minnet.\nVänligen kontrollera tillgängligt minne och ev. minneskort.", currentPanel != null && currentPanel instanceof MessageAlertPage ? ((MessageAlertPage)currentPanel).originator : currentPanel);
			logError("setSettings " + p_recordId + " " + (p_data != null ? p_data.length : -1), rse);
		} catch (Exception e) {
			logError("setSettings", e);
		}
	}

	/**
	 * Settings go to record 4 of store 0, the record startApp reads them from; closing the store
	 * pushes the data out at once.
	 */
	public static void saveSettings () {
		try {
			writeRecord (4, Constants.serialize (), true);
		} catch (Exception e) {
			logError("saveSettings", e);
		}
	}

	/**
	 * The body is empty, so every logging call in this class has no effect; logMessage below is
	 * the same.
	 */
	public static void logError(String description, Throwable throwable) {
		
	}
	
	public static void logMessage(String message) {
		
	}
	
	// -- UI
	
	public static void showMessage (int messageID, Object messageObject) {
		showMessageOn (messageID, messageObject, null);
	}
	
	/**
	 * The message id picks the reaction: 60 and 61 show an alert with one extra command, 46 or 45;
	 * 67 expects a String[2] for license activation; 73 expects an Object[] of title and Vector;
	 * 70 shows the given string; 1003 closes an open RequestPanel; 68 asks for SMS permission with
	 * command 44. Other ids show their text from StringUtil.
	 */
	public static void showMessageOn (int messageID, Object messageObject, Panel onPanel) {
		try {
			MessageAlertPage alert;
			if (messageID == 60) {
				alert = new MessageAlertPage ("Information", StringUtil.getMessage (messageID), onPanel);
				// Offer a new key
				alert.commands = new MenuCommand[1];
				alert.commands[0] = MenuCommand.create ("Ny nyckel", (short)46, 1);
				setPanel (alert);
			} else if (messageID == 67) {
				String[] names = (String[])messageObject;
				LicenseScreen.activate (names[0], names[1]);
			} else if (messageID == 73) {
				Object[] data = (Object[])messageObject;
				String title = (String)data[0];
				Vector items = ((Vector)data[1]);
				setPanel (new ListPanel (title, items));
			} else if (messageID == 70) {
				showInfo ("Information", (String)messageObject, onPanel);
			} else if (messageID == 1003) {
				if (currentPanel instanceof RequestPanel)
					clearPanel ();
			} else if (messageID == 68) {
				setPanel (new ConfirmDialog ("Licensaktivering",
						StringUtil.format ("Innan du kan börja använda Pathfinder måste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till %1.", "12345") +"\n" +
						"Pathfinder kan skicka detta SMS automatiskt. Vill du tillåta detta?",
						"Ok", "Avbryt", getScreen (0), (short)44, (short)-1, onPanel));
			} else if (messageID == 61) {
				alert = new MessageAlertPage ("Information", StringUtil.getMessage (messageID), onPanel);
				// Offer to extend
				alert.commands = new MenuCommand[1];
				alert.commands[0] = MenuCommand.create ("Förläng", (short)45, 1);
				setPanel (alert);
			} else {
				showInfo ("Information", StringUtil.getMessage (messageID), onPanel);
			}
		} catch (Exception e) {
			logError("reportError", e);
		}
	}
	
	/**
	 * A prompt is shown only when there is no request or it is ready; otherwise nothing changes
	 * and false is returned.
	 */
	public static boolean showDevicePrompt (String title, DataRequest request) {
		synchronized (navLock) {
			if (request == null || request.isReady()) {
				setPanel (new RequestPanel (title, request));
				return true;
			} else
				return false;
		}
	}
	
	// -- Input loop

	public static void handleKeyEvent(int key, int actionID) {
		// Only a RequestPanel receives these events, and a repaint is forced only when its update
		// reports a change.
		if (currentPanel != null && currentPanel instanceof RequestPanel && ((RequestPanel)currentPanel).update(key, actionID))
			((Canvas)getContext()).serviceRepaints();
	}
	
	// ---- Navigation
	
	public static void setPanel (Panel page) {
		// Clearing pendingKey stops a key held before the switch from being delivered to the new
		// panel.
		synchronized (navLock) {
			currentPanel = page;
			pendingKey = -1;
			if (currentPanel != null)
				getContext ().invalidate ();
			getContext ().refresh(false);
		}
		// Flush repaints
		((Canvas)getContext()).serviceRepaints();
	}
	
	/**
	 * Does nothing when no panel is open; otherwise the screen is told the panel closed and the
	 * canvas is redrawn.
	 */
	public static void clearPanel () {
		synchronized (navLock) {
			if (currentPanel != null) {
				currentPanel = null;
				pendingKey = -1;
				if (currentScreen != null)
					currentScreen.onPanelClosed ();
				getContext ().invalidate ();
				getContext ().refresh(false);
			}
		}
	}

	/**
	 * Returns the page so callers can act on it further, as toggleBacklight does with closeAfter.
	 */
	public static MessageAlertPage showInfo(String title, String message, Panel originator) {
		MessageAlertPage page;
		page = new MessageAlertPage (title, message, originator);
		setPanel (page);
		return page;
	}
	
	/**
	 * The canvas is laid out again only when its size differs from the size the screen last
	 * recorded, and the display is switched only when another canvas is current.
	 */
	private static void showScreen (int pageID) {
		synchronized (navLock) {
			pendingKey = -1;
				currentScreen = getScreen (pageID);
				currentScreen.onShow ();
	
				// Resize if necessary
				int height = ((Displayable)currentScreen.canvas).getHeight();
				int width = ((Displayable)currentScreen.canvas).getWidth();
				if (currentScreen.width != width || currentScreen.height != height) {
					currentScreen.width = width;
					currentScreen.height = height;
					currentScreen.layout();
				}
			
				Display d = instance.display;
				if (d.getCurrent() != currentScreen.canvas)
					d.setCurrent (currentScreen.canvas);
				
				currentScreen.canvas.invalidate ();
				
				currentScreen.canvas.refresh(false);
		}
	}
	
	/**
	 * Going to screen 0 empties the history; any other id leaves the history unchanged.
	 */
	public static void navigateTo (int screenID) {
		if (screenID == 0)
			historyDepth = 0;
		showScreen (screenID);
	}
	
	public static void pushScreen (int screenID, boolean sticky) {
		int curScreenID = getCurrentScreenId();

		// A sticky push closes any open panel first, without redrawing, since a redraw follows
		// anyway.
		if (sticky) {
			// Clear possible previous info modal
			synchronized (navLock) {
				if (currentPanel != null) {
					currentPanel = null;
					pendingKey = -1;
					if (currentScreen != null)
						currentScreen.onPanelClosed ();
				}
			}
		}
		
		// Re-selecting the current screen only refreshes it and leaves the history untouched.
		if (screenID == curScreenID) {
			// Re-select same page
			if (sticky)
				getContext ().invalidate();
			getScreen (screenID).refresh(false);
			return;
		}

		// The history holds 12 entries; when full, the oldest entry above the bottom one (usually
		// the main menu, which the trimming below relies on) is dropped.
		if (historyDepth == screenHistory.length) {
			// Example: at depth 12, entries 2 to 11 move to slots 1 to 10 and depth becomes 11, so
			// slot 0 stays and the entry in slot 1 is lost.
			System.arraycopy(screenHistory, 2, screenHistory, 1, historyDepth - 2);
			--historyDepth;
		}
		// The screen being left is pushed so popScreen can return to it.
		screenHistory[historyDepth++] = curScreenID;
		
		// Pushing 4, 11 or 12 removes an earlier visit. Example for 4: history [0,1,4,3,12], 4 at
		// index 2; the 1 below it is in the skipped set, the 0 is not, so leftShift is 2 and the
		// history becomes [0,3,12].
		if (screenID == 4 || screenID == 12 || screenID == 11) {
			for (int i = 0; i < historyDepth; i++) {
				if (screenHistory[i] == screenID) {
					if (screenID != 12) {
						int leftShift = 1;
						while (true) {
							int topPageID = screenHistory[i - leftShift];
							if (topPageID == 3 || topPageID == 11 || topPageID == 10 || topPageID == 1 ||
									topPageID == 12 || topPageID == 13 || topPageID == 17) {
								leftShift++;
							} else {
								for (int x = i + 1; x < historyDepth; x++)
									screenHistory[x - leftShift] = screenHistory[x]; // Move back page
								historyDepth-=leftShift;
								break;
							}
						}
					} else { // Look for screen 4 further up the history
			
						// For 12: an earlier 12 with no 4 above it cuts the history at that point.
						// Example: from 14 with history [0,10,12], 14 is pushed and the cut leaves
						// [0,10], so back returns to 10.
						int j;
						for (j = i + 1; j < historyDepth; j++) {
							if (screenHistory [j] == 4) {
								break;
							}					
						}
						if (j == historyDepth) {
							historyDepth = i;
							break;
						}
					}
				}
			}
		} else if (screenID == 11 || screenID == 20) {
			// If the target is already in the history, its first occurrence is removed by shifting
			// the later entries down one.
			for (int i = 0; i < historyDepth; i++) {
				if (screenHistory[i] == screenID) {
					for (int x = i + 1; x < historyDepth; x++)
						screenHistory[x - 1] = screenHistory[x]; // Move back page
					--historyDepth;
					break;
				}					
			}
		} else if ((screenID == 15 || screenID == 8 || screenID == 6 ||
				screenID == 19 || screenID == 5) && 
				(curScreenID == 15 || curScreenID == 8)) {
			// Leaving 15 or 8 for one of these screens drops the entry just pushed, so going back
			// skips 15 or 8. Example: from 8 to 5, 8 is pushed and removed again.
			--historyDepth;
		}		
		
		showScreen (screenID);
	}
	
	/**
	 * Drops entries from the top until the wanted id is on top, then pops to it. Example: history
	 * [0,4,10,14] and backTo(4) drops 14 and 10, then shows 4 with depth 1; if the id is never
	 * found, the main menu is shown.
	 */
	public static void backTo (int screenID) {
		if (historyDepth > 0) {
			if (screenHistory[historyDepth - 1] == screenID)
				popScreen ();
			else {
				--historyDepth;
				backTo (screenID);
				return;
			}
		} else
			navigateTo (0);
	}
	
	public static void popScreen () {
		// Requires historyDepth above zero. A route screen is replaced by the main menu when the
		// tracker has no route, and returning to the main menu empties the history.
		int pageID = screenHistory[--historyDepth];		
		if (pageID == 6 && !positionTracker.hasRoute ())
			pageID = 0;
		if (pageID == 0)
			historyDepth = 0;
		
		showScreen (pageID);
	}
	
	public static int getCurrentScreenId() {
		return currentScreen.id;
	}
	
	/**
	 * Requires historyDepth above zero; the value is the id popScreen would return to.
	 */
	public static int getTopScreenId() {
		// Returns the screen id one level down the history
		return screenHistory[historyDepth - 1];
	}
	
	
	// -- Event loop
	public void run() {
		// With no key pending the thread waits until notified; while a key is held it polls, 30 ms
		// on screen 4 with no panel, otherwise 500 ms after the first delivery and 250 ms after
		// that. With tickCounter at 0 at the press, the first delivery is not a repeat and repeats
		// begin half a second later.
		while (!finished) {
			boolean repeat = false;
			int _keyCode;
			synchronized (instance) {
				try {
					instance.wait (pendingKey == -1 ? Long.MAX_VALUE : (currentPanel == null && currentScreen != null && currentScreen.id == 4 ? 30 : (tickCounter == 1 ? 500 : 250))); // Poll
				} catch (InterruptedException e) {			
				}
				tickCounter++;
				
				_keyCode = pendingKey;
				repeat = tickCounter > 1;
			}

			// A key held while the canvas is hidden is dropped, so nothing repeats into an
			// invisible screen.
			if (!((Displayable)getContext()).isShown()) {
				pendingKey = -1;
				_keyCode = -1;
			}
			try {
				if (_keyCode != -1 && tickCounter > 0) {
					boolean processed = currentPanel != null ? currentPanel.handleKey (_keyCode, repeat) :  currentScreen.handleKey (_keyCode, repeat);
					// When the handler declines the key, both the counter and pendingKey are
					// reset, so the next wait is unbounded again.
					if (!processed) { // Clear
						tickCounter = 0;
						pendingKey = -1;
					}
				}
			} catch (Throwable th) {
				logError("keyPressed", th);
			}
		}
	}

	/**
	 * Reads the lit flag of the current screen's canvas, so it needs a current screen.
	 */
	public static boolean isLit () {
		boolean lit = false;
		MainCanvas cx;
		cx = getContext ();
		boolean canvasLit = cx.lit;
		lit = canvasLit;

		return lit;
	}
	
	public static void toggleBacklight() {
		backlightOn = !backlightOn;
		// The confirmation panel closes itself after 1000 ms.
		showInfo("Bakgrundsbelysning", backlightOn ? "Bakgrundsbelysning på" : "Bakgrundsbelysning av", null).closeAfter(1000L);
	}

	public static void setLightsHeld (boolean held) {
		// The worker is woken only when lights change from not held to held and a worker exists;
		// releasing them wakes nothing.
		boolean notify = worker != null && held && !lightsHeld;
			
		lightsHeld = held;
		
		// Wake lights thread
		if (notify)
			synchronized (worker) {
				worker.notify ();
			}
	}
}
