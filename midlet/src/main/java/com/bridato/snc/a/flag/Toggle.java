package com.bridato.snc.a.flag;

/**
 * A boolean flag that can be set and read.
 */
public interface Toggle {
	/**
	 * Set and read as a pair; no default state is defined here.
	 */
	void setEnabled(boolean enabled);
	boolean isEnabled();
}
