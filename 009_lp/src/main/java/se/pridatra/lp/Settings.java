/*
 * Holds the application's preferences as static fields and moves them to and from a versioned
 * binary record. saveSettings always writes the SET38 layout, and loadSettings reads any layout
 * from 10 to 38, skipping fields that older formats lack so those fields keep their current
 * values. initVectors must run before loadSettings, because the loader appends saved names to
 * routeNames and waypointNames, whose slot 0 is a blank entry the writer skips. loadResources
 * fills the string table, and getLocale chooses and caches the language that isGpsAvailable and
 * isCompassAvailable read through currentLocale.
 */
package se.pridatra.lp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceItem;

public class Settings {
    public static String profileName = null;
    public static byte unitMode = 0;
    private static boolean muted = false;
    public static int volume = 0;
    public static boolean soundOn = false;
    public static boolean vibrate = false;
    public static boolean nightMode = false;
    public static boolean running = false;
    public static boolean paused = false;
    private static boolean gpsEnabled = false;
    private static boolean compassEnabled = false;
    public static boolean autoZoom = false;
    public static boolean showTrail = true;
    public static boolean showLabels = true;
    public static int mapRotation = 0;
    public static int mapScale = 1;
    public static boolean showGrid = true;
    public static boolean showWaypoints = true;
    public static boolean showTraffic = true; 
    public static boolean wideLayout = false;
    public static boolean largeText = true;
    public static short timeOffset = (short)(0);
    public static boolean trackUp = true;
    public static boolean autoSave = true;
    public static boolean confirmExit = true;
    public static boolean showAltitude = false;
    public static boolean keepScreenOn = true;
    public static boolean showSpeed = false;
    public static boolean showBearing = true;
    public static boolean fullScreen = true;
    public static boolean metric = false;
    public static byte brightness = 100;
    public static boolean debugMode = false;
    public static int contrast = 0;
    public static int fallbackChar = 0xFFFD;
    public static boolean showHelp = true;
    public static boolean showTips = true;
    public static int fontSize = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    public static int centerZoom = 0;
    public static boolean centerLocked = true;
    public static String languageCode = "en";
    public static String countryCode = "en";
    public static String regionName = "";
    public static short serverPort = 0;
    public static int timeoutSeconds = 0;
    public static int displayMode = 0;
    public static int distanceUnit = 0;
    /**
     * Stays 5200 only when that exact value was saved; any other saved value is replaced by 5100
     * on load.
     */
    public static int baudRate = 5200;
    public static int gpsType = 0;
    public static int mapStyle = 2;
    public static int mapDetail = 1;
    public static String mapServerUrl = null;
    public static String mapServerPath = null;
    public static Vector waypoints = null;
    public static byte zoneIndex = 0;
    /**
     * Stays at the maximum long until a record of format 14 or later supplies a value.
     */
    public static long expiryTime = Long.MAX_VALUE;
    public static String deviceId = null;
    public static boolean connected = false;
    public static boolean recording = false;
    public static boolean calibrated = false;
    public static int zoomLevel = 0;
    public static int frameCount = 0;
    
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static GeoPoint homePoint = null;
    public static PlaceItem currentWaypoint = null;
    public static int selectedIndex = -1;
    public static String labelText = null;
    public static int altitudeUnit = 0;
    public static boolean ttsEnabled = false;
    public static int retryCount = 0;
    public static int pollInterval = 0;
    public static int sampleRate = 0;
    public static int maxHistory = 0;
    public static int minHistory = 0;
    public static int historyIndex = 0;
    public static int pinMode = 2;
    public static int mapTheme = 1;
    public static String routeMode = "none";
    
    
    public static boolean localeOverride = false;
    public static String localeLanguage = "false";
    public static String localeRegion = "false";
    public static Vector routeNames = null;
    public static Vector waypointNames = null;
    public static boolean loaded = false;
    public static String[][] stringTable;
    /**
     * Cache for getLocale and setLocale; isGpsAvailable and isCompassAvailable read it directly,
     * so it must be filled before they are called.
     */
    private static Language currentLocale = null;
    public static short lineWidth = (short)(1);
    public static short fontHeight = (short)(32);

