/*
 * Boots the navigation app, owns the process-wide state and moves the user between cached screens.
 * startApp shows a splash and runs init synchronously. init opens and migrates two record stores,
 * loads settings, builds view 0, picks the first server step, starts routing, GPS, the key-repeat
 * thread and an SMS listener. Screens are built lazily by getView and shown through activateView,
 * with navigateTo, goBack and popHistory keeping a pruned back stack. Dialogs overlay the current
 * view and are swapped under dialogLock. Position updates flow through deliverPosition into
 * routing, report sampling and backlight control. destroyApp saves settings, wakes the key thread
 * so it can exit and clears the statics.
 */
package se.pridatra.lp;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.LocationTracker;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.ActivationScreen;
import se.pridatra.lp.gui.AddressSearchForm;
import se.pridatra.lp.gui.Page;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.ConnectingScreen;
import se.pridatra.lp.gui.CountryPickerScreen;
import se.pridatra.lp.gui.DestinationScreen;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.DirectorySearchForm;
import se.pridatra.lp.gui.EventScheduler;
import se.pridatra.lp.gui.FavoriteEditScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.GpsConnectScreen;
import se.pridatra.lp.gui.GpsInfoScreen;
import se.pridatra.lp.gui.GuidanceScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.MainMenu;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.MessageDialog;
import se.pridatra.lp.gui.NavigationInfoScreen;
import se.pridatra.lp.gui.PoiCategoryScreen;
import se.pridatra.lp.gui.PositionInfoScreen;
import se.pridatra.lp.gui.PurchaseScreen;
import se.pridatra.lp.gui.ReportScreen;
import se.pridatra.lp.gui.ReportSettingsForm;
import se.pridatra.lp.gui.ResultListScreen;
import se.pridatra.lp.gui.RouteNavigateScreen;
import se.pridatra.lp.gui.RouteSearchScreen;
import se.pridatra.lp.gui.ServicesScreen;
import se.pridatra.lp.gui.SettingsScreen;
import se.pridatra.lp.gui.SplashCanvas;
import se.pridatra.lp.gui.TextInputScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.gui.WeatherLocationScreen;
import se.pridatra.lp.gui.RouteEditScreen;
import se.pridatra.lp.gui.CredentialsScreen;
import se.pridatra.lp.gui.FindMenuScreen;
import se.pridatra.lp.gui.RoutePlannerScreen;
import se.pridatra.lp.gui.SettingsScreen2;
import se.pridatra.lp.gui.DisplaySettingsScreen;
import se.pridatra.lp.gui.RouteOptionsForm;
import se.pridatra.lp.gui.OptionsForm;
import se.pridatra.lp.gui.SpeedAlertScreen;
import se.pridatra.lp.gui.LanguageScreen;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.VoiceOutput;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.poi.PoiCategory;

public class Lightpilot extends MIDlet implements Runnable, MessageListener {
   public static String appVersion = null;
   /**
    * Slot 0 holds the "Navigation" store and slot 1 holds "NavigationK". A null slot is reopened
    * on demand by openStore.
    */
   private static RecordStore[] recordStores = new RecordStore[2];
   public static Object syncLock = new Object();
   public static Object recordLock = new Object();
   /**
    * One lazily built screen per view id from 0 to 50, reused until destroyApp clears the array.
    */
   private static Page[] screenCache = new Page[51];
   public static MainCanvas mainState = null;
   /**
    * Created on first need by getView for views 3, 5 and 17, which draw on this canvas rather than
    * mainState.
    */
   public static MainCanvas altState = null;
   private static TextInputScreen popup = null;
   public static DialogScreen currentDialog = null;
   public static Object dialogLock = new Object();
   public static Page currentView = null;
   /**
    * Back stack of the view modes that were left, managed by navigateTo, goBack and popHistory.
    * historySize is the number of live entries.
    */
   private static int[] history = new int[12];
   private static int historySize = 0;
   public static Lightpilot instance = null;
   public static EventScheduler controller = null;
   public static PositionTracker locator = null;
   public static RouteNavigator navigation = null;
   public static VoiceOutput audio = null;
   /**
    * Read by updateLights for the 60 s backlight timeout.
    */
   public static long lastActivity = 0L;
   /**
    * Read by isRecentlyActive for its 20 minute window.
    */
   public static long lastInteraction = 0L;
   /**
    * With lastPosition, throttles report samples in deliverPosition by time and by distance from
    * the last sample.
    */
   public static long lastDelivery = 0L;
   public static CompassBar lastPosition = null;
   public static boolean paused = false;
   public static boolean destroyed = false;
   public static MessageConnection smsConnection = null;
   /**
    * Key held down, or -1 when none. The run loop only dispatches while this is not -1, and every
    * dialog or view switch resets it.
    */
   public static int pendingKey = -1;
   /**
    * Counts wakes of the run loop for the held key. Values above 1 mark the dispatch as a repeat.
    */
   public static int keyRepeat = 0;
   public static long lastTick = 0L;
   public static Object lightsLock = new Object();
   /**
    * Time of the last full-level backlight call, compared against lastActivity and a 10 s interval
    * in updateLights.
    */
   private static long lastLightTime = 0L;
   public static int startCount = 0;
   /**
    * Latest wish from refreshPosition, and it forces a full-level backlight refresh on every
    * position.
    */
   private static boolean lightsRequested = false;
   private static Thread thread = null;
   public static boolean lightsActive = false;
   public static String platform = null;
   public static boolean debugEnabled = false;
   public static boolean sessionStarted = false;
   public static boolean e70Device = false;
   public static int licenseRequests = 0;
   public Display display = null;
   private SplashCanvas splash = null;
   public static final String BUILD_PREFIX = null;
   public static final String BUILD_SUFFIX = null;

