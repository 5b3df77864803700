package com.bridato.snc.sync.state;

/**
 * Counter is an integer wrapper class which allows 
 * the caller to change values in the stored
 * object, rather than external to it. 
 */
public final class Counter {
	/**
	 * Starts at zero; every holder of the same Counter sees each setValue.
	 */
	private int value;
	
	public final void setValue(int value){
		this.value = value;
	}
	
	public final int getValue(){
		return value;
	}
}
