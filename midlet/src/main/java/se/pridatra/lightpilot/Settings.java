package se.pridatra.lightpilot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.StringCodec;

/**
 * 
 * <p>
 * The Settings class contains the persistent settings.
 */

public class Settings {

	/** The name of the used profile. */
	public static String profileName = null;

	/** Unit type. */
	public static byte unitType = 0;

	/** Volume setting. */
	public static int volume = 0;

	/** Speech turned on? */
	public static boolean speechEnabled = false;
	
	/** Vibrate turned on? */
	public static boolean vibrate = false;
	
	/** Automatically calculate a route to the selected target? */
	public static boolean autoRoute = false;

	/** Alarm turned on? */
	public static boolean alarmEnabled = false;

	/** Show street names on the map? */
	public static boolean showRoadNames = false;
	
	/** Automatically zoom down when close to route points? */
	public static boolean autoZoom = true;

	/** Show speed? */
	public static boolean showSpeed = true;
	
	/** Night-mode? */
	public static boolean nightView = true;
	
	/** Show road signs? */
	public static boolean showSignposts = false;
	
	/** Distance from targets to alert. */
	public static byte alertDistance = 100;
	
	/** Use metric units for length and velocity? */
	public static boolean useMetric = false;

	/** The last loaded config file. */
	public static int configCode = 0xFFFD;
	
	/** The last selected map language. */
	public static String mapLanguage = "swe";

	/** The last selected voice language. */
	public static String voiceLanguage = "swe";

	/** Voice prefix or ''. */
	public static String voicePrefix = "";
	
	/** See which zoom step that we are currently at. */
	public static short zoomStep = 0;

	/** A measure of the current brightness. */
	public static int brightness = 0;
	
	/** Maximum zoom distance. */
	public static int maxDistance = 1000;

	/** Current page size. */
	public static int pageSize = 0;

	/** The used GUI font size. */
	public static int fontSize = 0;
	
	/** The index of the currently used color skin. */
	public static int colorScheme = 0;

	/** URL of the preferred GPS device, or null if no device has been found yet. */
	public static String deviceAddress = null;

	/** Name of the preferred device. */
	public static String deviceName = null;
	
	/** A list of the most recent searches. */
	public static Vector recentSearches = null;


	/**
	 * Initializes the settings.
	 */
	public static void init() {

		// Index 0 holds an empty editable entry. Real searches follow from index 1, with at most
		// 11 elements in total.
		recentSearches = new Vector( 11 );
		recentSearches.addElement( "" ); // Create an editable item.

	}


	/**
	 * Loads the persistent values.
	 * @param data buffer containing data using a version number from 10 to 12
	 * @throws IOException if the buffer could not be parsed
	 */

	public static void load( byte[] data ) throws IOException {

		// Create a stream to read the data and create a stream to read individual values.

		DataInputStream p = new DataInputStream( new ByteArrayInputStream( data ) );
		StringCodec h = new StringCodec();

		// Read the data identifier and version number, check that it is supported.

		String dataId = h.readByteString( p );
		// The data must start with "SET" followed by the version, e.g. "SET12" gives 12. Only
		// versions 10 to 12 are accepted.
		if (!dataId.startsWith( "SET" ))
			 throw new IOException();	
		int version = Integer.parseInt( dataId.substring( 3 ) );

		if (version < 10 || version > 12)
			 throw new IOException();	
		
		// Load everything in the same order as in the save() function.

		profileName = h.readByteString( p );

		// Every read must keep the order and width used by save(). A mismatch shifts every
		// following field.
		unitType = p.readByte();
		volume = p.readByte();
		speechEnabled = p.readBoolean();
		vibrate = p.readBoolean();
		// The stored flag must still be read to keep the stream aligned.
		p.readBoolean(); // The stored value is skipped, autoRoute is always turned off.
		autoRoute = false;
		alarmEnabled = p.readBoolean();
		showRoadNames = p.readBoolean();
		autoZoom = p.readBoolean();
		showSpeed = p.readBoolean();
		// Version 10 and 11 data lack this flag, so nightView keeps its current value.
		if (version >= 12)
			nightView = p.readBoolean();

		showSignposts = p.readBoolean();
		// Version 10 data lacks alertDistance, so it keeps its current value.
		if (version >= 11)
			alertDistance = p.readByte();
		
		useMetric = p.readBoolean();

		configCode = p.readInt();
		mapLanguage = h.readByteString( p );
		voiceLanguage = h.readByteString( p );
		voicePrefix = h.readByteString( p );

		zoomStep = p.readShort();
		brightness = p.readShort();
		maxDistance = p.readShort();

		pageSize = p.readByte();
		fontSize = p.readByte();
		colorScheme = p.readByte();
		
		deviceAddress = h.readByteString( p );
		deviceName = h.readByteString( p );
		
		// Requires init() to have run, since loaded searches are appended after the editable
		// entry. The count is read as a signed byte.
		byte recordCount = p.readByte();
		for (int i = 0; i < recordCount; i++)
			 recentSearches.addElement( p.readUTF() );

	}