   /**
    * Every screen draws on the canvas of the current view, so this fails with a
    * NullPointerException until a view has been activated.
    */
   public static MainCanvas currentCanvas() {
      return currentView.midlet;
   }

   /**
    * A null display marks a first start, or a start after destroyApp cleared it. Any other call is
    * a resume from pause, which only repaints.
    */
   public void startApp() {
      paused = false;
      if (this.display == null) {
         try {
            instance = this;
            destroyed = false;
            this.display = Display.getDisplay(this);
            this.splash = new SplashCanvas();
            this.splash.setFullScreenMode(true);
            this.display.setCurrent(this.splash);
            this.splash.repaint();
            NavigationUtils.repaintAsync(this.splash);
         } catch (Throwable ignored) {
            ;
         }

         // Runs on the platform's startApp call, so the splash stays up while init loads data and
         // waits out its minimum time.
         this.init();
      } else {
         logError("start", (Throwable)null);
         currentCanvas().repaint();
      }

   }

   /**
    * Startup in a fixed order: stores and settings first, then fonts, the splash wait, the first
    * view, the server step, then routing, GPS, key thread and SMS. Failures in the data phase are
    * swallowed so the UI still comes up. Failures after that fall back to view 0 with an error
    * message.
    */
   public void init() {
      long startTime = System.currentTimeMillis();

      try {
         controller = new EventScheduler();
         // Only a platform string containing "E70" sets e70Device. A null property leaves it
         // false.
         platform = System.getProperty("microedition.platform");
         if (platform != null && platform.indexOf("E70") != -1) {
            e70Device = true;
         }

         try {
            recordStores[0] = RecordStore.openRecordStore("Navigation", true);
            // RMS ids start at 1, so appending 13 empty records to a fresh store makes ids 1 to
            // 13 usable by setRecord (13 holds the hybrid map settings).
            if (recordStores[0].getNumRecords() < 13) {
               byte[] blank = new byte[]{0};

               for(int index = 0; index < 13; ++index) {
                  recordStores[0].addRecord(blank, 0, 0);
               }
            }

            // A fresh second store gets two empty records, ids 1 and 2. The values from records 1
            // and 8 are then copied into it through indices 257 (store 1, record 1) and 258 (store
            // 1, record 2).
            recordStores[1] = RecordStore.openRecordStore("NavigationK", true);
            if (recordStores[1].getNumRecords() < 2) {
               byte[] blank = new byte[]{0};

               for(int index = 0; index < 2; ++index) {
                  recordStores[1].addRecord(blank, 0, 0);
               }

               byte[] firstRecord = loadRecord(1);
               if (firstRecord != null) {
                  // close=true closes the store after the write, so each later load reopens it
                  // through openStore.
                  saveRecord(257, firstRecord, true);
               }

               byte[] eighthRecord = loadRecord(8);
               if (eighthRecord != null) {
                  saveRecord(258, eighthRecord, true);
               }
            } else {
               // On an existing second store, an empty 257 is filled from record 1, then an empty
               // record 1 is filled from record 8.
               byte[] migrated;
               if (loadRecord(257) == null) {
                  migrated = loadRecord(1);
                  if (migrated != null) {
                     saveRecord(257, migrated, true);
                  }
               }

               if (loadRecord(1) == null) {
                  migrated = loadRecord(8);
                  if (migrated != null) {
                     saveRecord(1, migrated, true);
                  }
               }
            }
         } catch (Exception ignored) {
            ;
         }

         // The number in brackets matches the 14692 bound checked below.
         appVersion = "1.11.2(14692)";
         // Record 4 is the settings blob written by saveSettings. initHistory runs first so a
         // missing or unreadable blob still leaves the history initialised.
         byte[] settingsData = loadRecord(4);
         Settings.initHistory();
         if (settingsData != null) {
            try {
               Settings.load(settingsData);
            } catch (Exception settingsError) {
               log("Settings: " + settingsError);
            }
         }

         Country.load(this);
         Skin.selectPalette();
         // A stored positive xOffset below 14692 is cleared together with serverUrl. For example
         // 12000 becomes 0 and serverUrl becomes "".
         if (Settings.xOffset > 0 && 14692 > Settings.xOffset) {
            Settings.xOffset = 0;
            Settings.serverUrl = "";
         }
         Settings.loadResources("sv");
      } catch (Exception ignored) {
         ;
      }

      // Runs outside the try above, so list styles exist even when loading failed, and before any
      // view is built.
      initFonts();

      try {
         lastActivity = System.currentTimeMillis();
         lastInteraction = lastActivity;
         // Pads the splash to at least 2000 ms. If init has taken 700 ms, it waits 1300 ms. If
         // init has taken longer, it does not wait.
         long remainingSplash = 2000L - (System.currentTimeMillis() - startTime);
         if (remainingSplash > 0L) {
            try {
               synchronized(this) {
                  this.wait(remainingSplash);
               }
            } catch (Exception ignored) {
               ;
            }
         }

         // View 0 draws on mainState, so the canvas has to exist before activateView(0).
         mainState = new MainCanvas(false);
         activateView(0);
         this.splash.clearImage();
         this.splash = null;
         // Without a restored session the activation screen opens. With a session but showLabels
         // off, a progress dialog runs the EULA request. Otherwise favourites are fetched and the
         // command server starts.
         if (!ServerRequest.restoreSession()) {
            ActivationScreen.showActivation(false, false);
         } else if (!Settings.showLabels) {
            showRequest("H\u00e4mtar data", ServerRequest.createEulaRequest(getView(0)), false, (short)-1, (ListScreen)null);
         } else {
            FavouritesScreen favourites = (FavouritesScreen)getView(2);
            favourites.fetchData(true);
            // The local control server runs behind activation and the accepted EULA.
            CommandServer.getInstance();
         }

         // deliverPosition and refreshPosition dereference navigation, which is built here before
         // the tracker starts.
         navigation = new RouteNavigator();
         PoiCategory.load(loadRecord(9), false);
         audio = VoiceOutput.create();
         audio.sendCode((byte)40, (byte)1);

         try {
            // A failing tracker is only logged, and startup continues without GPS.
            locator = PositionTracker.createInstance();
            locator.start();
         } catch (Throwable gpsError) {
            logError("GPS", gpsError);
         }

         (new Thread(this)).start();

         // Opens an SMS listener on port 12102. Incoming messages arrive in notifyIncomingMessage.
         // The key-repeat thread has just been started on this instance.
         try {
            smsConnection = (MessageConnection)Connector.open("sms://:12102");
            smsConnection.setMessageListener(this);
         } catch (Exception smsError) {
            logError("SMS", smsError);
         }

         currentView.updateDisplay(false);
         // A saved route offers to resume with codes 76 (yes) and 77 (no). If a dialog is already
         // up, code 77 is sent straight to view 0, the same as answering no.
         if (Settings.resumePosition != null) {
            if (currentDialog == null) {
               String question = NavigationUtils.fillFirstArg("Vill du \u00e5teruppta tidigare rutt till '%1'?", Settings.resumeName);
               showDialog(new ConfirmDialog("Navigera", question, "Ja", "Nej", getView(0), (short)76, (short)77, (short)77, (DialogScreen)null));
            } else {
               getView(0).onCode((short)77);
            }
         }
      } catch (Exception initError) {
         // The failure may come before the canvas or view 0 exists, so both are rebuilt before the
         // message is shown.
         if (mainState == null) {
            mainState = new MainCanvas(false);
         }

         activateView(0);
         showMessage("Init 2", initError.toString(), (DialogScreen)null);
         logError("init2", initError);
      }

   }

