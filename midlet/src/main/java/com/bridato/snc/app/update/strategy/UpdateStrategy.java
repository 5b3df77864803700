/*
 * One update action, run with the text of its element, such as a URL to fetch.
 */
package com.bridato.snc.app.update.strategy;

public interface UpdateStrategy {
	public void apply(String location);
}
