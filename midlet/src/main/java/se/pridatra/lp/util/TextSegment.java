/*
 * Either a text piece with its own painter and x offset, or, from the two-argument constructor, a
 * fontless indent; advances decides whether TextBlock moves down after it.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.gui.TextPainter;

class TextSegment
{
	String text;
	TextPainter font;
	int offset;
	boolean advances;
	private final TextBlock owner;
	
	TextSegment(TextBlock theOwner, String txt, TextPainter fnt, int amount, boolean newLine)
	{
		owner = theOwner;
		text = txt;
		font = fnt;
		offset = amount;
		advances = newLine;
	}

	TextSegment(TextBlock theOwner, int amount)
	{
		owner = theOwner;
		offset = amount;
		advances = false;
	}
	
	public void clear()
	{
		text = null;
		font = null;
	}
}