   /**
    * Only sets the flag. Threads, GPS and the SMS listener keep their state.
    */
   public void pauseApp() {
      paused = true;
      logError("pauseApp", (Throwable)null);
   }

   /**
    * Saves settings first, then stops services, wakes the key thread and closes both stores. All
    * statics are cleared so a later startApp sees a null display and runs init again.
    */
   public void destroyApp(boolean unconditional) {
      try {
         saveSettings();
         this.display = null;
         if (locator != null) {
            locator.stop();
         }

         if (controller != null) {
            controller.shutdown();
         }

         if (audio != null) {
            audio.close();
         }

         for(int index = 0; index < screenCache.length; ++index) {
            screenCache[index] = null;
         }

         if (smsConnection != null) {
            smsConnection.close();
         }

         // Set before the notify so the run loop returns as soon as it wakes.
         destroyed = true;
         synchronized(instance) {
            instance.notify();
         }

         if (thread != null) {
            synchronized(thread) {
               thread.notify();
            }
         }

         if (recordStores[0] != null) {
            recordStores[0].closeRecordStore();
            recordStores[0] = null;
         }

         if (recordStores[1] != null) {
            recordStores[1].closeRecordStore();
            recordStores[1] = null;
         }

         // Any code still holding these statics after this point sees nulls.
         mainState = null;
         altState = null;
         popup = null;
         currentDialog = null;
         currentView = null;
         instance = null;
         controller = null;
         locator = null;
         navigation = null;
         audio = null;
         thread = null;
      } catch (Exception destroyError) {
         logError("destroyApp", destroyError);
      }

   }

   /**
    * Does not read the message here. It schedules code 902 for view 0 through the event scheduler
    * after 10 ms.
    */
   public void notifyIncomingMessage(MessageConnection connection) {
      controller.schedule(10L, (short)902, getView(0));
   }

   /**
    * Refreshes both timestamps, which restarts the 60 s backlight timeout and the 20 minute
    * activity window. It also reopens the location provider. A tracker that is not a
    * LocationTracker throws here and is only logged.
    */
   public static final void recordActivity() {
      lastActivity = System.currentTimeMillis();
      lastInteraction = lastActivity;
      if (locator != null) {
         try {
            ((LocationTracker)locator).openProvider();
         } catch (Throwable activityError) {
            logError("activity", activityError);
         }
      }

   }