    /**
     * Slot 0 of each list holds an empty string. saveSettings writes these lists from index 1 and
     * loadSettings appends after that slot, so running this before each load keeps entries from
     * being duplicated.
     */
    public static void initVectors() {
        Settings.routeNames = new Vector(11);
        Settings.routeNames.addElement("");
        Settings.waypointNames = new Vector(11);
        Settings.waypointNames.addElement("");
    }

    /**
     * Flips the running flag and always leaves paused off, then refreshes the UI before
     * recomputing the colour palette.
     */
    public static void toggleRunning() {
        Settings.running = !Settings.running;
        Settings.paused = false;
        Lightpilot.refreshUi();
        Settings.updateGpsFlags();
    }
    
    public static void updateGpsFlags() {
        // Night colours apply only while running and while Lightpilot reports GPS state 4; in
        // every other case the day palette is active.
        Colors.nightActive = Settings.running && Lightpilot.getGpsState() == 4;
        Colors.activePalette = Colors.nightActive ? Colors.nightPalette : Colors.dayPalette;
    }

    // Settings loading...
    public static void loadSettings(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        DataReader reader = new DataReader(false);
        // The record starts with a string such as SET38; anything not starting with SET is
        // rejected with an IOException.
        String token = reader.readString(in);
        if (!token.startsWith("SET")) {
            throw new IOException();
        }
        
        // Example: SET27 gives 27. A non-numeric suffix makes parseInt throw NumberFormatException
        // rather than IOException.
        int settingsVersion = Integer.parseInt(token.substring(3));
        Lightpilot.log("settingsVersion: " + settingsVersion);
        
        // Only formats 10 to 38 are accepted; the reads below follow layouts up to the SET38 one
        // that saveSettings writes.
        if (settingsVersion < 10 || settingsVersion > 38) {
            throw new IOException();
        }
        
        
        // Formats before 27 read strings through a differently configured DataReader; every later
        // readString uses this choice.
        if (settingsVersion < 27) {
            reader = new DataReader(false, false);
        }
        
        // From here the reads must stay in the exact order saveSettings writes them. Each version
        // gate skips a field that older formats never stored.
        profileName = reader.readString(in);

        unitMode = in.readByte();

        // Format 29 added these four layout fields here, so older records go straight on to the
        // volume byte.
        if (settingsVersion >= 29) {
            wideLayout = in.readBoolean();
            Settings.fullScreen = in.readBoolean();
            largeText = in.readBoolean();
            zoneIndex = in.readByte();
        } 

        volume = in.readByte();
        // A stored byte of -1 is read back as volume 0.
        volume = (volume == (byte)-1 ? 0 : volume);
        soundOn = in.readBoolean();
        if (settingsVersion >= 22) {
            vibrate = in.readBoolean();
        }
        running = in.readBoolean();

        if (settingsVersion >= 19) {
            paused = in.readBoolean();
        }
        gpsEnabled = in.readBoolean();
        compassEnabled = in.readBoolean();
        autoZoom = in.readBoolean();
        showTrail = in.readBoolean();

        if (settingsVersion >= 17) {
            keepScreenOn = in.readBoolean();
        }
        showLabels = in.readBoolean();

        if (settingsVersion >= 28) {
            mapRotation = in.readByte();
            mapScale = in.readByte();
        }

        if (settingsVersion >= 30) {
            showGrid = in.readBoolean();
        }

        if (settingsVersion >= 35) {
            showWaypoints = in.readBoolean();
        }

        if (settingsVersion >= 31) {
            showTraffic = in.readBoolean();
        }

        if (settingsVersion >= 12) {
            confirmExit = in.readBoolean();
        }

        // For formats before 17 confirmExit is forced on, overriding the value read for formats 12
        // to 16.
        if (settingsVersion < 17) {
            confirmExit = true;
        }

        if (settingsVersion >= 21) {
            showAltitude = in.readBoolean();
        } else {
            // Formats before 21 did not store this flag, so it is switched on.
            showAltitude = true;
        }

        if (settingsVersion >= 18) {
            showSpeed = in.readBoolean();
            showBearing = in.readBoolean();
        }

        metric = in.readBoolean();
        if (settingsVersion >= 11) {
            brightness = in.readByte();
        }

        debugMode = in.readBoolean();

        if (settingsVersion >= 16) {
            contrast = in.readByte();
        }

        fallbackChar = in.readInt();

        if (settingsVersion >= 15) {
            showHelp = in.readBoolean();
        }

        if (settingsVersion >= 25) {
            showTips = in.readBoolean();
        }

        if (settingsVersion >= 32) {
            pinMode = in.readByte();
            mapTheme = in.readByte();
        }
        
        if (settingsVersion >= 36) {
            routeMode = reader.readString(in);
        }
        
        if (settingsVersion >= 37) {
            localeOverride = in.readBoolean();
            localeLanguage = reader.readString(in);
        }
        
        if (settingsVersion >= 38) {
            localeRegion = reader.readString(in);
        }

        if (settingsVersion >= 24) {
            fontSize = in.readByte();
        }

        if (settingsVersion >= 26) {
            centerX = in.readInt();
            centerY = in.readInt();
            centerZoom = in.readInt();
            centerLocked = in.readBoolean();
        }

        // The device id exists from format 20; older records leave its current value, null at
        // start.
        if (settingsVersion >= 20) {
            deviceId = reader.readString(in);
        }

        languageCode = reader.readString(in);
        countryCode = reader.readString(in);
        regionName = reader.readString(in); 

        serverPort = in.readShort();
        timeoutSeconds = in.readShort();
        baudRate = in.readShort();
        // Example: a stored 9600 loads as 5100, while a stored 5200 stays 5200.
        baudRate = baudRate != 5200 ? 5100 : baudRate;
        gpsType = in.readByte();
        mapStyle = in.readByte();
        mapDetail = in.readByte();

        mapServerUrl = reader.readString(in);
        mapServerPath = reader.readString(in);

        if (settingsVersion >= 13) {
            if (settingsVersion < 30) { // Upgrade to more waypoints in version 30
                String labelText = reader.readString(in);
                int lat = in.readInt();
                int lon = in.readInt();
                // The single pre-30 waypoint is kept only when both coordinates are non-zero, and
                // it then replaces any existing list.
                if (lat != 0 && lon != 0) {
                    waypoints = new Vector();
                    waypoints.addElement(new PlaceItem((byte) 3, labelText, null, new GeoPoint(lat, lon)));
                }
            } else {
                // Add the selected waypoints
                byte count = in.readByte();
                // The count is a signed byte, and zero or negative leaves waypoints as it was,
                // possibly null. saveSettings caps the size at 127 so it fits one signed byte.
                if (count > 0) {
                    Settings.waypoints = new Vector();
                }
                for (int i = 0; i < count; ++i) {
                    String labelText = reader.readString(in);
                    int lat = in.readInt();
                    int lon = in.readInt();

                    // The coordinates are the ints that saveSettings writes from latitudeE5 and
                    // longitudeE5, passed straight to GeoPoint.
                    Settings.waypoints.addElement(new PlaceItem((byte) 3, labelText, null, new GeoPoint(lat, lon)));
                }
            }
        }

        if (settingsVersion >= 14) {
            expiryTime = in.readLong();
        }

        if (settingsVersion >= 25) {
            altitudeUnit = in.readByte();
        }
        
        if (settingsVersion >= 23) {
            ttsEnabled = in.readBoolean();
        }
        
        // This count is read outside the try below, so a record ending here fails the whole load
        // with an EOFException.
        byte count = in.readByte();
        for (int i = 0; i < count; ++i) {
            // Names are appended after the existing entries, which relies on initVectors having
            // reset the list first.
            Settings.routeNames.addElement(reader.readString(in));
        }
        
        // Any failure from here on, including a truncated record or an error in Country.load, is
        // caught and only resets Country.version to 0; fields already read keep their loaded
        // values.
        try {
            byte count1 = in.readByte();
            for (int i = 0; i < count1; ++i) {
                Settings.waypointNames.addElement(reader.readString(in));
            }
            
            byte count2 = in.readByte();
            for (int i = 0; i < count2; ++i) {
                Country.recentLanguages.addElement(reader.readString(in));
            }
            
            // Country data exists only from format 34 onward, and saveSettings writes it only when
            // pending aliases exist, so a format-38 record may end before this point; any read
            // failure lands in the catch.
            if (settingsVersion >= 34) {
                Country.load(in, reader);
            }
        } catch (Throwable e) {
            Country.version = 0;
        }
    }
    
