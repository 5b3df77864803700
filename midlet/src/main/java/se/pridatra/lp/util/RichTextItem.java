/*
 * Holds one entry of a RichText list (text, an image or a traffic message) with the style, color,
 * indent and line-ending data that RichText reads straight from its package-private fields.
 */
package se.pridatra.lp.util;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.TextStyle;

class RichTextItem {

	Object content;
	TextStyle style;
	/**
	 * -1 means draw with whatever color is current.
	 */
	int color = -1;
	int indent;
	/**
	 * When true, the painter moves down one line after drawing the text.
	 */
	boolean breakAfter;
	boolean showBadge = false;
	
	public RichTextItem(Object content, int indent) {
		this.content = content; this.indent = indent;
	}

	public RichTextItem(String text, TextStyle style, int indent, boolean breakAfter) {
		this.content = text; this.style = style; this.indent = indent; this.breakAfter = breakAfter;
	}

	public RichTextItem(String text, TextStyle style, int color, int indent, boolean breakAfter) {
		this.content = text; this.style = style; this.color = color; this.indent = indent; this.breakAfter = breakAfter;
	}

	public RichTextItem(TrafficMessage tm, TextStyle style, int indent, boolean showBadge) {
		this.content = tm; this.style = style; this.indent = indent;
		this.breakAfter = true; this.showBadge = showBadge;
	}

	public RichTextItem(String text) {
		this.content = text;
		// -100 marks a tag item, which isUnindented reports and which RichText draws as a label
		// bar.
		indent = -100;
	}	

	/** Releases allocated memory. 
	 *  
	 */
	public void clear() {
		content = null;
		style = null;
	}
	
	/** Returns the text ...
	 * 
	 */
	public String getText() {
		if (content == null) {
			return null;
		} else if (content instanceof String) {
			return (String)content;
		} else if (content instanceof Image) {
			return null;
		} else {
			// Any other content is taken to be a TrafficMessage, shown as a table label followed
			// by its distance text.
			String s = ((TrafficMessage)content).getDistanceText();
			// An empty distance text yields "" rather than a prefixed label.
			return s.length() > 0 ? TextTable.texts[36] + ": " + s : "";
		}
		
	}

	/** Checks if this is a tag item.
	 */
	public boolean isUnindented() {
		return indent == -100;
	}
	
}