   /**
    * Builds the screen for viewId on first request, lays it out once and caches it. Later calls
    * return the same instance.
    */
   public static Page getView(int viewId) {
      Page screen = screenCache[viewId];
      if (screen == null) {
         MainCanvas canvas = mainState;
         // Views 5, 3 and 17 share the alternate canvas, so switching between them and other views
         // changes the Displayable.
         if (viewId == 5 || viewId == 3 || viewId == 17) {
            if (altState == null) {
               altState = new MainCanvas(true);
            }

            canvas = altState;
         }

         switch(viewId) {
         case 0:
            screen = new MainMenu(canvas);
            break;
         case 1:
            screen = new AddressSearchForm(canvas);
            break;
         case 2:
            screen = new FavouritesScreen(canvas);
            break;
         case 3:
            screen = new MapScreen(canvas);
            break;
         case 4:
            screen = new RouteNavigateScreen(canvas);
            break;
         case 5:
            screen = new GuidanceScreen(canvas);
            break;
         case 6:
            screen = new GpsInfoScreen(canvas);
            break;
         case 7:
            screen = new DestinationScreen(canvas);
            break;
         case 8:
            screen = new FavoriteEditScreen(canvas);
            break;
         case 9:
            screen = new RouteSearchScreen(canvas);
            break;
         case 10:
            // One class serves ids 10, 11, 16 and 22 and takes the id to tell them apart.
            screen = new ResultListScreen(canvas, viewId);
            break;
         case 11:
            screen = new ResultListScreen(canvas, viewId);
            break;
         case 12:
            screen = new PoiCategoryScreen(canvas);
            break;
         case 13:
            screen = new SettingsScreen(canvas);
            break;
         case 14:
            screen = new CountryPickerScreen(canvas);
            break;
         case 15:
            screen = new DirectorySearchForm(canvas);
            break;
         case 16:
            screen = new ResultListScreen(canvas, viewId);
            break;
         case 17:
            screen = new PositionInfoScreen(canvas);
            break;
         case 18:
            screen = new ActivationScreen(canvas);
            break;
         case 19:
            screen = new PurchaseScreen(canvas);
            break;
         case 20:
            screen = new GpsConnectScreen(canvas);
            break;
         case 21:
            screen = new NavigationInfoScreen(canvas);
            break;
         case 22:
            screen = new ResultListScreen(canvas, viewId);
            break;
         case 23:
            screen = new ServicesScreen(canvas);
            break;
         case 24:
            screen = new ReportSettingsForm(canvas);
            break;
         case 25:
            screen = new ReportScreen(canvas);
            break;
         case 26:
            screen = new WeatherLocationScreen(canvas);
            break;
         case 29:
            screen = new SettingsScreen2(canvas);
            break;
         case 30:
            screen = new DisplaySettingsScreen(canvas);
            break;
         case 31:
            screen = new RouteOptionsForm(canvas);
            break;
         case 32:
            screen = new OptionsForm(canvas);
            break;
         case 33:
            screen = new SpeedAlertScreen(canvas);
            break;
         case 34:
            screen = new LanguageScreen(canvas);
            break;
         case 35:
            screen = new CredentialsScreen(canvas);
            break;
         case 36:
            screen = new FindMenuScreen(canvas);
            break;
         case 37:
            screen = new RoutePlannerScreen(canvas);
            break;
         case 39:
            screen = new RouteEditScreen(canvas);
            break;
         case 47:
            screen = new se.pridatra.lp.gui.MapDownloadScreen(canvas);
            break;
         case 48:
            screen = new se.pridatra.lp.gui.SearchResultsScreen(canvas);
            break;
         case 49:
            screen = new se.pridatra.lp.gui.DownloadListScreen(canvas);
            break;
         case 50:
            screen = new se.pridatra.lp.gui.MapDownloadScreen2(canvas);
         }

         // Layout runs once at creation. activateView runs it again only when the canvas size
         // differs from the stored width and height.
         screen.layout();
         screenCache[viewId] = screen;
      }

      return screen;
   }

   /**
    * A new input screen replaces any previous one each call. The result goes back to handler with
    * the given code.
    */
   public static void showTextInput(ActionHandler handler, short code, String title, int constraints, int maxLength, String okLabel, String errorText, String text) {
      popup = new TextInputScreen();
      popup.show(handler, code, title, constraints, maxLength, okLabel, errorText, text);
   }

   /**
    * 1200000 ms is 20 minutes since the last key or visible position update.
    */
   public static boolean isRecentlyActive() {
      return System.currentTimeMillis() - lastInteraction < 1200000L;
   }

   /**
    * Handles each new position: it updates routing, adjusts the backlight and sometimes adds a
    * report sample to view 6. Errors are logged and the canvas is still marked dirty.
    */
   public static void deliverPosition(CompassBar position) {
      long now = System.currentTimeMillis();

      try {
         // Position updates count as interaction only while the app is on screen, which keeps
         // isRecentlyActive true during visible navigation.
         if (currentCanvas().isShown()) {
            lastInteraction = now;
         }

         navigation.update(position);
         refreshPosition(position, now);
         // A sample needs a positive interval other than Long.MAX_VALUE, that interval elapsed
         // since the last sample, a ready and visible position different from the last one, and a
         // distance over 150 from it. The first sample skips the distance test.
         if (Settings.reportIntervalMs < Long.MAX_VALUE && Settings.reportIntervalMs > 0L && now > lastDelivery + Settings.reportIntervalMs && position.isReady() && !position.equals(lastPosition) && position.isVisible() && (lastPosition == null || position.distanceTo(lastPosition) > 150)) {
            lastDelivery = now;
            lastPosition = position;
            int remainingTime = 0;
            int state = navigation.getState();
            // Remaining time is only asked for in navigation states 2, 3 and 4. Other states send
            // 0.
            if (state == 3 || state == 4 || state == 2) {
               remainingTime = navigation.getRemainingTime();
            }

            ((GpsInfoScreen)getView(6)).addReport(position, remainingTime);
         }
      } catch (Exception deliverError) {
         logError("deliverPos", deliverError);
      }

      currentCanvas().markDirty();
   }