    /**
     * Reads a table of 618 strings from the /fileName.rsrc resource while holding the license
     * lock. A first short sizes one shared buffer. Each entry then has a short length, where -1
     * marks a null entry, followed by that many UTF-8 bytes. A length larger than the buffer makes
     * readFully throw IndexOutOfBoundsException. StringTable.strings is replaced only after every
     * entry is read, so a failure leaves the old table in place.
     */
    public static void loadResources(String fileName) throws IOException {
        synchronized (Lightpilot.licenseLock) {
            final int stringCount = 618;
            String[] table = new String[stringCount];

            DataInputStream in = new DataInputStream(table.getClass().getResourceAsStream("/" + fileName + ".rsrc"));
            byte[] strBytes = new byte[in.readShort()]; // UTF encoded strings...
            for (int i = 0; i < stringCount; ++i) {
                int count = in.readShort();
                if (count != (short)-1) {
                    in.readFully(strBytes, 0, count);
                    String str = new String(strBytes, 0, count, "UTF-8");
                    table[i] = str;
                } else {
                    table[i] = null;
                }
            }

            StringTable.strings = table;
            in.close();
        }
    }
    
    /**
     * Always writes the format-38 layout in the order loadSettings reads it for version 38. A
     * field added here needs a matching version gate in the loader and a raised version number in
     * the header string.
     */
    public static byte[] saveSettings() throws IOException {
        ByteArrayOutputStream sos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sos);

