/*
 * A list item decoded from a stream: title, image index, subtitle and details, with the image
 * looked up in a shared sprite array.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.Item;

/** Simple labelled item with an optional image, read from a stream. */
public class IconItem implements Item {
	public String title;
	public Sprite image;
	public String subtitle;
	public String details;

	public IconItem(DataInputStream dis, StringIo reg, Sprite[] sprites)
			throws IOException {
		title = reg.readByteString(dis);
		// The index byte is always consumed; it is checked only when sprites are given, and
		// otherwise image stays null.
		int index = dis.read();
		if (sprites != null) {
			if (index < 0 || index >= sprites.length) {
				throw new IOException("Invalid image index " + index);
			}
			image = sprites[index];
		}
		subtitle = reg.readByteString(dis);
		details = reg.readByteString(dis);
		ServerRequest.bytesTransferred++;
	}

	public void drawIcon(Graphics g, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image.image, x, y, anchor);
		}
	}

	public boolean isSelectable() {
		return false;
	}

	public String toString() {
		return title;
	}

	public String getDisplayText() {
		return null;
	}

	public int getVisibilityIndex() {
		return 0;
	}

	/**
	 * The subtitle is what shows up as the item's distance text.
	 */
	public String getDistanceText() {
		return subtitle;
	}

	public short getIconCode() {
		return 1;
	}

	public int getSubtype() {
		return 2;
	}
}
