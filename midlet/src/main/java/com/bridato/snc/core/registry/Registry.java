/*
 * Provides one lazily created Registry through getInstance; the class holds no other state.
 */
package com.bridato.snc.core.registry;

public final class Registry {
    private static Registry instance;
	public static Registry getInstance() {
    	if(instance == null) {
    		instance = new Registry();
    	}
    	return instance;
	}

}
