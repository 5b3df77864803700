/*
 * Reads one sprite record: x and y offsets, a link index into all or -1 for none, and a
 * length-prefixed image decoded from the stream. draw places the image so its offset point lands
 * on the ClipPoint; drawLayered draws only the linked sprite.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.ServerRequest;

public class Sprite {
	public Image image;
	private byte offsetX;
	private byte offsetY;
	private byte height;

	private Sprite next;
	
	public Sprite(DataInputStream dis, Sprite[] all) throws IOException {		
		offsetX = dis.readByte();
		offsetY = dis.readByte();
		byte linkNum = dis.readByte();
		if (linkNum != -1) {
			if (all == null || linkNum < 0 || linkNum >= all.length) {
				throw new IOException("Invalid sprite link " + linkNum);
			}
			next = all[linkNum];
		}
		int imgLen = dis.readShort();
		if (imgLen < 0) {
			throw new IOException("Invalid image length " + imgLen);
		}
		byte[] buf = new byte[imgLen];
		dis.readFully(buf);
		image = Image.createImage(new ByteArrayInputStream(buf));
		height = (byte) image.getHeight();
		// Five covers the three single-byte fields plus the two-byte length.
		ServerRequest.bytesTransferred += 5 + buf.length;
	}
	
	public void draw(Graphics g, ClipPoint p) {
		g.drawImage(image, p.x - offsetX, p.y - offsetY, 0);
	}
	
	public void drawLayered(Graphics g, ClipPoint p) {
		if (next != null) {
			next.draw(g, p);
		}
	}

	public int getTopY() {
		return (offsetY - (height/2));
	}
	
}
