package com.bridato.keyboard;

import com.bridato.snc.util.ResourceLoader;

import java.util.Hashtable;

/**
 * 
 * This holds the map-out key codes and labels,
 * loaded from /conf/KeyboardMappings.properties.
 *
 */
public final class KeyboardMappings 
{
	/**
	 * Created on the first getInstance call. The properties file is read only at that point.
	 */
	private static KeyboardMappings instance = null;
	private Hashtable mappings = null;
	
	/** 
	 * Constructor is only called from getInstance method.
	 */
	public KeyboardMappings()
	{
		this.mappings = ResourceLoader.loadPropertiesFiles("/conf/KeyboardMappings.properties");	
	}
	
	public final boolean hasKey(int code)
	{
		// The property key is "key." plus the decimal code. For example, code 50 looks up
		// "key.50".
		return mappings.containsKey("key." + new Integer(code).toString());
	}
	
	public final String getKey(int code)
	{
		// Call only after hasKey returned true for the same code. mapKeyCode keeps to this.
		return mappings.get("key." + new Integer(code)).toString(); 
	}
	
	/**
	 * 
	 * Use this method to get the singleton instance of KeyboardMappings
	 * 
	 * @return reference to the KeyboardMappings instance
	 */
	public static KeyboardMappings getInstance()
	{
		if (instance == null)
			instance = new KeyboardMappings();
		return instance;
	}
}
