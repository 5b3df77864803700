/*
 * Decodes a symbol table from one byte array: first a count of length-prefixed images decoded in
 * place from the array, then a count of symbols that refer to those images by index. Each symbol
 * carries a draw order, a scale range, four strings, a selectable flag and normal and selected
 * icons.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class MapSymbol {
	public int order = 0;
	public int minScale = -1;
	public int maxScale = -1;
	public String name = null;
	public String label = null;
	public String key = null;
	public String note = null;
	public boolean selectable = false;
	public Image icon = null;
	public Image selectedIcon = null;

	/**
	 * Parses the images and symbols contained in the data.
	 * 
	 * @param data
	 *            Symbol data including the image data.
	 */
	public static MapSymbol[] parseAll(final byte[] data) throws IOException {
		final StringIo reg = new StringIo(false);
		final ByteArrayInputStream byb = new ByteArrayInputStream(data);
		final DataInputStream dis = new DataInputStream(byb);
		final Image[] bitmaps = new Image[dis.readUnsignedByte()];
		// offset follows the stream position inside data, starting after the count byte, so that
		// createImage can read each image straight from the array.
		int offset = 1;
		for (int i = 0; i < bitmaps.length; i++) {
			int len = dis.readUnsignedShort();
			offset += 2;
			// The length is unsigned, so it cannot be negative; it is rejected when it runs past
			// the end, e.g. 98 bytes with 97 left.
			if (len < 0 || len > data.length - offset) {
				throw new IOException("Invalid image length " + len);
			}
			bitmaps[i] = Image.createImage(data, offset, len);
			// The stream is moved past the image bytes to stay in step with offset.
			dis.skip(len);
			offset += len;
		}
		final MapSymbol[] symbols = new MapSymbol[dis.readUnsignedByte()];
		for (int i = 0; i < symbols.length; i++) {
			symbols[i] = new MapSymbol(dis, bitmaps, reg);
		}
		return symbols;
	}

	private MapSymbol(final DataInputStream dis, final Image[] bitmaps,
			final StringIo reg) throws IOException {
		order = dis.readShort();
		minScale = dis.readInt();
		maxScale = dis.readInt();
		name = reg.readByteString(dis);
		label = reg.readByteString(dis);
		key = reg.readByteString(dis);
		note = reg.readByteString(dis);
		selectable = dis.readBoolean();
		final byte bi1 = dis.readByte();
		final byte bi2 = dis.readByte();
		// -1 means no icon; any other value outside the image array rejects the data.
		if (bi1 < -1 || bi1 >= bitmaps.length || bi2 < -1
				|| bi2 >= bitmaps.length) {
			throw new IOException("Invalid image index");
		}
		icon = (bi1 == -1) ? null : bitmaps[bi1];
		selectedIcon = (bi2 == -1) ? null : bitmaps[bi2];
	}
}