        DataReader.writeString(out, "SET38");

        DataReader.writeString(out, profileName);
        out.writeByte(unitMode);
        out.writeBoolean(Settings.wideLayout);
        out.writeBoolean(Settings.fullScreen);
        out.writeBoolean(Settings.largeText);
        out.writeByte(Settings.zoneIndex);
        out.writeByte(volume);
        out.writeBoolean(soundOn);
        out.writeBoolean(Settings.vibrate);
        out.writeBoolean(running);
        out.writeBoolean(paused);
        out.writeBoolean(gpsEnabled);
        out.writeBoolean(compassEnabled);
        out.writeBoolean(autoZoom);
        out.writeBoolean(showTrail);
        out.writeBoolean(keepScreenOn);
        out.writeBoolean(showLabels);

        out.writeByte(Settings.mapRotation);
        out.writeByte(Settings.mapScale);
        out.writeBoolean(Settings.showGrid);
        out.writeBoolean(Settings.showWaypoints);

        out.writeBoolean(Settings.showTraffic);

        out.writeBoolean(confirmExit);

        out.writeBoolean(showAltitude);
        out.writeBoolean(showSpeed);
        out.writeBoolean(showBearing);
        out.writeBoolean(metric);
        out.writeByte(brightness);
        out.writeBoolean(debugMode);
        out.writeByte(Settings.contrast);
        out.writeInt(Settings.fallbackChar);
        out.writeBoolean(Settings.showHelp);
        out.writeBoolean(showTips);
        out.writeByte(Settings.pinMode);
        out.writeByte(Settings.mapTheme);
        
        DataReader.writeString(out, routeMode);
        
        out.writeBoolean(localeOverride);
        DataReader.writeString(out, localeLanguage);
        
        DataReader.writeString(out, localeRegion); // added 38

        out.writeByte(fontSize);