   /**
    * Decides whether the backlight should be forced on for this position, then applies it.
    */
   private static void refreshPosition(CompassBar position, long now) {
      boolean wantLights = false;
      int state = navigation.getState();
      int viewType = getViewType();
      // Lights are only considered while routing is in a state other than 0 or 5, on views 3, 4 or
      // 17, or with an alert.
      if (state != 0 && state != 5 || viewType == 3 || viewType == 4 || viewType == 17 || navigation.hasAlert()) {
         // Lights are wanted when the setting demands it, on an alert or open dialog, in states 1,
         // 2 or 4, or in state 3 when not busy and within 3000 of the end or 500 of the previous
         // point.
         wantLights = Settings.backlightAlwaysOn || navigation.hasAlert() || currentDialog != null || state == 1 || state == 2 || state == 4 || !navigation.busy && state == 3 && (navigation.getRemainingDistance() < 3000 || navigation.getDistanceFromPrevious() < 500);
      }

      requestLights(wantLights);
      updateLights(position, now);
   }

   /**
    * Keeps the backlight at level 100 while requested, or while lit and new activity has occurred
    * since the last call. Otherwise, after 10 s, it may issue a level-0 call on the map view or in
    * navigation state 3.
    */
   private static void updateLights(CompassBar position, long now) {
      boolean requested = lightsRequested;
      // Activity newer than the last light call keeps the backlight refreshed until the 60 s
      // timeout clears lightsActive.
      boolean refresh = requested || lightsActive && lastLightTime < lastActivity;
      // With no refresh due, the time check only passes once 10000 ms have gone since the last
      // full call. For example, last call at 1000 and now 12000 gives 11000. A position in state 2
      // never passes it.
      if (refresh || now - lastLightTime > 10000L && position.state != 2) {
         if (!refresh && !requested) {
            if (getViewType() == 3 || navigation.getState() == 3) {
               lightsActive = true;
               // lastLightTime is not updated here, so this branch is checked again on each later
               // position.
               DeviceControl.setLights(0, 0);
            }
         } else {
            try {
               // After 60 s without activity lightsActive drops unless backlightAlwaysOn is set. The
               // level-100 call below still runs this time.
               if (lightsActive && !Settings.backlightAlwaysOn && System.currentTimeMillis() - lastActivity > 60000L) {
                  lightsActive = false;
               }

               DeviceControl.setLights(0, 100);
               lastLightTime = now;
            } catch (Throwable lightsError) {
               // If the first attempt or the timeout check threw, the level-100 call is tried once
               // more and any second error is ignored.
               try {
                  DeviceControl.setLights(0, 100);
               } catch (Throwable ignored) {
                  ;
               }
            }
         }

      }
   }

   /**
    * Reopens a store closed by saveRecord. Index 0 maps to "Navigation" and index 1 to
    * "NavigationK", and the store is created when missing.
    */
   private static RecordStore openStore(int storeIndex) throws RecordStoreException {
      RecordStore store = recordStores[storeIndex];
      if (store == null) {
         store = RecordStore.openRecordStore("Navigation" + (storeIndex == 0 ? "" : "K"), true);
         recordStores[storeIndex] = store;
      }

      return store;
   }

   // A record index encodes the store (index / 255) and the record id within it (index & 255).
   public static byte[] loadRecord(int recordIndex) {
      byte[] data = null;

      try {
         try {
            synchronized(recordLock) {
               // Index 4 reads store 0 record 4. Index 257 reads store 1 record 1.
               data = openStore(recordIndex / 255).getRecord(recordIndex & 255);
               // Empty records and single-byte records both read as null, so the blanks added in
               // init and the {0} written by command 60 count as absent.
               data = data != null && data.length > 1 ? data : null;
            }
         } catch (RecordStoreException storeError) {
            // The memory warning is parented to the current dialog, or to the parent of a current
            // message dialog, so messages do not stack. It is only shown once a view exists.
            if (currentView != null) {
               showMessage("Information", "Kunde ej komma \u00e5t minnet.\nV\u00e4nligen kontrollera tillg\u00e4ngligt minne och ev. minneskort.", currentDialog != null && currentDialog instanceof MessageDialog ? ((MessageDialog)currentDialog).parentDialog : currentDialog);
            }

            // The rethrow reaches the outer handler, which logs it and returns null.
            throw storeError;
         }
      } catch (Exception loadError) {
         logError("getSettings " + recordIndex, loadError);
      }

      return data;
   }

   /**
    * Writes data over an existing record id in the store chosen like loadRecord. With close=true
    * the store is closed and its slot cleared so the next access reopens it.
    */
   public static void saveRecord(int recordIndex, byte[] data, boolean close) {
      try {
         synchronized(recordLock) {
            int storeIndex = recordIndex / 255;
            RecordStore store = openStore(storeIndex);
            // setRecord only replaces ids that exist, which is why init pre-creates the records.
            store.setRecord(recordIndex & 255, data, 0, data.length);
            if (close) {
               store.closeRecordStore();
               recordStores[storeIndex] = null;
            }
         }
      } catch (RecordStoreException storeError) {
         // Shows the same memory warning as loadRecord and logs the data length, or -1 for null
         // data.
         if (currentView != null) {
            showMessage("Information", "Kunde ej komma \u00e5t minnet.\nV\u00e4nligen kontrollera tillg\u00e4ngligt minne och ev. minneskort.", currentDialog != null && currentDialog instanceof MessageDialog ? ((MessageDialog)currentDialog).parentDialog : currentDialog);
         }

         logError("setSettings " + recordIndex + " " + (data != null ? data.length : -1), storeError);
      } catch (Exception saveError) {
         // Null data fails on data.length and ends up here.
         logError("setSettings", saveError);
      }

   }