	/**
	 * Saves all persistent settings.
	 * @return the byte buffer to write to the settings RMS
	 * @throws IOException if the data could not be saved cleanly
	 */

	public static byte[] save() throws IOException {

		// Open a bytestream and an associated data stream for storing the values. Then process all settings in the order
		// that they are evaluated when loading the RMS in load().

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream( b );

		// Always writes version 12, so saved data is read back with every optional field.
		StringCodec.writeByteString( p, "SET12" );
		StringCodec.writeByteString( p, profileName );

		p.writeByte( unitType );
		p.writeByte( volume );
		p.writeBoolean( speechEnabled );
		p.writeBoolean( vibrate );
		p.writeBoolean( autoRoute );
		p.writeBoolean( alarmEnabled );
		p.writeBoolean( showRoadNames );
		p.writeBoolean( autoZoom );
		p.writeBoolean( showSpeed );
		p.writeBoolean( nightView );
		p.writeBoolean( showSignposts );
		p.writeByte( alertDistance );
		p.writeBoolean( useMetric );

		p.writeInt( configCode );
		StringCodec.writeByteString( p, mapLanguage );
		StringCodec.writeByteString( p, voiceLanguage );
		StringCodec.writeByteString( p, voicePrefix );

		p.writeShort( zoomStep );
		p.writeShort( brightness ); 
		p.writeShort( maxDistance );
		
		p.writeByte( pageSize );
		p.writeByte( fontSize );
		p.writeByte( colorScheme );

		StringCodec.writeByteString( p, deviceAddress );
		StringCodec.writeByteString( p, deviceName );
		
		Vector trimmedSearches = new Vector( recentSearches.size() );
		// Starts at 1 to leave out the editable entry and skips blank searches, so the written
		// count can be lower than the list size.
		for (int i = 1; i < recentSearches.size(); i++) {
			String search = (String) recentSearches.elementAt( i );
			if (!search.trim().equals( "" ))
				trimmedSearches.addElement( search );
		}
		
		int trimmedSize = trimmedSearches.size();
		p.writeByte( trimmedSize );
		for (int i = 0; i < trimmedSize; i++)
			p.writeUTF( (String) trimmedSearches.elementAt( i ) );
		
		return b.toByteArray();

	}
	
	
	/**
	 * Adds a search to the recent searches list, making it the first element.
	 * @param text the search text
	 */
	
	public static void addRecentSearch( String text ) {

		// Empty text is ignored. The editable entry at index 0 is never compared or moved.
		if (!"".equals( text )) {

			int recordCount = recentSearches.size();

			for (int i = 1; i < recordCount; i++) {

				String st = (String) recentSearches.elementAt( i );
				// Duplicates are matched ignoring case. The length check skips most entries before
				// lowercasing.
				if (st.length() == text.length() && st.toLowerCase().equals( text.toLowerCase() )) {
					recentSearches.removeElementAt( i );
					recordCount--;
					break;
				}
				
			}

			// Insert the element and trim it. Leave the top element free.
			recentSearches.insertElementAt( text, 1 );
			// With 11 elements, a new search makes 12 and the last one is removed, keeping the
			// editable entry plus ten searches.
			recordCount++;
			if (recordCount > 11)
				recentSearches.removeElementAt( --recordCount );

		}
		
	}

}
