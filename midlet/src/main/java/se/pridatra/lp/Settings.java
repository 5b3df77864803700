package se.pridatra.lp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;

/**
 * All persistant settings.
 */
public class Settings {

  public static String profileName = null;
  public static byte mapType = 0;
  public static int routeType = 0;
  public static boolean shortestRouteWarned = false;
  public static boolean hintShown = false;
  public static boolean roamingWarned = false;
  public static boolean nightMode = false;
  public static boolean autoNightMode = false;
  public static boolean reservedFlag = false;
  public static boolean compass = false;
  public static boolean nauticalUnits = false;
  public static boolean autoReroute = true;
  public static boolean showRoadName = true;
  public static boolean speedCameraWarning = true;
  public static boolean showLabels = false;
  public static boolean trafficInfo = false;
  public static boolean highContrast = false;
  public static boolean backlightAlwaysOn = true;
  public static boolean invertColors = false;
  public static byte volume = 100;
  public static boolean useAltPort = false;
  public static int transport = 0;
  public static int trafficFlags = 0xfffd;
  public static boolean showFavourites = true;
  public static String language = "swe";
  public static String locale = "swe";
  public static String serverUrl = "";
  public static short xOffset = 0;
  public static int searchCategory = 0;
  public static int filteredSearchCategory = 0;
  public static int searchSubcategory = 0;
  public static int routePoiCategory = -1;
  public static int routeDistance = 0;
  public static int nearbyDistance = 2;
  public static int sortMode = 1;
  // The Bluetooth GPS chosen in view 20: its btspp connection URL and name
  public static String deviceAddress = null;
  public static String deviceName = null;
  public static String resumeName = null;
  public static GeoPoint resumePosition = null;
  public static long reportIntervalMs = Long.MAX_VALUE;
  public static String reportPin = null;
  public static boolean tripStartedByRoute = false;
  public static boolean tripActive = false;
  public static boolean tripPaused = false;
  public static int tripStartLatitude = 0;
  public static int tripStartLongitude = 0;
  public static long tripStartTime = 0;
  public static long tripEndTime = 0;
  public static GeoPoint tripEndPosition = null;
  public static RouteItem tripDestination = null;

  // Misc attributes
  public static int startOdometer = -1;
  public static String tripDescription = null;
  public static boolean debugMode = false;
  public static int maxSpeed = 0;
  public static int noGpsTime = 0;
  public static int weakGpsTime = 0;
  public static int tripDistance = 0;
  public static int tripSpeedSum = 0;
  public static int tripSpeedCount = 0;

  // History list, index 0 always holds an empty entry
  public static Vector history = null;

  /**
   * Index 0 is the fixed empty entry, and addToHistory keeps at most 11 elements (the empty entry
   * plus 10 phrases). Call this before load, because load appends to history without creating or
   * clearing it.
   */
  public static void initHistory() {
    history = new Vector(11);
    history.addElement("");
  }

