package com.bridato.snc.sync.state;

/**
 * NullItemInfo is a singleton version of ItemInfo.
 */
public final class NullItemInfo extends ItemInfo {
    private static NullItemInfo instance;
    
    private NullItemInfo() {
        
    }
    
    /**
     * One shared instance; a setter called on it changes every later lookup.
     */
    public static NullItemInfo getInstance() {
        if(instance == null) instance = new NullItemInfo();
        return instance;
    }
}