   /**
    * Writes the settings blob to record 4, which init reads back on the next start.
    */
   public static void saveSettings() {
      try {
         saveRecord(4, Settings.save(), true);
      } catch (Exception saveError) {
         logError("saveSettings", saveError);
      }

   }

   public static void logError(String message, Throwable error) {
   }

   public static void log(String message) {
   }

   public static void dispatchCommand(int command, Object argument) {
      dispatchCommand(command, argument, (DialogScreen)null);
   }

   /**
    * Maps a command code to a dialog or action. Unknown codes show the message text that
    * NavigationUtils has for that code, parented to parent.
    */
   public static void dispatchCommand(int command, Object argument, DialogScreen parent) {
      try {
         switch(command) {
         // Command 60 stops routing and returns to view 0 unless already on view 18 or 0. Unless
         // on view 18, it blanks record 3, resets favourites and shows activation again.
         case 60:
            int viewType = getViewType();
            if (viewType != 18 && viewType != 0) {
               navigation.stop(false);
               goBack(0);
            }

            if (viewType != 18) {
               try {
                  // A single zero byte reads back as null in loadRecord, so record 3 becomes
                  // empty.
                  saveRecord(3, new byte[]{0}, true);
               } catch (Exception ignored) {
                  ;
               }

               ((FavouritesScreen)getView(2)).reset();
               ActivationScreen.showActivation(false, true);
            }
            break;
         case 61:
            String okLabel = "Ok";
            // The cancel button and dismissal send code 7, and the buy button sends 45, to view 0.
            ConfirmDialog purchaseDialog = new ConfirmDialog("Information", NavigationUtils.getMessage(command), "Avbryt", "K\u00f6p", getView(0), (short)7, (short)45, (short)7, parent);
            showDialog(purchaseDialog);
            break;
         case 67:
            // The argument must be a String array holding a title and a text.
            String[] parts = (String[])argument;
            ActivationScreen.showMessage(parts[0], parts[1]);
            break;
         case 68:
            ++licenseRequests;
            // Each request counts up. From the fourth request on, "yes" sends code 100 instead of
            // 44.
            ConfirmDialog activationDialog = new ConfirmDialog("Licensaktivering", NavigationUtils.fillFirstArg("Innan du kan b\u00f6rja anv\u00e4nda Kartguiden m\u00e5ste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till %1.", "+447700900000") + "\n\n" + "Kartguiden kan skicka detta SMS automatiskt. Vill du till\u00e5ta detta?", "Ja", "Nej", getView(0), (short)(licenseRequests > 3 ? 100 : 44), (short)-1, (short)-1, parent);
            showDialog(activationDialog);
            break;
         case 70:
            showMessage("Information", (String)argument, parent);
            break;
         case 73:
            // The argument must be an Object array.
            PurchaseScreen.showLoading((Object[])argument);
            break;
         case 1003:
            // Closes the dialog only when it is a progress screen, so another dialog left in place
            // stays open.
            if (currentDialog instanceof ConnectingScreen) {
               clearDialog();
            }
            break;
         default:
            showMessage("Information", NavigationUtils.getMessage(command), parent);
         }
      } catch (Exception commandError) {
         logError("reportError", commandError);
      }

   }

   /**
    * Shows a progress dialog for request unless that request is already cancelled, in which case
    * it returns null. A null request always gets a dialog.
    */
   public static ConnectingScreen showRequest(String title, ServerRequest request, boolean cancellable, short code, ListScreen target) {
      synchronized(dialogLock) {
         if (request == null || request.isNotCancelled()) {
            ConnectingScreen screen = new ConnectingScreen(title, request, cancellable, code, target);
            showDialog(screen);
            return screen;
         }
      }

      return null;
   }

   public static ConnectingScreen showRequest(String title, ServerRequest request) {
      // A null request gets a dialog that cannot be cancelled.
      return showRequest(title, request, request != null, (short)-1, (ListScreen)null);
   }

   /**
    * Key input reaches a progress dialog here. The canvas repaints only when updateProgress
    * reports a change.
    */
   public static void forwardKey(int keyCode, int action) {
      if (currentDialog != null && currentDialog instanceof ConnectingScreen && ((ConnectingScreen)currentDialog).updateProgress(keyCode, action)) {
         NavigationUtils.repaintAsync(currentCanvas());
      }

   }

   /**
    * Replaces any current dialog. A null dialog clears it without calling the view's onHide,
    * unlike clearDialog.
    */
   public static void showDialog(DialogScreen dialog) {
      synchronized(dialogLock) {
         currentDialog = dialog;
         // Stops the key-repeat loop from sending a held key to the new dialog.
         pendingKey = -1;
         if (currentDialog != null) {
            currentCanvas().refreshCommands();
         }

         // Requests the repaint under the lock and also schedules an asynchronous repaint after
         // releasing it.
         currentCanvas().requestRepaint(false);
      }

      NavigationUtils.repaintAsync(currentCanvas());
   }