  /**
   * Converts the bytes to settings.
   */
  public static void load(byte[] bytes) throws java.io.IOException {
    // Fields must be read in exactly the order save writes them. A field added later is read only
    // when version is high enough, so older data stays readable.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    StringCodec codec = new StringCodec();
    String id = codec.readByteString(in);
    // The stored id is "SET" followed by the version number. A suffix that is not a number throws
    // NumberFormatException rather than IOException.
    if (!id.startsWith("SET")) {
      throw new java.io.IOException();
    }
    int version = Integer.parseInt(id.substring(3));
    // Only versions 10 to 25 are accepted; save always writes 25.
    if ((version < 10) || (version > 25)) {
      throw new java.io.IOException();
    }
    profileName = codec.readByteString(in);
    mapType = in.readByte();
    routeType = in.readByte();
    shortestRouteWarned = in.readBoolean();
    // When the data is older than the version that added a field, that field keeps its current
    // in-memory value.
    if (version >= 22) {
      hintShown = in.readBoolean();
    }
    nightMode = in.readBoolean();
    if (version >= 19) {
      autoNightMode = in.readBoolean();
    }
    // The value must still be read to keep the following fields aligned.
    in.readBoolean();  // Stored value is discarded, reservedFlag is always reset
    reservedFlag = false;
    compass = in.readBoolean();
    nauticalUnits = in.readBoolean();
    autoReroute = in.readBoolean();
    if (version >= 17) {
      trafficInfo = in.readBoolean();
    }
    showRoadName = in.readBoolean();
    if (version >= 12) {
      speedCameraWarning = in.readBoolean();
    }
    if (version >= 21) {
      showLabels = in.readBoolean();
    } else {
      showLabels = true;
    }
    if (version >= 18) {
      highContrast = in.readBoolean();
      backlightAlwaysOn = in.readBoolean();
    }
    invertColors = in.readBoolean();
    if (version >= 11) {
      volume = in.readByte();
    }
    useAltPort = in.readBoolean();
    if (version >= 16) {
      transport = in.readByte();
    }
    trafficFlags = in.readInt();
    if (version >= 15) {
      showFavourites = in.readBoolean();
    }
    if (version >= 20) {
      reportPin = codec.readByteString(in);
    }
    language = codec.readByteString(in);
    locale = codec.readByteString(in);
    serverUrl = codec.readByteString(in);
    xOffset = in.readShort();
    // searchCategory and routePoiCategory are stored as shorts, so values outside -32768..32767 do not
    // survive a save and load.
    searchCategory = in.readShort();
    routePoiCategory = in.readShort();
    routeDistance = in.readByte();
    nearbyDistance = in.readByte();
    sortMode = in.readByte();
    deviceAddress = codec.readByteString(in);
    deviceName = codec.readByteString(in);
    if (version >= 13) {
      resumeName = codec.readByteString(in);
      int lat = in.readInt();
      int lng = in.readInt();
      // Coordinates 0,0 mean "no route to resume", so a point at exactly 0,0 cannot be stored.
      resumePosition = (lat == 0 && lng == 0 ? null : new GeoPoint(lat, lng));
    }
    if (version >= 14) {
      reportIntervalMs = in.readLong();
    }
    if (version >= 23) {
      debugMode = in.readBoolean();
    }
    if (version >= 24) {
      hge100Registered = in.readBoolean();
    }
    if (version >= 25) {
      languageCode = codec.readByteString(in);
      animateTransitions = in.readBoolean();
      beepInstructions = in.readBoolean();
      autoTripReport = in.readBoolean();
      showCurrentSpeed = in.readBoolean();
      map3d = in.readBoolean();
    }
    // The count is a signed byte. The capped history stays far below 127 entries.
    int numItems = in.readByte();
    for (int i = 0; i < numItems; i++) {
      // Entries are appended after whatever history already holds, normally the single empty
      // entry.
      history.addElement(in.readUTF());
    }
  }