        out.writeInt(Settings.centerX);
        out.writeInt(Settings.centerY);
        out.writeInt(Settings.centerZoom);
        out.writeBoolean(Settings.centerLocked);
        DataReader.writeString(out, deviceId);
        DataReader.writeString(out, languageCode);
        DataReader.writeString(out, countryCode);
        DataReader.writeString(out, regionName);

        out.writeShort(Settings.serverPort);
        out.writeShort(Settings.timeoutSeconds);
        // Written as a short; on load, any value other than 5200 becomes 5100.
        out.writeShort(Settings.baudRate);
        out.writeByte(Settings.gpsType);
        out.writeByte(Settings.mapStyle);
        out.writeByte(Settings.mapDetail);

        DataReader.writeString(out, Settings.mapServerUrl);
        DataReader.writeString(out, Settings.mapServerPath);

        // Only the format 30+ waypoint layout is written; the size is capped to fit one signed byte.
        int waypointCount = waypoints == null ? 0 : Math.min(waypoints.size(), Byte.MAX_VALUE);
        out.writeByte(waypointCount);

        // Each waypoint is written as its name followed by the two coordinate ints, matching the
        // format-30 reader loop.
        for (int index = 0; index < waypointCount; ++index) {
            PlaceItem point = (PlaceItem)waypoints.elementAt(index);
            GeoPoint c = point.coordinate;
            DataReader.writeString(out, point.getName());
            out.writeInt(c.latitudeE5());
            out.writeInt(c.longitudeE5());
        }

        out.writeLong(expiryTime);
        out.writeByte(altitudeUnit);
        out.writeBoolean(ttsEnabled);

        // Route and waypoint names are written from index 1 to skip the blank slot from
        // initVectors; recent languages are written from index 0.
        writeStringList(out, routeNames, 1);

        writeStringList(out, waypointNames, 1);
        writeStringList(out, Country.recentLanguages, 0);
        // Country data is appended only when pending aliases exist. The loader reads it for format
        // 34 and later inside its try, so when it is missing the only effect is that
        // Country.version is reset.
        if (Country.getPendingAliases() != null) {
            Country.save(out);
        }
        
