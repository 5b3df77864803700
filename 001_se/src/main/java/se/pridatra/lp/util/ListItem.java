/*
 * Holds one menu row decoded from a binary stream and hands its painting back to the MenuList that
 * shows it; the other ListItem2 methods return fixed values or the decoded strings.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

public class ListItem implements ListItem2 {
	
	public String text, hint, detail;
	public OverlayImage icon;
	
	/**
	 * Reads the text, a one-byte icon index, the hint and the detail in that order, so the stream
	 * layout must match. The index is used only when an icon table is passed, and the shared
	 * transfer counter goes up by one for each item.
	 */
	public ListItem(DataInputStream in, StringIo strIo, OverlayImage[] icons) throws IOException {
		text = strIo.readByteString(in);
		int iconIdx = in.read();
		if (icons != null) icon = icons[iconIdx];
		hint = strIo.readByteString(in);
		detail = strIo.readByteString(in);
		ServerRequest.bytesTransferred++;
	}
	
	public int getExtraWidth() {
		return MenuList.getPreferredHeight(true);
	}

	public void paintItem(MenuList menuList, Graphics g, boolean focused,
			int ofs, int len, int x, int y) {
		menuList.paintItem(this, g, focused, true, ofs, len, x, y);
	}	

	public void drawIcon(Graphics g, int x, int y, int anchor) {
		if (icon != null)
			g.drawImage(icon.image, x, y, anchor);
	}

	public boolean hasIcon() {
		return false;
	}

	public String toString() {
		return text;
	}

	public String getSecondaryText() {
		return hint;
	}
	
	public int getStyle() {
		return 0;
	}	

	public short getCommand() {
		return 1;
	}

	public int getItemType() {
		return 2;
	}

	public String getAltText() {
		return null;
	}

}