  /**
   * Converts the settings to bytes.
   */
  public static byte[] save() throws java.io.IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // If the layout changes, bump this id and the upper bound checked in load together.
    StringCodec.writeByteString(out, "SET25");
    StringCodec.writeByteString(out, profileName);
    out.writeByte(mapType);
    out.writeByte(routeType);
    out.writeBoolean(shortestRouteWarned);
    out.writeBoolean(hintShown);
    out.writeBoolean(nightMode);
    out.writeBoolean(autoNightMode);
    out.writeBoolean(reservedFlag);
    out.writeBoolean(compass);
    out.writeBoolean(nauticalUnits);
    out.writeBoolean(autoReroute);
    out.writeBoolean(trafficInfo);
    out.writeBoolean(showRoadName);
    out.writeBoolean(speedCameraWarning);
    out.writeBoolean(showLabels);
    out.writeBoolean(highContrast);
    out.writeBoolean(backlightAlwaysOn);
    out.writeBoolean(invertColors);
    out.writeByte(volume);
    out.writeBoolean(useAltPort);
    out.writeByte(transport);
    out.writeInt(trafficFlags);
    out.writeBoolean(showFavourites);
    StringCodec.writeByteString(out, reportPin);
    StringCodec.writeByteString(out, language);
    StringCodec.writeByteString(out, locale);
    StringCodec.writeByteString(out, serverUrl);
    out.writeShort(xOffset);
    out.writeShort(searchCategory);
    out.writeShort(routePoiCategory);
    out.writeByte(routeDistance);
    out.writeByte(nearbyDistance);
    out.writeByte(sortMode);
    StringCodec.writeByteString(out, deviceAddress);
    StringCodec.writeByteString(out, deviceName);
    StringCodec.writeByteString(out, resumeName);
    out.writeInt(resumePosition == null ? 0 : resumePosition.latitude);
    out.writeInt(resumePosition == null ? 0 : resumePosition.longitude);
    out.writeLong(reportIntervalMs);
    out.writeBoolean(debugMode);
    out.writeBoolean(hge100Registered);
    StringCodec.writeByteString(out, languageCode);
    out.writeBoolean(animateTransitions);
    out.writeBoolean(beepInstructions);
    out.writeBoolean(autoTripReport);
    out.writeBoolean(showCurrentSpeed);
    out.writeBoolean(map3d);
    // Index 0 (the fixed empty entry) is not saved, and blank or whitespace-only entries are
    // dropped. The empty entry is restored by initHistory, not by load.
    int numItems = history.size();
    Vector strippedHist = new Vector((numItems));
    for (int i = 1; i < numItems; i++) {
      String entry = (String) history.elementAt(i);
      if (!entry.trim().equals("")) {
        strippedHist.addElement(entry);
      }
    }
    numItems = strippedHist.size();
    out.writeByte(numItems);
    for (int i = 0; i < numItems; i++) {
      out.writeUTF((String) strippedHist.elementAt(i));
    }
    return bytes.toByteArray();
  }

  /**
   * Adds a phrase to the history, most recent first.
   */
  public static void addToHistory(String s) {
    // The empty phrase is never stored; index 0 already holds it.
    if ("".equals(s)) {
      return;
    }
    String entry = null;
    int numItems = history.size();
    // Remove matching (except empty)
    for (int i = 1; i < numItems; i++) {
      entry = (String) history.elementAt(i);
      if (entry.length() == s.length()) {
        if (entry.toLowerCase().equals(s.toLowerCase())) {
          history.removeElementAt(i);
          numItems--;
          break;
        }
      }
    }
    // Index 1 is the most recent phrase, right after the fixed empty entry.
    history.insertElementAt(s, 1);
    // Example: with 11 elements, inserting a new phrase gives 12, and the last (oldest) one is
    // removed to return to 11.
    if (++numItems > 11) {
      history.removeElementAt(--numItems);
    }
  }

  // Units, clock and trip stops; this version is metric with a 24-hour clock
  public static boolean useImperialUnits = false;
  public static boolean use12HourClock = false;
  public static boolean guidanceAlert = false;
  public static int packetsPending = 0;

  // The speed alert's limit and unit choices (SpeedAlertScreen, view 33)
  public static int speedValue = 0;
  public static int unitValue = 0;

  // The UI language (Language.code) and the server's language list, rows of {code, name} (LanguageScreen, view 34)
  public static String languageCode = "en";
  public static String[][] languageList = null;

  // Display settings of view 30: screen transitions, backlight level and hint lights
  public static boolean animateTransitions = true;
  public static boolean targetHints = false;
  public static boolean nightHints = false;
  public static byte backlightLevel = 100;

  // The later screens' string table: "/" + fileName + ".rsrc" holds a short sizing the shared
  // buffer, then per entry a short length (-1 for null) and UTF-8 bytes; 644 entries
  public static void loadResources(String fileName) throws IOException {
    String[] table = new String[644];
    DataInputStream in = new DataInputStream(table.getClass().getResourceAsStream("/" + fileName + ".rsrc"));
    byte[] strBytes = new byte[in.readShort()];
    for (int i = 0; i < table.length; ++i) {
      int count = in.readShort();
      if (count != (short)-1) {
        in.readFully(strBytes, 0, count);
        table[i] = new String(strBytes, 0, count, "UTF-8");
      }
    }
    StringTable.strings = table;
    // 001's table (TextTable.texts, numbered otherwise) follows in the same file
    table = new String[739];
    for (int i = 0; i < table.length; ++i) {
      int count = in.readShort();
      if (count != (short)-1) {
        in.readFully(strBytes, 0, count);
        table[i] = new String(strBytes, 0, count, "UTF-8");
      }
    }
    TextTable.texts = table;
    in.close();
  }

  // The trip type chosen in 013's trip report (ReportMenuScreen, code 39): an index into its list
  public static int tripType = 0;

  public static boolean keepGpsOn = false;
  public static boolean rightToLeft = false;

  // The Language of languageCode (009's TextRenderer, VoicePrompt, SoundPlayer); English when none matches
  public static Language getLocale() {
    for (int i = 0; i < Language.languages.length; i++) {
      if (Language.languages[i].code.equals(languageCode)) return Language.languages[i];
    }
    return Language.languages[0];
  }

  // Navigation settings of 010's view 31 that no other field holds: beep-only turn instructions,
  // automatic trip report, current speed shown, 3D map, the route option box
  public static boolean beepInstructions = false, autoTripReport = false;
  public static boolean showCurrentSpeed = false, map3d = false, routeOption = false;
  // 013's serial HGE-100 receiver: the server has confirmed its notification (CommGpsHandler, reply 33); stored from SET24 on
  public static boolean hge100Registered = false;

  // 013's tile map (TiledMapScreen): its scale, centre and layer (0 road, 1 terrain) kept between showings
  public static int mapScale = 0;
  public static int mapLatitude = 0;
  public static int mapLongitude = 0;
  public static int mapLayer = 0;
}