   /**
    * Does nothing when no dialog is open. Otherwise it tells the view through onHide and refreshes
    * its commands.
    */
   public static void clearDialog() {
      synchronized(dialogLock) {
         if (currentDialog != null) {
            currentDialog = null;
            pendingKey = -1;
            if (currentView != null) {
               currentView.onHide();
            }

            currentCanvas().refreshCommands();
            currentCanvas().requestRepaint(false);
         }

      }
   }

   public static MessageDialog showMessage(String title, String text, DialogScreen parent) {
      MessageDialog dialog = new MessageDialog(title, text, parent);
      showDialog(dialog);
      return dialog;
   }

   /**
    * Makes the cached view for viewId current without touching history. It re-lays it out if the
    * canvas size changed, switches the Display only when the canvas differs, then refreshes
    * commands, palette and paint.
    */
   private static void activateView(int viewId) {
      synchronized(dialogLock) {
         pendingKey = -1;
         currentView = getView(viewId);
         currentView.onShow();
         int height = currentView.midlet.getHeight();
         int width = currentView.midlet.getWidth();
         // Catches rotation or a full-screen change since the view was last shown.
         if (currentView.width != width || currentView.height != height) {
            currentView.width = width;
            currentView.height = height;
            currentView.layout();
         }

         Display display = instance.display;
         if (display.getCurrent() != currentView.midlet) {
            display.setCurrent(currentView.midlet);
         }

         currentView.midlet.refreshCommands();
         Skin.refreshPalette();
         currentView.midlet.requestRepaint(false);
      }
   }

   /**
    * Opening view 0 drops the whole back stack. Other ids keep it.
    */
   public static void openView(int viewId) {
      if (viewId == 0) {
         historySize = 0;
      }

      activateView(viewId);
   }

   /**
    * Moves forward to viewId and pushes the mode of the view being left. Some targets prune the
    * back stack afterwards so back navigation skips stale search and settings steps. closeDialog
    * first closes any dialog.
    */
   public static void navigateTo(int viewId, boolean closeDialog) {
      // The mode is compared directly against view ids throughout the history code.
      int previousView = getViewType();
      if (closeDialog) {
         synchronized(dialogLock) {
            if (currentDialog != null) {
               currentDialog = null;
               pendingKey = -1;
               if (currentView != null) {
                  currentView.onHide();
               }
            }
         }
      }

      // Revisiting the current view only refreshes it and leaves history unchanged.
      if (viewId == previousView) {
         if (closeDialog) {
            currentCanvas().refreshCommands();
         }

         getView(viewId).updateDisplay(false);
      } else {
         // The view being left is pushed, and history holds 12 entries: when full, the oldest
         // entry above the bottom one (usually 0, which the pruning below relies on) is dropped.
         if (historySize == history.length) {
            // For example, a full stack [0,a,b,...,k] becomes [0,b,...,k] with 11 entries, and the
            // push below fills it back to 12.
            System.arraycopy(history, 2, history, 1, historySize - 2);
            --historySize;
         }
         history[historySize++] = previousView;
         int index;
         // Prune the back history so that revisited views do not pile up.
         pruned:
         if (viewId != 3 && viewId != 9 && viewId != 7) {
            // With 3, 7 and 9 handled in the outer else branch, this branch is taken for every
            // target except 18. Target 18 removes its first earlier entry from history.
            if (viewId != 7 && viewId != 18) {
               // Moving between views 13, 6, 5, 17 and 4 from view 13 or 6 drops that just-pushed
               // entry, so back skips settings and GPS info.
               if (viewId == 13 || viewId == 6 || viewId == 5 || viewId == 17 || viewId == 4) {
                  if (previousView == 13 || previousView == 6) {
                     --historySize;
                  }
               }
            } else {
               for(index = 0; index < historySize; ++index) {
                  if (history[index] == viewId) {
                     for(int next = index + 1; next < historySize; ++next) {
                        history[next - 1] = history[next];
                     }

                     --historySize;
                     break pruned;
                  }
               }
            }
         } else {
            // Targets 3, 7 and 9 look for earlier entries equal to the target.
            scan:
            for(index = 0; index < historySize; ++index) {
               if (history[index] == viewId) {
                  // For 3 or 7, the found entry and the run of search-step views 2, 7, 1, 9, 10
                  // and 15 directly below it are removed. For example, [0,2,10,7,4] with target 7
                  // becomes [0,4].
                  if (viewId != 9) {
                     int removeCount = 1;

                     while(true) {
                        int earlier = history[index - removeCount];
                        if (earlier != 2 && earlier != 7 && earlier != 1 && earlier != 9 && earlier != 10 && earlier != 15) {
                           // Entries above the found index slide down by removeCount, which
                           // removes positions index-removeCount+1 through index.
                           for(int next = index + 1; next < historySize; ++next) {
                              history[next - removeCount] = history[next];
                           }

                           historySize -= removeCount;
                           // The scan resumes at the next index without adjusting it, so the entry
                           // that slid into place is not rechecked.
                           continue scan;
                        }

                        ++removeCount;
                     }
                  }

                  // Only target 9 reaches here, and only while no map view (3) lies above the
                  // found entry.
                  int mapIndex;
                  for(mapIndex = index + 1; mapIndex < historySize && history[mapIndex] != 3; ++mapIndex) {
                     ;
                  }

                  // With no map above it, history is cut at the found 9. For example, [0,1,9,12]
                  // becomes [0,1].
                  if (mapIndex == historySize) {
                     historySize = index;
                     break;
                  }
               }
            }
         }

         activateView(viewId);
      }
   }

