/*
 * Decodes a packed byte array into tiles that share one set of images. parseAll reads a one-byte
 * image count, then each image as a two-byte length followed by that many bytes, decoded straight
 * from the array. It then reads a one-byte tile count and builds each tile from its fields in
 * stream order.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Tile {
	
	public int order = 0;
	public int offsetX = -1;
	public int offsetY = -1;
	public String title = null;
	public String description = null;
	public String label = null;
	public String tip = null;
	public boolean enabled = false;
	public Image icon = null;
	public Image overlay = null;
	
	public static Tile[] parseAll(byte[] data) throws IOException {
		StringIo strIo = new StringIo(false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Image[] images = new Image[in.read()]; 
		// Tracks the position by hand because Image.createImage reads from the array, not the
		// stream, and then the stream is skipped past the same bytes.
		int offset = 1;
		for (int i = 0; i < images.length; i++) {
			int length = in.readUnsignedShort(); offset += 2;
			images[i] = Image.createImage(data, offset, length);
			in.skip(length); offset += length;
		}
		Tile[] tiles = new Tile[in.read()];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = new Tile(in, images, strIo);
		return tiles;
	}
	
	private Tile(DataInputStream in, Image[] images, StringIo strIo) throws IOException {
		order = in.readShort();
		offsetX = in.readInt();
		offsetY = in.readInt();
		title = strIo.readByteString(in);
		description = strIo.readByteString(in);
		label = strIo.readByteString(in);
		tip = strIo.readByteString(in);
		enabled = in.readBoolean();
		byte iconIndex = in.readByte();
		byte overlayIndex = in.readByte();
		// An index of -1 means no image.
		icon = iconIndex == -1 ? null : images[iconIndex];
		overlay = overlayIndex == -1 ? null : images[overlayIndex];
	}

}
