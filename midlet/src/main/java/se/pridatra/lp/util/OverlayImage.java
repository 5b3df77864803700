/*
 * An image read from a stream with a drawing offset and an optional link to an earlier entry of
 * the same array, drawn relative to a clip position. Each record holds offset bytes, a parent
 * index, a short length and the encoded image; its size is added to
 * ServerRequest.bytesTransferred.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.ServerRequest;

public class OverlayImage {

	public Image image;
	private byte offsetX, offsetY, height;
	private OverlayImage parent;
	
	public OverlayImage(DataInputStream dis, OverlayImage[] parents)
		throws IOException
	{
		offsetX = dis.readByte();
		offsetY = dis.readByte();
		byte parentIndex = dis.readByte();
		// Index -1 means no parent; any other index must refer to an entry already filled in
		// parents.
		if (parentIndex != -1) {
			parent = parents[parentIndex];
		}
		byte[] imgData = new byte[dis.readShort()];
		dis.readFully(imgData);
		image = Image.createImage(new ByteArrayInputStream(imgData));
		this.height = (byte)image.getHeight();
		ServerRequest.bytesTransferred += 5 + imgData.length;
	}
	
	public void paint(Graphics g, ClipCode clip) {
		g.drawImage(image, clip.x - offsetX, clip.y - offsetY, 0);
	}
	
	/**
	 * Paints only the parent, not this image.
	 */
	public void paintChain(Graphics g, ClipCode clip) {
		if (parent != null) {
			parent.paint(g, clip);
		}
	}

	/**
	 * Top relative to the anchor: offsetY 10 and height 20 give 0.
	 */
	public int getTop() {
		return offsetY - height / 2;
	}
}
