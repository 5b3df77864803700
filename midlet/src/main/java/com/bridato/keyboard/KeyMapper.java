package com.bridato.keyboard;

import com.bridato.snc.util.ResourceLoader;

import java.util.Hashtable;

/**
 * Maps key codes to the characters of the current text entry mode.
 * 
 */
public final class KeyMapper
{

    // key names
    private Hashtable<Integer, String> keyCodeNames = new Hashtable<Integer, String>();

    private static String key0Name = "key.0";
    private static String key1Name = "key.1";
    /**
     * Properties key names. The keycodes they are bound to in the constructor are the MIDP Canvas
     * codes for the digit, pound and star keys.
     */
    private static String key2Name = "key.2";
    private static String key3Name = "key.3";
    private static String key4Name = "key.4";
    private static String key5Name = "key.5";
    private static String key6Name = "key.6";
    private static String key7Name = "key.7";
    private static String key8Name = "key.8";
    private static String key9Name = "key.9";
    private static String keyStarName = "key.star";
    private static String keyPoundName = "key.pound";
    private static String keyChangeModeName = "key.changeMode";

    public static String LOWER_CASE_MODE = "entryMode.lowerCase";
    public static String UPPER_CASE_MODE = "entryMode.upperCase";
    public static String DIGIT_MODE = "entryMode.digit";

    private static KeyMapper instance = null;
    private Hashtable keyLabels = null;


    /**
     * Constructor is only called from getInstance method.
     */
    public KeyMapper()
    {
        // Labels come from keys.properties, keyed by name, for example "key.5". Digit-mode labels
        // carry a "digit." prefix.
        this.keyLabels = ResourceLoader.loadPropertiesList("/conf/keys.properties");
        // Set key names
        keyCodeNames.put(new Integer(48), key0Name);
        keyCodeNames.put(new Integer(49), key1Name);
        keyCodeNames.put(new Integer(50), key2Name);
        keyCodeNames.put(new Integer(51), key3Name);
        keyCodeNames.put(new Integer(52), key4Name);
        keyCodeNames.put(new Integer(53), key5Name);
        keyCodeNames.put(new Integer(54), key6Name);
        keyCodeNames.put(new Integer(55), key7Name);
        keyCodeNames.put(new Integer(56), key8Name);
        keyCodeNames.put(new Integer(57), key9Name);
        keyCodeNames.put(new Integer(35), keyPoundName);
        keyCodeNames.put(new Integer(42), keyStarName);

    }

    /**
     * SINGLETON Obtains the singleton instance of KeyMapper
     *
     * @return KeyMapper reference
     */
    public static KeyMapper getInstance()
    {
        if (instance == null)
            instance = new KeyMapper();
        return instance;
    }

    /**
     * Returns the label of the key depending on the input mode Hides mode-specific handling of keys.
     *
     * @param keycode the code that the subclass passes onto this class
     * @param inputMode the mode in which this class is operating: one of LOWER_CASE_MODE, UPPER_CASE_MODE, DIGIT_MODE
     * @return The label of the pressed key.
     */
    public final String getCharacter( int keycode, String inputMode )
    {
        // In lower and upper case the same label is used and only its case changes. Any mode
        // string other than the three constants throws.
        if( inputMode.equals( LOWER_CASE_MODE ) )
        {
            return keyLabels.get( keyCodeNames.get( new Integer( keycode ) ) ).toString()
                            .toLowerCase();
        }
        else if( inputMode.equals( UPPER_CASE_MODE ) )
        {
            return keyLabels.get( keyCodeNames.get( new Integer( keycode ) ).toString() )
                            .toString().toUpperCase();
        }
        else if( inputMode.equals( DIGIT_MODE ) )
        {
            // Digit labels are looked up as "digit." plus the key name, for example "digit.key.5".
            return keyLabels.get( "digit." + keyCodeNames.get( new Integer( keycode ) ) ).toString();
        }
        else
        {
            throw new RuntimeException( "Invalid textentrymode setting" );
        }
    }

    /**
     * Checks whether this key produces characters in the given input mode.
     *
     * @param keycode The underlying platform key code.
     * @return A boolean
     */
    public final boolean hasCharacter( int keycode, String inputMode )
    {
        // The containsKey test runs first, so getCharacter is never reached for an unmapped
        // keycode. A key whose label is empty produces no characters.
        if( keyCodeNames.containsKey( new Integer( keycode ) )
                        && !getCharacter( keycode, inputMode ).equals( "" ) )
        {
            return true;
        }
        return false;
    }

	/**
	 * Checks whether this is a mode switching key.
	 * 
	 * @param keycode The underlying platform key code.
	 * @return A boolean
	 */
	public final boolean isChangeModeKey(int keycode)
    {
        // If keys.properties defines key.changeMode, its value names the mode key. For example,
        // "key.pound" selects keycode 35. Otherwise the star key, 42, switches modes.
        if(keyLabels.containsKey(keyChangeModeName))
        {
            if (keyLabels.get(keyChangeModeName).equals(
                            keyCodeNames.get(new Integer(keycode))))
                return true;
            return false;
        }
        else
        {
            if(keycode == 42)
                return true;
            return false;
        }
    }
	
    public static boolean isClearKey( int keycode )
    {
        // Clear 'C' key
        if( keycode == 12 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }    

}