        return sos.toByteArray();
    }

    // Writes the non-blank entries of the list, starting at firstIndex
    private static void writeStringList(DataOutputStream out, Vector list, int firstIndex) throws IOException {
        Vector nonEmpty = new Vector(list.size());
        for (int i = firstIndex; i < list.size(); ++i) {
            String elem = (String)list.elementAt(i);
            // Blank or whitespace-only entries are dropped; e.g. ["", "Home", " "] written from
            // index 1 yields just Home, with count 1.
            if (!elem.trim().equals("")) {
                nonEmpty.addElement(elem);
            }
        }

        // Entries beyond the first 127 non-blank ones are not written.
        int count = Math.min(nonEmpty.size(), Byte.MAX_VALUE);

        // The loader reads this count as a signed byte, so at most 127 entries are written.
        out.writeByte(count);
        for (int i = 0; i < count; ++i) {
            String rname = (String)nonEmpty.elementAt(i);
            DataReader.writeString(out, rname);
        }
    }


    public static boolean isLoaded() {
        return loaded;
    }

    // Picks the user's chosen language, else the one matching the phone locale
    public static Language getLocale() {
        // Computed once and cached. A later setLocale replaces the cached value directly.
        if (currentLocale == null) {
            // An explicit choice must match both code and shortCode; without a match, the phone
            // locale is used instead.
            if (Settings.localeOverride) {
                String expectedLanguage = Settings.localeLanguage;
                String expectedRegion = Settings.localeRegion;
                for (int i = 0; i < Language.languages.length; ++i) {
                    Language language = Language.languages[i];
                    if (language.code.equals(expectedLanguage) && language.shortCode.equals(expectedRegion)) {
                        currentLocale = language;
                        return currentLocale;
                    }
                }
            }
        
            // The platform locale, e.g. en-US, is split into a lower-cased two-letter language
            // (en) and, when the locale has at least five characters, the lower-cased characters
            // at positions 3 and 4 as the region (us). A missing property is treated as empty.
            String rawCode = System.getProperty("microedition.locale");
            if (rawCode == null) rawCode = "";
            String origPhoneLanguage = rawCode;
            String region = "";
            if (rawCode.length() >= 5) {
                region = rawCode.substring(3, 5).toLowerCase();
            }
            if (rawCode.length() > 2) {
                rawCode = rawCode.substring(0, 2).toLowerCase();
            }
            Lightpilot.log("phoneLanguage=" + rawCode + " origPhoneLanguage=" + origPhoneLanguage);
            
            String phoneLanguage = rawCode;
            String mergedLanguage = phoneLanguage;
            String swLanguage = phoneLanguage;
            

            // Special cases: en with region us maps to code us. Hong Kong and Taiwan Chinese
            // locales map to zh-Hant, and plain or mainland Chinese to zh-Hans, matched on the
            // full original string. pt with region br maps to bp, with pt kept as the merged
            // fallback.
            if ("en".equals(phoneLanguage) && "us".equals(region)) {
                phoneLanguage = swLanguage = "us";
            } else if ("zh_HK".equals(origPhoneLanguage) || "zh_TW".equals(origPhoneLanguage) 
                    || "zh-HK".equals(origPhoneLanguage) || "zh-TW".equals(origPhoneLanguage)) {
                phoneLanguage = swLanguage = "zh-Hant";
            } else if ("zh".equals(origPhoneLanguage) || "zh_CN".equals(origPhoneLanguage) || "zh-CN".equals(origPhoneLanguage)) {
                phoneLanguage = swLanguage = "zh-Hans";
            } else if ("pt".equals(phoneLanguage) && "br".equals(region)) {
                mergedLanguage = swLanguage;
                phoneLanguage = "bp"; // Portugese Brazillian...
            }

            // An exact match on phoneLanguage always wins, and if several entries match, the last
            // one in the array is kept. The merged code is used only while nothing has been chosen
            // yet. Example: pt-BR picks a bp entry if there is one, else a pt entry.
            for (int i = 0; i < Language.languages.length; ++i) {
                Language language = Language.languages[i];
                String code = language.code;

                if (code.equals(phoneLanguage)) {
                    currentLocale = language;
                } else if (code.equals(mergedLanguage) && currentLocale == null) {
                    currentLocale = language;
                }
            }

            // Falls back to the first language in the array when nothing matched.
            if (currentLocale == null) {
                currentLocale = Language.languages[0];
            }
        }
        return currentLocale;
    }
    
    public static String getLocaleCode() {
        Language l = getLocale();
        return l.code;
    }
    
    public static String getLocaleRegion() {
        Language l = getLocale();
        return l.shortCode;
    }
    
    /**
     * Applies only when a language matches both arguments. It then sets the override, so getLocale
     * and the next save keep the choice. An unmatched pair changes nothing, but the UI is still
     * refreshed.
     */
    public static void setLocale(String language, String region) {
        for (int i = 0; i < Language.languages.length; ++i) {
            Language l = Language.languages[i];
            if (!l.code.equals(language)) continue;
            if (!l.shortCode.equals(region)) continue;

            localeOverride = true;
            localeLanguage = language;
            localeRegion = region;
            currentLocale = l;
        }
        Lightpilot.refreshUi();
    }
    
    /**
     * currentLocale must already be set by getLocale or setLocale. Returns true only when GPS is
     * enabled and that locale is right-to-left.
     */
    public static boolean isGpsAvailable() {
        return gpsEnabled && 
                currentLocale.rightToLeft;
    }
    
    public static void setGpsEnabled(boolean enabled) {
        gpsEnabled = enabled;
    }
    
    /**
     * Same dependency on the cached locale: returns true only when the compass is enabled and the
     * locale has spell check.
     */
    public static boolean isCompassAvailable() {
        return compassEnabled && currentLocale.hasSpellCheck;
    }
    
    public static void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