   /**
    * Discards entries until the top equals viewId, then pops and shows it. For example, [0,2,7]
    * with goBack(2) drops 7 and shows 2. An empty history opens view 0.
    */
   public static void goBack(int viewId) {
      if (historySize > 0) {
         if (history[historySize - 1] == viewId) {
            popHistory();
         } else {
            --historySize;
            goBack(viewId);
         }
      } else {
         openView(0);
      }
   }

   /**
    * historySize must be positive, or the index goes below zero. The popped view is shown without
    * pushing the current one.
    */
   public static void popHistory() {
      int viewId = history[--historySize];
      // Guidance (5) makes no sense without an active route, so back goes to view 0 instead.
      if (viewId == 5 && !navigation.isNavigating()) {
         viewId = 0;
      }

      // Returning to view 0 clears history. During navigation it shows guidance instead, with 0
      // beneath it.
      if (viewId == 0) {
         historySize = 0;
         if (navigation.isNavigating()) {
            history[historySize++] = 0;
            viewId = 5;
         }
      }

      activateView(viewId);
   }

   public static int getViewType() {
      return currentView.mode;
   }

   /**
    * Like popHistory, this needs a non-empty history.
    */
   public static int peekHistory() {
      return history[historySize - 1];
   }

   /**
    * Returns 0 when fewer than two entries exist.
    */
   public static int peekPreviousHistory() {
      return historySize > 1 ? history[historySize - 2] : 0;
   }

   /**
    * Key-repeat loop on its own thread. It sleeps while no key is held. Otherwise it wakes on a
    * timeout and dispatches the held key to the dialog, or to the view when there is no dialog,
    * until the handler declines it or destroyApp sets destroyed.
    */
   public void run() {
      try {
         while(!destroyed) {
            int keyCode;
            boolean repeating;
            synchronized(instance) {
               try {
                  long timeout;
                  // With no key held the wait has no practical timeout, so only a notify wakes it.
                  if (pendingKey == -1) {
                     timeout = Long.MAX_VALUE;
                  } else if (currentDialog == null && currentView != null && currentView.mode == 3) {
                     // The map view without a dialog repeats every 30 ms.
                     timeout = 30L;
                  } else {
                     // Starting from keyRepeat 0, the first wake dispatches as a fresh press. The
                     // next follows after 500 ms and later ones every 250 ms.
                     timeout = keyRepeat == 1 ? 500L : 250L;
                  }

                  instance.wait(timeout);
                  if (destroyed) {
                     return;
                  }
               } catch (InterruptedException ignored) {
                  ;
               }

               ++keyRepeat;
               keyCode = pendingKey;
               repeating = keyRepeat > 1;
            }

            // A hidden canvas drops the held key so nothing repeats while the app is in the
            // background.
            if (!currentCanvas().isShown()) {
               pendingKey = -1;
               keyCode = -1;
            }

            try {
               if (keyCode != -1 && keyRepeat > 0) {
                  boolean handled;
                  if (currentDialog != null) {
                     handled = currentDialog.dispatchKey(keyCode, repeating);
                  } else {
                     handled = currentView.dispatchKey(keyCode, repeating);
                  }

                  // A declined key ends the repeat and resets the counter.
                  if (!handled) {
                     keyRepeat = 0;
                     pendingKey = -1;
                  }
               }
            } catch (Throwable keyError) {
               logError("keyPressed", keyError);
            }
         }
      } catch (Throwable loopError) {
         logError("keyPressed2", loopError);
      }

   }

   public static boolean isFullScreen() {
      return currentCanvas().fullScreen;
   }

   /**
    * Sets the shared static styles and metrics that ListScreen draws with. init calls it before
    * the first view is built.
    */
   public static void initFonts() {
      ListScreen.selectedStyle = new TextPainter(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0, -1);
      ListScreen.scrollMetrics = new TextPainter(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, -1, -2);
      ListScreen.titleStyle = new TextPainter(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, -1, -2);
      ListScreen.defaultStyle = new TextPainter(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE, -1, -3);
      ListScreen.buttonStyle = null;
      // With a title line height of 14, spacing is 19. checkBoxHeight is never below 16.
      ListScreen.spacing = ListScreen.titleStyle.lineHeight + 5;
      // Rows are the medium-font line height plus 6. A line height of 14 gives 20.
      ListScreen.lineHeight = ListScreen.scrollMetrics.lineHeight + 6;
      ListScreen.checkBoxHeight = Math.max(ListScreen.scrollMetrics.lineHeight, 16);
      ListScreen.scrollBarWidth = 2;
      ListScreen.stripeWidth = 2;
   }

   /**
    * Stores the flag that updateLights reads. A notify is sent only on a change from not requested
    * to requested, and only when thread is set.
    */
   public static void requestLights(boolean requested) {
      boolean wake = thread != null && requested && !lightsRequested;
      lightsRequested = requested;
      if (wake) {
         synchronized(thread) {
            thread.notify();
         }
      }

   }

   // No touch screen support: forms show their on-screen buttons and take keys
   public static boolean touchMode = false;
   public static boolean highResolution = false;
   public static String pendingLicenseKey = null;
   public static String linkUrl = null;
}
